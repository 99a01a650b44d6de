package kd.fi.er.business.trip.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Trip integration settings: er_tripsyncconfig records (key, value).
 */
public class TripSyncConfigUtil {

    static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("er_tripsyncconfig", "key,value", new QFilter[]{new QFilter("key", "=", key)});
        // Blank or whitespace-only values count as missing, so callers fall back to their
        // defaults.
        return row == null ? null : StringUtils.trimToNull(row.getString("value"));
    }

    /** The setting as a whole number; the default when it is missing or not a number. */
    public static int getIntValue(String key, int defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The value is already trimmed, so " 12 " gives 12. "1.5" or a number beyond int range
            // gives the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** True when the setting is "true" or "1". */
    public static boolean getBoolean(String key) {
        String value = get(key);
        // "TRUE" and "True" count, as does "1". Anything else, or a missing value, is false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
