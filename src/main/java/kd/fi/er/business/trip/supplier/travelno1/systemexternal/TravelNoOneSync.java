package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * Calls to the TravelNo1 (差旅壹号) open API.
 */
public class TravelNoOneSync {

    private static final Log logger = LogFactory.getLog(TravelNoOneSync.class);

    /**
     * The access token of the CHAILVYIHAO settings: the stored one while it is valid, else a new
     * one from the supplier's login (appkey / appsecret), stored for its lifetime. Null when the
     * login is refused or the supplier cannot be reached.
     */
    public static String getLoginToken() {
        // The login step runs only when the stored token is missing or within a minute of expiry.
        // It returns the result object, or null, which getToken treats as no token.
        return TripCommonUtil.getToken(Supplier.CHAILVYIHAO.getValue(), new Date(), info -> {
            JSONObject body = new JSONObject();
            body.put("appKey", info.get("appkey"));
            body.put("appSecret", info.get("appsecret"));
            String response = HttpServiceHelper.PostData(TripCommonUtil.getTravelNoOneApiUrl("loginUrlKey"), body.toJSONString());
            // A blank response means the supplier could not be reached. It gives null without
            // being parsed.
            JSONObject json = StringUtils.isBlank(response) ? null : JSONObject.parseObject(response);
            // Only errcode "0" counts as a granted login. Any other or missing code gives null, so
            // nothing is stored.
            JSONObject result = json == null || !"0".equals(json.getString("errcode")) ? null : json.getJSONObject("result");
            if (result == null || StringUtils.isBlank(result.getString("access_token"))) {
                // The raw response is logged here to show why the login failed.
                logger.info("商旅集成，差旅壹号登录失败：{}", response);
            }
            return result;
        });
    }
}
