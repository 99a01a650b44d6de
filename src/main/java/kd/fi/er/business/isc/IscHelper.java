package kd.fi.er.business.isc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Integration with EAS through the integration platform (ISC): settings, bill payload and calls.
 * <p>
 * Settings are the rows ({@code key}/{@code value}) of the {@code er_isc_setting} record numbered
 * {@code setting}:
 * <ul>
 * <li>{@code eas_check_bg_flownum}: the ISC service flow that runs the EAS budget check; blank means
 * the EAS facade is called directly;</li>
 * <li>{@code eas_bg_isc_<cost company number>} (else {@code eas_bg_isc}): the ISC number under which
 * the bill is sent to the EAS budget;</li>
 * <li>{@code eas_share_bg_isc}: comma separated ISC numbers whose budget is shared (controlled in EAS
 * by the sharing organisation, so not checked per bill).</li>
 * </ul>
 */
public class IscHelper {

    public static final String SETTING_ENTITY = "er_isc_setting";
    /** The integration platform's service that forwards calls to the EAS facade. */
    public static final String EAS_FACADE_SERVICE = "EASFacadeService";
    /** The integration platform's service that runs service flows. */
    public static final String SERVICE_FLOW_SERVICE = "ISCServiceFlowService";

    /**
     * The setting record is loaded on every call, and the first row whose key is equal wins. The
     * answer is null when there is no record or no such row. key must not be null.
     */
    public static String getISCSettingValue(String key) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(SETTING_ENTITY,
                "id,entryentity.key,entryentity.value", new QFilter[]{new QFilter("number", "=", "setting")});
        if (setting == null) {
            return null;
        }
        for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
            if (key.equals(row.getString("key"))) {
                return row.getString("value");
            }
        }
        return null;
    }

    public static String getEasBgIscNumber(DynamicObject bill) {
        String company = number(bill, "costcompany");
        // A company-specific value wins when it is not blank: for cost company C01 that is
        // eas_bg_isc_C01. Otherwise the general eas_bg_isc is used.
        String number = company == null ? null : getISCSettingValue("eas_bg_isc_" + company);
        return StringUtils.isNotBlank(number) ? number : getISCSettingValue("eas_bg_isc");
    }

    public static boolean isEasShareBudget(String easBgIscNumber) {
        String shared = getISCSettingValue("eas_share_bg_isc");
        // A blank ISC number or a blank setting means nothing is shared.
        if (StringUtils.isBlank(easBgIscNumber) || StringUtils.isBlank(shared)) {
            return false;
        }
        // Entries are trimmed, so "A, B" matches "B". The match is case-sensitive.
        for (String one : shared.split(",")) {
            if (easBgIscNumber.equals(one.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bill as EAS budget control sees it: ISC number, entity, id, number, the amount that
     * occupies budget (approveamount, else amount) and the cost company / cost department numbers.
     */
    public static String buildTargetBillJson(DynamicObject bill, String easBgIscNumber) {
        // true keeps the keys in insertion order in the JSON text.
        JSONObject json = new JSONObject(true);
        json.put("iscNumber", easBgIscNumber);
        json.put("entity", bill.getDynamicObjectType().getName());
        json.put("billId", bill.getPkValue());
        json.put("billNo", bill.getString("billno"));
        // Bills without an approveamount field use amount. A null amount is sent as 0.
        String amountField = bill.getDynamicObjectType().getProperty("approveamount") != null ? "approveamount" : "amount";
        BigDecimal amount = bill.getBigDecimal(amountField);
        json.put("amount", amount == null ? BigDecimal.ZERO : amount);
        json.put("costCompany", number(bill, "costcompany"));
        json.put("costDept", number(bill, "costdept"));
        return json.toJSONString();
    }

    /** Runs the ISC service flow, which calls the EAS facade method with the bill. */
    public static Object execBudgetService(String flowNumber, String methodName, String targetJson) {
        Map<String, Object> params = new HashMap<>();
        params.put("method", methodName);
        params.put("data", targetJson);
        // The bill JSON travels as data beside the facade method's name.
        return DispatchServiceHelper.invokeBizService("isc", "iscb", SERVICE_FLOW_SERVICE, "execute", flowNumber, params);
    }

    /** Calls the EAS facade method through the integration platform. */
    public static Object doEASFacade(String methodName, String targetJson) {
        // Without a flow, the method name is invoked directly and the bill JSON is its only
        // argument.
        return DispatchServiceHelper.invokeBizService("isc", "iscb", EAS_FACADE_SERVICE, methodName, targetJson);
    }

    /** The text after the last "BgControlException:" of a stack trace, up to the end of its line. */
    public static String getExceptionDescription(String stackTrace) {
        String mark = "BgControlException:";
        // The last occurrence wins. With no mark the whole trace is answered unchanged. For "x
        // BgControlException: budget exceeded\n\tat y" the answer is "budget exceeded". The trace
        // must not be null.
        int start = stackTrace.lastIndexOf(mark);
        if (start == -1) {
            return stackTrace;
        }
        String rest = stackTrace.substring(start + mark.length());
        // Only '\n' ends the line; a '\r' before it is removed by the trim.
        int end = rest.indexOf('\n');
        return (end == -1 ? rest : rest.substring(0, end)).trim();
    }

    private static String number(DynamicObject bill, String field) {
        // The answer is null when the bill's type has no such field or the field is empty, so
        // bills of other types do not fail here.
        if (bill.getDynamicObjectType().getProperty(field) == null) {
            return null;
        }
        DynamicObject ref = bill.getDynamicObject(field);
        return ref == null ? null : ref.getString("number");
    }
}
