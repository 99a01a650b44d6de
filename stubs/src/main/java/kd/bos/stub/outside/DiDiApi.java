// Stand-in for the DiDi (滴滴) enterprise travel API: authorization and confirmation of monthly bills.
package kd.bos.stub.outside;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

/**
 * State: {@code {"host": "didi.test", "clientId": "..", "clientSecret": "..", "signKey": "..",
 * "companyId": "..", "bills": [{"billId": "DD2401", "businessType": "1", "state": "unconfirmed"}]}}.
 * Every request must carry a valid sign: MD5 of the fields (without sign) plus sign_key, sorted,
 * joined as k=v with "&amp;". {@code /river/Auth/authorize} with the client id and secret gives a
 * token. {@code /river/Bill/confirm} with a valid token confirms a bill of the company:
 * {@code errno 0}, else errno and errmsg (unknown bill, other business type, already confirmed).
 */
public class DiDiApi extends SupplierApi {

    @Override
    protected String handle(String path, JSONObject req) {
        if (!sign(req).equals(req.getString("sign"))) {
            return reply(40003, "签名错误", null);
        }
        if (!Objects.equals(state.getString("clientId"), req.getString("client_id"))) {
            return reply(40001, "client_id错误", null);
        }
        if (path.endsWith("/river/auth/authorize")) {
            if (!Objects.equals(state.getString("clientSecret"), req.getString("client_secret"))) {
                return reply(40001, "client_secret错误", null);
            }
            String token = newToken();
            JSONObject answer = new JSONObject(true);
            answer.put("access_token", token);
            answer.put("expires_in", 1800);
            answer.put("token_type", "Bearer");
            return answer.toJSONString();
        }
        if (path.endsWith("/river/bill/confirm")) {
            return confirm(req);
        }
        return reply(404, "no such api: " + path, null);
    }

    private String confirm(JSONObject req) {
        if (!gaveOut(req.getString("access_token"))) {
            return reply(40004, "access_token无效", null);
        }
        if (!Objects.equals(state.getString("companyId"), req.getString("company_id"))) {
            return reply(40005, "公司不存在", null);
        }
        JSONObject bill = find(state.getJSONArray("bills"), "billId", req.getString("bill_id"));
        if (bill == null) {
            return reply(50001, "账单不存在", null);
        }
        if (!Objects.equals(bill.getString("businessType"), req.getString("business_type"))) {
            return reply(50003, "账单业务类型不符", null);
        }
        if ("confirmed".equals(bill.getString("state"))) {
            return reply(50002, "账单已确认，请勿重复操作", null);
        }
        bill.put("state", "confirmed");
        JSONObject data = new JSONObject(true);
        data.put("bill_id", bill.getString("billId"));
        return reply(0, "SUCCESS", data);
    }

    private String sign(JSONObject req) {
        Map<String, Object> sorted = new TreeMap<>(req);
        sorted.remove("sign");
        sorted.put("sign_key", state.getString("signKey"));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reply(int errno, String errmsg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("errno", errno);
        reply.put("errmsg", errmsg);
        reply.put("data", data);
        return reply.toJSONString();
    }
}
