/*
 * Posts JSON requests to an org's invoice cloud and turns each reply into an
 * UpdateInvoiceStatusRespParam. Both public calls find the org's configuration through
 * KingdeeInvoiceCloudConfig and send through post, which builds the address and headers and turns
 * an I/O failure into a failure result. updateInvoiceStatus sends one request for one bill, while
 * editInvoice groups edited invoices by configured address and sends one request per address.
 */
package kd.fi.er.business.invoicecloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Calls of the invoice cloud. Requests go as JSON to the address configured for the org
 * (er_invoicecloudcfg) through the host's HTTP client.
 */
public class InvoiceService {

    private static final Log logger = LogFactory.getLog(InvoiceService.class);
    private static final InvoiceService INSTANCE = new InvoiceService();

    public static InvoiceService getInstanceService() {
        return INSTANCE;
    }

    /**
     * Sends the invoices' new status of a bill to the invoice cloud of the param's org.
     */
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject bill, UpdateInvoiceStatusParam param) throws Exception {
        // orgId is a string: Long.valueOf throws NumberFormatException for a non-numeric value,
        // and a null or zero id yields no config.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(param.getOrgId() == null ? null : Long.valueOf(param.getOrgId()));
        if (config == null) {
            // Without an enabled config no request is sent, and the result carries the code
            // NO_CONFIG.
            return new UpdateInvoiceStatusRespParam("NO_CONFIG", "组织" + param.getOrgId() + "未启用发票云");
        }
        logger.info("updateInvoiceStatus bill {} status {}", bill.getPkValue(), param.getStatus());
        return post(config, "/updateInvoiceStatus", JSON.toJSONString(param));
    }

    /**
     * Sends the details of edited invoices; each goes to the invoice cloud of the org of the
     * billing-pool record holding its serial number. Failures are logged.
     */
    public void editInvoice(List<EditInvoiceReqParam> params) {
        // Maps each address to its invoices in first-seen order, so one request goes to each
        // distinct address.
        Map<String, List<EditInvoiceReqParam>> byAddress = new LinkedHashMap<>();
        // When several orgs share an address, the last config seen is kept, so its tax number goes
        // in the header.
        Map<String, InvoiceCloudCfgBO> configs = new HashMap<>();
        for (EditInvoiceReqParam param : params) {
            // One pool lookup per invoice by serial number; an invoice whose record or org config
            // is missing is skipped with a warning.
            DynamicObject pool = BusinessDataServiceHelper.loadSingle("er_billingpool", "costcompany",
                    new QFilter[]{new QFilter("serialno", "=", param.getSerialNo())});
            InvoiceCloudCfgBO config = pool == null ? null : KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(pool.get("costcompany")));
            if (config == null) {
                logger.warn("editInvoice: no invoice cloud for serial number " + param.getSerialNo());
                continue;
            }
            configs.put(config.getAddress(), config);
            byAddress.computeIfAbsent(config.getAddress(), k -> new ArrayList<>()).add(param);
        }
        for (Map.Entry<String, List<EditInvoiceReqParam>> entry : byAddress.entrySet()) {
            JSONObject body = new JSONObject();
            // The body is {"invoices": [...]}, with each element serialised by fastjson from the
            // request objects.
            body.put("invoices", entry.getValue());
            UpdateInvoiceStatusRespParam resp = post(configs.get(entry.getKey()), "/editInvoice", JSON.toJSONString(body));
            // A failed reply is only logged; the method returns normally, and the other groups are
            // still sent.
            if (!resp.isSuccess()) {
                logger.warn("editInvoice failed: " + resp.getDescription());
            }
        }
    }

    private UpdateInvoiceStatusRespParam post(InvoiceCloudCfgBO config, String path, String json) {
        // Trailing slashes are stripped before the path is appended, so abc// plus /editInvoice
        // gives abc/editInvoice; a null address leaves the bare path.
        String address = config.getAddress() == null ? "" : config.getAddress().replaceAll("/+$", "");
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        // The config's tax number, which may be several joined by '='.
        header.put("taxNo", config.getTaxRegnum());
        try {
            String response = HttpClientUtils.postjson(address + path, header, json);
            JSONObject result = JSON.parseObject(response);
            // A reply that parses to null becomes a DEAL_FAIL result instead of an exception.
            if (result == null) {
                return new UpdateInvoiceStatusRespParam(UpdateInvoiceStatusRespParam.DEAL_FAIL, "DEAL_FAIL: empty response");
            }
            return new UpdateInvoiceStatusRespParam(result.getString("errcode"), result.getString("description"));
        } catch (IOException e) {
            logger.error("invoice cloud " + address + " not reachable", e);
            return new UpdateInvoiceStatusRespParam(UpdateInvoiceStatusRespParam.DEAL_FAIL, "DEAL_FAIL: " + e.getMessage());
        }
    }
}
