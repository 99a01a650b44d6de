package kd.fi.er.business.servicehelper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.commons.lang3.StringUtils;

/**
 * Posts JSON like {@link HttpServiceHelper}, trying again when the system cannot be reached or
 * answers nothing.
 */
public class HttpRetryServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpRetryServiceHelper.class);

    static final int ATTEMPTS = 3;

    static final long PAUSE_MILLIS = 200L;

    /** Answers the first non-blank response of at most {@link #ATTEMPTS} posts, else null. */
    public static String PostData(String url, String jsonBody) {
        // A blank answer counts as a failure too, so a reachable system that answers empty is
        // posted to again.
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            String response = HttpServiceHelper.PostData(url, jsonBody);
            if (StringUtils.isNotBlank(response)) {
                return response;
            }
            logger.info("HTTP post to {} answered nothing, attempt {} of {}", url, attempt, ATTEMPTS);
            if (attempt < ATTEMPTS) {
                try {
                    // Pauses grow with each attempt: 200 ms after the first, 400 ms after the
                    // second, none after the last.
                    Thread.sleep(PAUSE_MILLIS * attempt);
                } catch (InterruptedException e) {
                    // When interrupted, the flag is restored and null is answered without the
                    // remaining attempts.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }
}
