package kd.fi.er.business.servicehelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * Posts JSON to an outside system through the host's HTTP client.
 */
public class HttpServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpServiceHelper.class);

    /**
     * Posts the JSON body and answers the response text, or null when the system cannot be
     * reached (the callers treat a null answer as a failed call).
     */
    public static String PostData(String url, String jsonBody) {
        Map<String, String> header = new HashMap<>();
        // The JSON body is declared as UTF-8.
        header.put("Content-Type", "application/json;charset=UTF-8");
        try {
            return HttpClientUtils.postjson(url, header, jsonBody);
        } catch (IOException e) {
            logger.error("HTTP post to " + url + " failed", e);
            return null;
        }
    }
}
