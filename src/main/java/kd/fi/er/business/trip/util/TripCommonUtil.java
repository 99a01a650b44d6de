package kd.fi.er.business.trip.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import org.apache.commons.lang3.StringUtils;

/**
 * The travel suppliers' settings (er_biz_info, one record per supplier number): service address,
 * keys, corp id, and the supplier's current access token with its expiry.
 */
public class TripCommonUtil {

    private static final String BIZ_INFO = "er_biz_info";

    /**
     * These are the fields handed to logins and callers. The token fields stay out of the settings
     * map.
     */
    private static final String[] INFO_FIELDS = {"number", "name", "url", "appkey", "appsecret", "orationid", "reservedfield1"};

    /**
     * This also loads token and tokenexpire, which getToken reads and saves back on the same
     * record.
     */
    private static final String ALL_FIELDS = StringUtils.join(INFO_FIELDS, ",") + ",token,tokenexpire";

    /** A token is renewed this long before the supplier lets it expire. */
    private static final long EXPIRY_MARGIN_MILLIS = 60000L;

    /** TravelNo1 API paths by URL key. */
    private static final String[][] TRAVELNOONE_PATHS = {
            {"loginUrlKey", "/api/login"},
            {"batchConfirmCheckingBillUrlKey", "/api/checkingbill/batchconfirm"}};

    /** The supplier's settings by field name (empty when the supplier has no record). */
    public static Map<String, String> getTripServiceInfo(String supplier) {
        DynamicObject info = load(supplier);
        Map<String, String> map = new HashMap<>();
        if (info != null) {
            for (String field : INFO_FIELDS) {
                map.put(field, info.getString(field));
            }
        }
        return map;
    }

    /** The TravelNo1 API URL for the key, on the CHAILVYIHAO service address. */
    public static String getTravelNoOneApiUrl(String urlKey) {
        // The trailing slash is removed because every path starts with "/". A url ending in "/"
        // plus "/api/login" still joins with one slash.
        String base = StringUtils.removeEnd(StringUtils.trimToEmpty(getTripServiceInfo(Supplier.CHAILVYIHAO.getValue()).get("url")), "/");
        // Without a CHAILVYIHAO record, or with a blank url, this throws rather than calling a
        // bare path.
        if (base.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("商旅集成，未配置差旅壹号的服务地址。", "TripCommonUtil_0", "fi-er-business"));
        }
        for (String[] keyAndPath : TRAVELNOONE_PATHS) {
            if (keyAndPath[0].equals(urlKey)) {
                return base + keyAndPath[1];
            }
        }
        // An unknown key throws, and the message names the key.
        throw new KDBizException(String.format(ResManager.loadKDString("商旅集成，差旅壹号接口%s不存在。", "TripCommonUtil_1", "fi-er-business"), urlKey));
    }

    /**
     * The supplier's token at the given time: the stored one while it is valid, else the one that
     * {@code login} gets with the supplier's settings ({@code access_token}, {@code expires_in} in
     * seconds; null when refused or unreachable), stored for its lifetime. Null when there is none.
     */
    public static String getToken(String supplier, Date now, Function<Map<String, String>, JSONObject> login) {
        DynamicObject info = load(supplier);
        // The stored token is reused only while its expiry is more than one minute away. An expiry
        // of 10:00:00 is renewed from 09:59:00 on.
        if (info != null && StringUtils.isNotBlank(info.getString("token"))
                && info.getLong("tokenexpire") - EXPIRY_MARGIN_MILLIS > now.getTime()) {
            return info.getString("token");
        }
        // The login gets the settings map, which is empty when the supplier has no record.
        JSONObject granted = login.apply(getTripServiceInfo(supplier));
        // On a refused login nothing is saved, so the next call tries to log in again.
        if (granted == null || StringUtils.isBlank(granted.getString("access_token"))) {
            return null;
        }
        String token = granted.getString("access_token");
        // Without a record the token is returned but not kept, so every call logs in anew.
        if (info != null) {
            info.set("token", token);
            // expires_in is in seconds. For example, 7200 stores now + 7,200,000 ms. A missing
            // expires_in reads as 0, which stores a token that is already expired.
            info.set("tokenexpire", now.getTime() + granted.getLongValue("expires_in") * 1000L);
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
        return token;
    }

    private static DynamicObject load(String supplier) {
        return BusinessDataServiceHelper.loadSingle(BIZ_INFO, ALL_FIELDS, new QFilter[]{new QFilter("number", "=", supplier)});
    }
}
