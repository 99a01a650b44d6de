package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * Calls to the Ctrip (携程) corporate API.
 */
public class CorpSync {

    private static final Log logger = LogFactory.getLog(CorpSync.class);

    /** Ctrip gives no lifetime with a ticket; it is valid for two hours. */
    private static final long TICKET_SECONDS = 7200L;

    /**
     * The "Auth" object of a Ctrip request: {AppKey, Ticket} of the settings record with the given
     * number (blank: XIECHENG). The ticket is the stored one while it is valid, else a new one from
     * the ticket API (appkey / appsecret), stored; it stays null when refused or unreachable.
     */
    public static JSONObject getCacheAuthentification(String settingsNumber) {
        String supplier = StringUtils.isBlank(settingsNumber) ? Supplier.XIECHENG.getValue() : settingsNumber;
        JSONObject auth = new JSONObject();
        // AppKey is read on every call, also when the stored ticket is used.
        auth.put("AppKey", TripCommonUtil.getTripServiceInfo(supplier).get("appkey"));
        auth.put("Ticket", TripCommonUtil.getToken(supplier, new Date(), info -> {
            JSONObject body = new JSONObject();
            // The ticket API calls the secret AppSecurity.
            body.put("AppKey", info.get("appkey"));
            body.put("AppSecurity", info.get("appsecret"));
            // A trailing slash on the configured url is dropped, so "host/" and "host" both lead
            // to host/SwitchAPI/Order/Ticket.
            String url = StringUtils.removeEnd(StringUtils.trimToEmpty(info.get("url")), "/") + "/SwitchAPI/Order/Ticket";
            // The retrying post is used: up to three posts with pauses between them.
            String response = HttpRetryServiceHelper.PostData(url, body.toJSONString());
            JSONObject json = StringUtils.isBlank(response) ? null : JSONObject.parseObject(response);
            JSONObject status = json == null ? null : json.getJSONObject("Status");
            // The answer counts as refused when Status is missing, Success is false or Ticket is
            // blank.
            if (status == null || !status.getBooleanValue("Success") || StringUtils.isBlank(json.getString("Ticket"))) {
                logger.info("商旅集成，携程获取ticket失败：{}", response);
                return null;
            }
            // The ticket is put into the access_token / expires_in shape, the same keys the DiDi
            // answer is checked for.
            JSONObject granted = new JSONObject();
            granted.put("access_token", json.getString("Ticket"));
            granted.put("expires_in", TICKET_SECONDS);
            return granted;
        }));
        return auth;
    }
}
