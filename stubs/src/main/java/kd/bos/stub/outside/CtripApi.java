// Stand-in for the Ctrip (携程) corporate API: ticket, settlement batch query and batch / sub-batch confirmation.
package kd.bos.stub.outside;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * State: {@code {"host": "ctrip.test", "appKey": "..", "appSecurity": "..", "batches": [{"accountId":
 * "1001", "batchNo": "C_1001_2401", "consumeMoney": 500, "confirmStatus": 0, "subBatches":
 * [{"subBatchNo": "SUB01", "adjedReceiveMoney": 500, "confirmStatus": 0}]}]}}. Besides the state's
 * host (the settings' address, for the ticket) it serves the host that the project's fixed Ctrip
 * URLs name, so those calls stay in this process.
 * {@code /SwitchAPI/Order/Ticket} with the app key and security gives a ticket; with a valid
 * Auth {AppKey, Ticket}, {@code GetCorpAccountAccCheck} answers a batch it holds with its amount
 * and sub-batches, and {@code ConfirmAccCheck} sets the confirm status of the listed batches of the
 * account (ConfirmType 0) or of the listed sub-batches (ConfirmType 1), all or none.
 */
public class CtripApi extends SupplierApi {

    @Override
    public void load(JSONObject state) {
        super.load(state);
        serve("ct.ctrip.com");
    }

    @Override
    protected String handle(String path, JSONObject req) {
        if (path.endsWith("/switchapi/order/ticket")) {
            if (!Objects.equals(state.getString("appKey"), req.getString("AppKey"))
                    || !Objects.equals(state.getString("appSecurity"), req.getString("AppSecurity"))) {
                return reply(401, "AppKey或AppSecurity错误", null);
            }
            JSONObject answer = new JSONObject(true);
            answer.put("Ticket", newToken());
            return reply(0, "", answer);
        }
        JSONObject auth = req.getJSONObject("Auth");
        if (auth == null || !Objects.equals(state.getString("appKey"), auth.getString("AppKey")) || !gaveOut(auth.getString("Ticket"))) {
            return reply(401, "Ticket无效", null);
        }
        if (path.endsWith("/switchapi/corpsettlement/getcorpaccountacccheck")) {
            return query(req.getString("BatchNo"));
        }
        if (path.endsWith("/switchapi/corpsettlement/confirmacccheck")) {
            return confirm(req);
        }
        return reply(404, "no such api: " + path, null);
    }

    private String query(String batchNo) {
        JSONObject batch = find(state.getJSONArray("batches"), "batchNo", batchNo);
        if (batch == null) {
            return reply(404, "结算批次" + batchNo + "不存在", null);
        }
        JSONObject info = new JSONObject(true);
        info.put("BatchNo", batch.getString("batchNo"));
        info.put("ConsumeMoney", batch.getBigDecimal("consumeMoney"));
        info.put("ConfirmStatus", batch.getIntValue("confirmStatus"));
        JSONArray subs = new JSONArray();
        JSONArray held = batch.getJSONArray("subBatches");
        for (int i = 0; held != null && i < held.size(); i++) {
            JSONObject sub = new JSONObject(true);
            sub.put("SubAccCheckBatchNo", held.getJSONObject(i).getString("subBatchNo"));
            sub.put("AdjedReceiveMoney", held.getJSONObject(i).getBigDecimal("adjedReceiveMoney"));
            sub.put("ConfirmStatus", held.getJSONObject(i).getIntValue("confirmStatus"));
            subs.add(sub);
        }
        info.put("SubAccCheckInfoList", subs);
        JSONObject account = new JSONObject(true);
        account.put("AccountID", batch.getString("accountId"));
        account.put("AccCheckInfoList", new JSONArray(new ArrayList<Object>(java.util.Collections.singletonList(info))));
        JSONObject answer = new JSONObject(true);
        answer.put("CorpAccountAccCheckInfoList", new JSONArray(new ArrayList<Object>(java.util.Collections.singletonList(account))));
        return reply(0, "", answer);
    }

    private String confirm(JSONObject req) {
        boolean bySub = req.getIntValue("ConfirmType") == 1;
        JSONArray list = req.getJSONArray(bySub ? "SubBatchEntityList" : "BatchEntityList");
        if (list == null || list.isEmpty()) {
            return reply(400, "没有要确认的批次", null);
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String no = list.getJSONObject(i).getString("BatchNo");
            JSONObject target = bySub ? findSub(no) : find(state.getJSONArray("batches"), "batchNo", no);
            if (target == null || !bySub && !Objects.equals(target.getString("accountId"), req.getString("AccountID"))) {
                return reply(404, (bySub ? "子批次" : "结算批次") + no + "不存在或不属于该账户", null);
            }
            found.add(target);
        }
        for (int i = 0; i < found.size(); i++) {
            found.get(i).put("confirmStatus", list.getJSONObject(i).getIntValue("ConfirmStatus"));
        }
        return reply(0, "", null);
    }

    private JSONObject findSub(String subBatchNo) {
        JSONArray batches = state.getJSONArray("batches");
        for (int i = 0; batches != null && i < batches.size(); i++) {
            JSONObject sub = find(batches.getJSONObject(i).getJSONArray("subBatches"), "subBatchNo", subBatchNo);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    private static String reply(int errorCode, String message, JSONObject answer) {
        JSONObject reply = answer == null ? new JSONObject(true) : answer;
        JSONObject status = new JSONObject(true);
        status.put("Success", errorCode == 0);
        status.put("ErrorCode", errorCode);
        status.put("Message", message);
        reply.put("Status", status);
        return reply.toJSONString();
    }
}
