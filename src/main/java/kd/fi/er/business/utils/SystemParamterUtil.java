/*
 * Reads company parameters from er_parameter and turns them into booleans, dates and codes.
 * getParameter loads every record of a key and prefers the company's own value to the common one;
 * the typed getters all go through it.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Company parameters of the expense application: er_parameter records (org, key, value);
 * a record of the company wins over one without org.
 */
public class SystemParamterUtil {

    public static String getParameter(Long companyId, String key) {
        String common = null;
        for (DynamicObject row : BusinessDataServiceHelper.load("er_parameter", "org,key,value", new QFilter[]{new QFilter("key", "=", key)})) {
            Long orgId = ErCommonUtils.getPk(row.get("org"));
            // An org of null or 0 marks the common record. If several common records exist, the
            // last one loaded wins, while the first record of the company returns at once.
            if (orgId == null || orgId == 0L) {
                common = row.getString("value");
            } else if (orgId.equals(companyId)) {
                return row.getString("value");
            }
        }
        return common;
    }

    private static boolean isTrue(Long companyId, String key) {
        String value = getParameter(companyId, key);
        // Only "true" (in any case) or "1" counts as on; a missing parameter is off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static boolean getRepayRelateReceive(Long companyId) {
        return isTrue(companyId, "repayrelatereceive");
    }

    public static boolean isMapInvoiceCloudImage(long companyId) {
        return isTrue(companyId, "mapinvoicecloudimage");
    }

    public static boolean isPaperlessReport(long companyId) {
        return isTrue(companyId, "paperlessreport");
    }

    public static Object getExpectedRepaymentDate(long companyId) {
        return getParameter(companyId, "expectedrepaymentdate");
    }

    /** 0: the rate of the current date; otherwise the rate of the business date. */
    public static int getExchangeRateFrom(Long companyId) {
        String value = getParameter(companyId, "exchangeratefrom");
        // A blank or missing value gives 0; a value that is not a number throws
        // NumberFormatException.
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
    }
}
