package kd.fi.er.business.trip.supplier.didi.systemexternal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;
import org.apache.commons.lang3.StringUtils;

/**
 * Calls to the DiDi (滴滴) enterprise API: access token and request signature.
 */
public class DiDiServiceUtil {

    private static final Log logger = LogFactory.getLog(DiDiServiceUtil.class);

    /**
     * The access token of the DIDI settings at the given time: the stored one while it is valid,
     * else a new one from the authorize API (client_id = appkey, client_secret = appsecret, signed
     * with reservedfield1), stored for its lifetime. Null when refused or unreachable.
     */
    public static String getCacheToken(Date now) {
        return TripCommonUtil.getToken(Supplier.DIDI.getValue(), now, info -> {
            JSONObject body = new JSONObject();
            body.put("client_id", info.get("appkey"));
            body.put("client_secret", info.get("appsecret"));
            body.put("grant_type", "client_credentials");
            // The time goes as whole seconds, the milliseconds divided by 1000, as text.
            body.put("timestamp", String.valueOf(now.getTime() / 1000));
            // The signature is made last, after every other field is in the body, because it
            // covers them.
            body.put("sign", genSign(body, info.get("reservedfield1")));
            // This is a single post with no retry.
            String response = HttpServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("authKey"), body.toJSONString());
            JSONObject json = StringUtils.isBlank(response) ? null : JSONObject.parseObject(response);
            // A refused answer is logged but still returned.
            if (json == null || StringUtils.isBlank(json.getString("access_token"))) {
                logger.info("商旅集成，滴滴获取token失败：{}", response);
            }
            return json;
        });
    }

    /**
     * The request signature: the fields (except "sign") and sign_key = the sign key, sorted by
     * name, joined as name=value with "&amp;", MD5 in lower-case hex.
     */
    public static String genSign(JSONObject params, String signKey) {
        // A TreeMap sorts the names in natural String order, which is case-sensitive: upper case
        // comes before lower case.
        Map<String, Object> sorted = new TreeMap<>(params);
        sorted.remove("sign");
        // A null sign key signs as "sign_key=".
        sorted.put("sign_key", StringUtils.defaultString(signKey));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            // Null values sign as "name=". For example, {a:1, b:null} with key k gives
            // "a=1&b=&sign_key=k".
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lower-case hex digits with a leading zero, giving 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
