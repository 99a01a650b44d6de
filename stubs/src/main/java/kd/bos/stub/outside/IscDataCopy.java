// Stand-in for the integration platform's data sync (isc/iscb ISCDataCopyService.syncExecute) into the XK budget.
package kd.bos.stub.outside;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.OutsideSystem;

/**
 * State: {@code {"schemes": {"<start scheme number>": {"entity": "er_dailyreimbursebill",
 * "amount": "approveamount", "balance": 5000}}}}. A run loads the scheme's source bill by the
 * filter's id and copies it into XK, occupying the amount of its field {@code amount} from the
 * scheme's XK budget {@code balance}. Unknown scheme or bill: {@code success=false} with the
 * reason in braces; XK refusing (amount over balance): {@code success=true},
 * {@code execution_state="F"}; a copy: {@code "S"}.
 */
public class IscDataCopy implements OutsideSystem {

    private JSONObject schemes = new JSONObject(true);
    private final JSONArray copies = new JSONArray();
    private int runs;

    @Override
    public void load(JSONObject state) {
        if (state.getJSONObject("schemes") != null) {
            schemes = state.getJSONObject("schemes");
        }
        DispatchServiceHelper.register("iscb", "ISCDataCopyService", this);
    }

    @Override
    public Object state() {
        JSONObject state = new JSONObject(true);
        state.put("schemes", schemes);
        state.put("copies", copies);
        return state;
    }

    public synchronized Map<String, Object> syncExecute(String schemeNumber, Map<String, Object> filter) {
        Map<String, Object> answer = new HashMap<>();
        JSONObject scheme = schemes.getJSONObject(schemeNumber);
        if (scheme == null) {
            answer.put("success", false);
            answer.put("msg", "执行启动方案失败：{启动方案 " + schemeNumber + " 不存在}");
            return answer;
        }
        String entity = scheme.getString("entity");
        Object id = filter == null ? null : filter.get("id");
        DynamicObject bill = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (bill == null) {
            answer.put("success", false);
            answer.put("msg", "执行启动方案失败：{" + entity + " 中没有 id=" + id + " 的单据}");
            return answer;
        }
        runs++;
        String trigger = "TRG-" + schemeNumber + "-" + runs;
        String execution = "EXE-" + runs;
        BigDecimal amount = bill.getBigDecimal(scheme.getString("amount"));
        amount = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal balance = scheme.getBigDecimal("balance") == null ? BigDecimal.ZERO : scheme.getBigDecimal("balance");
        String state = amount.compareTo(balance) > 0 ? "F" : "S";
        JSONObject copy = new JSONObject(true);
        copy.put("scheme", schemeNumber);
        copy.put("billno", bill.getString("billno"));
        copy.put("amount", amount);
        copy.put("execution_number", execution);
        copy.put("execution_state", state);
        copies.add(copy);
        if ("S".equals(state)) {
            scheme.put("balance", balance.subtract(amount));
        }
        answer.put("success", true);
        answer.put("msg", "S".equals(state) ? "执行成功" : "XK 预算余额 " + balance.toPlainString() + " 不足");
        answer.put("execution_state", state);
        answer.put("trigger_number", trigger);
        answer.put("execution_number", execution);
        return answer;
    }
}
