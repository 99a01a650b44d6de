package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Standard settings of the expense application: er_stdconfig records (key, value).
 */
public class ErStdConfig {

    public static String get(String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache("er_stdconfig", "key,value", new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }

    public static boolean getBoolean(String key) {
        // Only "true" counts, ignoring case and surrounding spaces. Unlike the other config
        // helpers, "1" is false here.
        return "true".equalsIgnoreCase(StringUtils.trim(get(key)));
    }

    /** 2: offset amount plus in/out amount; 3: the invoice's tax amount; otherwise the offset amount. */
    public static int getPostBackTeype() {
        String value = get("postbacktype");
        // A blank or missing value gives 1. Text that is not a number throws
        // NumberFormatException.
        return StringUtils.isBlank(value) ? 1 : Integer.parseInt(value.trim());
    }
}
