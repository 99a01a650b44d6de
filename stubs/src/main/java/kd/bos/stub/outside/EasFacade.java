// Stand-in for the EAS facade behind the integration platform (isc/iscb EASFacadeService): EAS budget control.
package kd.bos.stub.outside;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.OutsideSystem;

/**
 * State: {@code {"budgets": {"<org number>": {"balance": 1000, "control": "rigid"|"soft"}},
 * "occupied": {"<bill no>": 800}}}. A bill is checked against the budget of its cost department
 * when EAS holds one, else of its cost company. A passing check occupies the amount. Over budget,
 * rigid control raises {@link BgControlException}; soft control lets the bill through, answering
 * {@code isOverBudget: true}. A bill without ISC number or an org without budget is an error.
 */
public class EasFacade implements OutsideSystem {

    /** EAS's budget control exception. */
    public static class BgControlException extends RuntimeException {
        public BgControlException(String message) {
            super(message);
        }
    }

    private JSONObject budgets = new JSONObject(true);
    private JSONObject occupied = new JSONObject(true);
    private final JSONArray checks = new JSONArray();

    @Override
    public void load(JSONObject state) {
        if (state.getJSONObject("budgets") != null) {
            budgets = state.getJSONObject("budgets");
        }
        if (state.getJSONObject("occupied") != null) {
            occupied = state.getJSONObject("occupied");
        }
        DispatchServiceHelper.register("iscb", "EASFacadeService", this);
    }

    @Override
    public Object state() {
        JSONObject state = new JSONObject(true);
        state.put("budgets", budgets);
        state.put("occupied", occupied);
        state.put("checks", checks);
        return state;
    }

    public void checkEASBillBudget(String billJson) {
        check("checkEASBillBudget", billJson, false);
    }

    public String checkEASBillBudgetReturn(String billJson) {
        return check("checkEASBillBudgetReturn", billJson, false).toJSONString();
    }

    /** The bill's earlier occupation goes back to its budget first, then the bill is checked. */
    public String checkEASBillBudgetAfterBgReturn(String billJson) {
        return check("checkEASBillBudgetAfterBgReturn", billJson, true).toJSONString();
    }

    private synchronized JSONObject check(String method, String billJson, boolean returnFirst) {
        JSONObject bill = JSONObject.parseObject(billJson);
        String billNo = bill.getString("billNo");
        if (bill.getString("iscNumber") == null || bill.getString("iscNumber").trim().isEmpty()) {
            throw new IllegalArgumentException("EAS: bill " + billNo + " has no ISC number");
        }
        String dept = bill.getString("costDept");
        String org = dept != null && budgets.containsKey(dept) ? dept : bill.getString("costCompany");
        JSONObject budget = org == null ? null : budgets.getJSONObject(org);
        if (budget == null) {
            throw new IllegalStateException("EAS: no budget for cost company " + bill.getString("costCompany")
                    + " / cost dept " + dept);
        }
        BigDecimal amount = bill.getBigDecimal("amount") == null ? BigDecimal.ZERO : bill.getBigDecimal("amount");
        BigDecimal balance = budget.getBigDecimal("balance") == null ? BigDecimal.ZERO : budget.getBigDecimal("balance");
        BigDecimal held = occupied.getBigDecimal(billNo) == null ? BigDecimal.ZERO : occupied.getBigDecimal(billNo);
        BigDecimal returned = returnFirst ? held : BigDecimal.ZERO;
        if (returned.signum() != 0) {
            balance = balance.add(held);
            held = BigDecimal.ZERO;
            budget.put("balance", balance);
            occupied.remove(billNo);
        }
        boolean over = amount.compareTo(balance) > 0;
        JSONObject log = new JSONObject(true);
        log.put("method", method);
        log.put("billNo", billNo);
        log.put("org", org);
        log.put("amount", amount);
        if (returnFirst) {
            log.put("returned", returned);
        }
        log.put("balance", balance);
        checks.add(log);
        if (over && !"soft".equals(budget.getString("control"))) {
            log.put("result", "refused");
            throw new BgControlException(String.format("%s 预算余额 %s，单据 %s 金额 %s，超出预算。",
                    org, balance.toPlainString(), billNo, amount.toPlainString()));
        }
        budget.put("balance", balance.subtract(amount));
        occupied.put(billNo, held.add(amount));
        log.put("result", over ? "over budget" : "ok");
        JSONObject answer = new JSONObject(true);
        answer.put("billNo", billNo);
        answer.put("isOverBudget", over);
        answer.put("balance", balance.subtract(amount));
        return answer;
    }
}
