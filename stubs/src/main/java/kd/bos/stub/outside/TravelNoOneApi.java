// Stand-in for the TravelNo1 (差旅壹号) travel supplier's open API: login and batch confirmation of monthly checking bills.
package kd.bos.stub.outside;

import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * State: {@code {"host": "travelno1.test", "appKey": "..", "appSecret": "..", "corpNo": "..",
 * "bills": [{"billNo": "TN2401", "consumeMoney": 300, "consumeNum": 3, "state": "unconfirmed"}]}}
 * (state: unconfirmed, confirmed or locked). {@code /api/login} with the app key and secret gives a
 * token. {@code /api/checkingbill/batchconfirm} with a valid token answers, for each bill it holds,
 * {@code {left: true}} (the bill takes the confirm state) or {@code {left: false, right: reason}}:
 * another corp, already confirmed or locked, or a given amount or count that differs from the
 * bill's. Bills it does not hold are left out of the result.
 */
public class TravelNoOneApi extends SupplierApi {

    @Override
    protected String handle(String path, JSONObject req) {
        if (path.endsWith("/api/login")) {
            return login(req);
        }
        if (path.endsWith("/api/checkingbill/batchconfirm")) {
            return confirm(req);
        }
        return reply("404", "no such api: " + path, null);
    }

    private String login(JSONObject req) {
        if (!Objects.equals(state.getString("appKey"), req.getString("appKey"))
                || !Objects.equals(state.getString("appSecret"), req.getString("appSecret"))) {
            return reply("40001", "appKey或appSecret错误", null);
        }
        String token = newToken();
        JSONObject result = new JSONObject(true);
        result.put("access_token", token);
        result.put("expires_in", 7200);
        return reply("0", "ok", result);
    }

    private String confirm(JSONObject req) {
        if (!gaveOut(req.getString("access_token"))) {
            return reply("40002", "access_token无效", null);
        }
        JSONObject result = new JSONObject(true);
        JSONArray data = req.getJSONArray("data");
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            JSONObject bill = find(state.getJSONArray("bills"), "billNo", item.getString("billNo"));
            if (bill != null) {
                result.put(bill.getString("billNo"), answer(bill, item));
            }
        }
        return reply("0", "ok", result);
    }

    private JSONObject answer(JSONObject bill, JSONObject item) {
        boolean confirm = item.getIntValue("confirmState") == 1;
        String refusal = null;
        if (!Objects.equals(state.getString("corpNo"), item.getString("corpNo"))) {
            refusal = "账单不属于企业" + item.getString("corpNo");
        } else if ("locked".equals(bill.getString("state"))) {
            refusal = "账单已锁定";
        } else if (confirm && "confirmed".equals(bill.getString("state"))) {
            refusal = "账单已确认";
        } else if (item.get("consumeMoney") != null && bill.getBigDecimal("consumeMoney").compareTo(item.getBigDecimal("consumeMoney")) != 0) {
            refusal = "账单金额不一致：" + bill.getBigDecimal("consumeMoney");
        } else if (item.get("totalConsumeNum") != null && bill.getIntValue("consumeNum") != item.getIntValue("totalConsumeNum")) {
            refusal = "账单消费笔数不一致：" + bill.getIntValue("consumeNum");
        }
        JSONObject answer = new JSONObject(true);
        answer.put("left", refusal == null);
        if (refusal == null) {
            bill.put("state", confirm ? "confirmed" : "unconfirmed");
        } else {
            answer.put("right", refusal);
        }
        return answer;
    }

    private static String reply(String errcode, String errmsg, Object result) {
        JSONObject reply = new JSONObject(true);
        reply.put("errcode", errcode);
        reply.put("errmsg", errmsg);
        reply.put("result", result);
        return reply.toJSONString();
    }
}
