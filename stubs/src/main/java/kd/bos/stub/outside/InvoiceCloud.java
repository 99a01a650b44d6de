// Stand-in for the invoice cloud's HTTP API (invoice status updates and invoice edits).
package kd.bos.stub.outside;

import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.OutsideSystem;
import kd.bos.util.HttpClientUtils;

/**
 * State: {@code {"host": "invoicecloud.test", "invoices": {"<serial no>": {"status": 0,
 * "cancelled": false, ...details}}}}. POST {@code .../updateInvoiceStatus} sets the status of the
 * request's invoices and keeps the bill's cover; POST {@code .../editInvoice} merges the request's
 * details into its invoices. A request with an unknown serial number, or one that reimburses a
 * cancelled invoice, is refused as a whole ({@code errcode} 1001 with a description); success is
 * {@code errcode} 0000. Every request is logged.
 */
public class InvoiceCloud implements OutsideSystem {

    private JSONObject invoices = new JSONObject(true);
    private final JSONObject covers = new JSONObject(true);
    private final JSONArray log = new JSONArray();

    @Override
    public void load(JSONObject state) {
        if (state.getJSONObject("invoices") != null) {
            invoices = new JSONObject(new TreeMap<>(state.getJSONObject("invoices")));
        }
        String host = state.getString("host") == null ? "invoicecloud.test" : state.getString("host");
        HttpClientUtils.register(host, this::handle);
    }

    @Override
    public Object state() {
        JSONObject state = new JSONObject(true);
        state.put("invoices", invoices);
        state.put("covers", covers);
        state.put("log", log);
        return state;
    }

    private synchronized String handle(String method, String url, Map<String, String> header, String body) {
        JSONObject request = JSON.parseObject(body);
        JSONObject entry = new JSONObject(true);
        String answer;
        if (url.endsWith("/updateInvoiceStatus")) {
            entry.put("call", "updateInvoiceStatus");
            entry.put("billNo", request.getString("billNo"));
            entry.put("status", request.getString("status"));
            answer = updateStatus(request);
        } else if (url.endsWith("/editInvoice")) {
            entry.put("call", "editInvoice");
            answer = edit(request.getJSONArray("invoices"));
        } else {
            entry.put("call", url);
            answer = "no such service: " + url;
        }
        entry.put("result", answer == null ? "ok" : answer);
        log.add(entry);
        JSONObject response = new JSONObject(true);
        response.put("errcode", answer == null ? "0000" : "1001");
        response.put("description", answer == null ? "操作成功" : answer);
        return response.toJSONString();
    }

    private String updateStatus(JSONObject request) {
        JSONArray companies = request.getJSONArray("companyInfo");
        if (companies == null || companies.isEmpty()) {
            return "缺少企业税号";
        }
        int status = request.getIntValue("status");
        JSONArray data = request.getJSONArray("invoiceData") == null ? new JSONArray() : request.getJSONArray("invoiceData");
        for (int i = 0; i < data.size(); i++) {
            String serialNo = data.getJSONObject(i).getString("serialNo");
            JSONObject invoice = invoices.getJSONObject(serialNo);
            if (invoice == null) {
                return "发票流水号" + serialNo + "不存在";
            }
            if (invoice.getBooleanValue("cancelled") && status != 0) {
                return "发票" + serialNo + "已作废，不能报销";
            }
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            JSONObject invoice = invoices.getJSONObject(item.getString("serialNo"));
            invoice.put("status", status);
            invoice.put("billNo", request.getString("billNo"));
            invoice.put("billType", request.getString("billType"));
            invoice.put("orgId", request.getString("orgId"));
            invoice.put("companies", JSON.parseArray(companies.toJSONString()));
            for (String key : new String[]{"invoiceType", "invoiceFrom", "isOffset", "offsetAmount", "inOutReson", "noDeductionReason", "outAount"}) {
                if (item.containsKey(key)) {
                    invoice.put(key, item.get(key));
                }
            }
        }
        JSONObject cover = request.getJSONObject("coverData");
        if (cover != null && cover.getString("base64") != null) {
            byte[] pdf = Base64.getDecoder().decode(cover.getString("base64"));
            JSONObject kept = new JSONObject(true);
            kept.put("coveNo", cover.getString("coveNo"));
            kept.put("coveType", cover.getString("coveType"));
            kept.put("bytes", pdf.length);
            kept.put("pdf", pdf.length > 4 && new String(pdf, 0, 5).startsWith("%PDF"));
            covers.put(request.getString("billNo"), kept);
        }
        return null;
    }

    private String edit(JSONArray items) {
        if (items == null) {
            return "缺少发票";
        }
        for (int i = 0; i < items.size(); i++) {
            String serialNo = items.getJSONObject(i).getString("serialNo");
            if (!invoices.containsKey(serialNo)) {
                return "发票流水号" + serialNo + "不存在";
            }
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject invoice = invoices.getJSONObject(item.getString("serialNo"));
            for (String key : item.keySet()) {
                if (!"serialNo".equals(key)) {
                    invoice.put(key, item.get(key));
                }
            }
        }
        return null;
    }
}
