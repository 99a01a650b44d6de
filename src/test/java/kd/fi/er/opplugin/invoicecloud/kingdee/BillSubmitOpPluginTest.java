package kd.fi.er.opplugin.invoicecloud.kingdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.outside.InvoiceCloud;
import kd.bos.stub.outside.PrintService;
import kd.fi.er.Fixture;

/** Submitting an expense bill sends its invoices' status to the invoice cloud. */
public class BillSubmitOpPluginTest {

    private static final String BILL = "er_dailyreimbursebill";

    /** A plug-in failing after the invoice cloud call, as a later step of the submit could. */
    public static class FailAfterCall extends AbstractOperationServicePlugIn {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            throw new KDBizException("voucher check failed");
        }
    }

    private InvoiceCloud cloud;

    @Before
    public void setUp() {
        Fixture.reset();
        // The submit plug-in runs synchronously. The "cover" template and the image number of bill
        // 11 supply the cover that is sent.
        Host.seed("{\"er_operation\": [{\"id\": 7, \"number\": \"submit\", \"plugin\": \"" + BillSubmitOpPlugin.class.getName() + "\", \"sync\": true}],"
                + "\"er_invoicecloudprovider\": [{\"id\": 3, \"number\": \"cloud\", \"enable\": true}],"
                + "\"er_printtplconfig\": [{\"entity\": \"" + BILL + "\", \"printtpl\": \"cover\", \"enable\": true}],"
                + "\"er_invoicetype\": [{\"id\": 4, \"number\": \"4\", \"name\": \"VAT\", \"enable\": \"1\"}],"
                + "\"er_imageinfo\": [{\"billtype\": \"" + BILL + "\", \"billid\": 11, \"imagenumber\": \"IMG-11\"}]}");
        cloud = new InvoiceCloud();
        // S-1 and S-2 are open at status 1, S-3 is cancelled, and P-1 is already at 2.
        cloud.load(JSONObject.parseObject("{\"invoices\": {\"S-1\": {\"status\": 1}, \"S-2\": {\"status\": 1},"
                + " \"S-3\": {\"status\": 1, \"cancelled\": true}, \"P-1\": {\"status\": 2}}}"));
        new PrintService().load(JSONObject.parseObject("{\"templates\": {\"cover\": [\"billno\", \"applier\"]}}"));
    }

    private static void config(boolean enable, String taxNo) {
        Host.seed("{\"er_invoicecloudcfg\": [{\"org\": 1, \"enable\": " + enable + ", \"taxregnum\": \"" + taxNo
                + "\", \"firmname\": \"Company 1\", \"address\": \"http://invoicecloud.test/api\"}]}");
    }

    /** A saved bill of company 1 with cloud invoice rows ({serial no, offset amount} each). */
    private static void bill(long id, String rows) {
        // Bills are seeded saved (status A) and charged to company 1, which is the org of the
        // cloud config.
        Host.seed("{\"" + BILL + "\": [{\"id\": " + id + ", \"billno\": \"DR-" + id + "\", \"billstatus\": \"A\", \"applier\": 2,"
                + " \"company\": 1, \"costcompany\": 1, \"currency\": 1, \"invoiceentry\": [" + rows + "]}]}");
    }

    private static String row(String serialNo, int offset) {
        // Cloud-sourced rows whose serial number and invoice number are the same.
        return "{\"serialno\": \"" + serialNo + "\", \"invoiceno\": \"" + serialNo + "\", \"invoicefrom\": \"1\", \"invoicetype\": \"4\","
                + " \"offsetamount\": " + offset + ", \"totalamount\": 100}";
    }

    private static OperationResult submit(Object... ids) {
        return OperationServiceHelper.executeOperate("submit", BILL, ids, OperateOption.create());
    }

    private JSONObject state() {
        return (JSONObject) cloud.state();
    }

    private JSONObject invoice(String serialNo) {
        return state().getJSONObject("invoices").getJSONObject(serialNo);
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, BILL).getString("billstatus");
    }

    @Test
    public void submitSendsBothCloudInvoicesAsSubmittedWithTheCover() {
        config(true, "91440300TAX1");
        // S-2 has an offset of 0 and is still sent.
        bill(11, row("S-1", 13) + "," + row("S-2", 0));

        OperationResult result = submit(11L);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("B", status(11));
        assertTrue(BusinessDataServiceHelper.loadSingle(11L, BILL).getBoolean("invokeinvoicecloud"));
        for (String serialNo : new String[]{"S-1", "S-2"}) {
            assertEquals(2, invoice(serialNo).getIntValue("status"));
            assertEquals("DR-11", invoice(serialNo).getString("billNo"));
        }
        assertEquals(0, new BigDecimal("13").compareTo(invoice("S-1").getBigDecimal("offsetAmount")));
        JSONObject cover = state().getJSONObject("covers").getJSONObject("DR-11");
        // The cover number is the image number seeded for bill 11.
        assertEquals("IMG-11", cover.getString("coveNo"));
        assertEquals("pdf", cover.getString("coveType"));
        assertTrue(cover.getBooleanValue("pdf"));
    }

    @Test
    public void orgNotEnabledSkipsTheCallAndAMissingTaxNumberFailsTheBill() {
        // With the org disabled the submit succeeds and no call is logged.
        config(false, "91440300TAX1");
        bill(11, row("S-1", 13));
        assertTrue(submit(11L).isSuccess());
        assertTrue(state().getJSONArray("log").isEmpty());

        // After the reset the stubs are loaded again with empty state.
        Fixture.reset();
        cloud.load(new JSONObject());
        new PrintService().load(new JSONObject());
        // no invoice cloud provider either: the bill fails for its tax number alone
        config(true, "");
        bill(11, row("S-1", 13));
        OperationResult result = submit(11L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().contains("企业税号为空"));
        assertEquals("A", status(11));
    }

    @Test
    public void inABatchTheRefusedBillIsReportedAndTheOthersGoOn() {
        config(true, "91440300TAX1");
        bill(11, row("S-1", 13));
        // S-3 is cancelled, so only bill 12 is refused.
        bill(12, row("S-3", 6));

        OperationResult result = submit(11L, 12L);

        assertEquals("B", status(11));
        assertEquals("A", status(12));
        assertEquals(2, invoice("S-1").getIntValue("status"));
        // The refused bill's invoice keeps status 1.
        assertEquals(1, invoice("S-3").getIntValue("status"));
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(12L, result.getAllErrorInfo().get(0).getPkValue());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("发票S-3已作废"));

        // a batch whose bills are all refused goes on with none of them
        bill(13, row("S-9", 6));
        result = submit(12L, 13L);
        assertEquals("A", status(12));
        assertEquals("A", status(13));
        assertEquals(2, result.getAllErrorInfo().size());
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    public void aBillWithoutApplyingCompanyIsStillSent() {
        config(true, "91440300TAX1");
        // This bill has no company field.
        Host.seed("{\"" + BILL + "\": [{\"id\": 14, \"billno\": \"DR-14\", \"billstatus\": \"A\", \"applier\": 2,"
                + " \"costcompany\": 1, \"currency\": 1, \"invoiceentry\": [" + row("S-2", 0) + "]}]}");

        OperationResult result = submit(14L);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("B", status(14));
        assertEquals(2, invoice("S-2").getIntValue("status"));
    }

    @Test
    public void aFailureAfterTheCallSendsTheRollbackStatus() {
        config(true, "91440300TAX1");
        bill(11, row("S-1", 13));
        // Adds a plug-in that fails after the status call.
        Host.bind(BILL, "submit", FailAfterCall.class.getName());

        OperationResult result = submit(11L);

        assertFalse(result.isSuccess());
        assertEquals("A", status(11));
        JSONArray log = state().getJSONArray("log");
        // The first call sends 2 and the last sends 1 to undo it, so the cloud ends at 1 and the
        // bill stays at A.
        assertEquals("2", log.getJSONObject(0).getString("status"));
        assertEquals("1", log.getJSONObject(log.size() - 1).getString("status"));
        assertEquals(1, invoice("S-1").getIntValue("status"));
    }

    @Test
    public void aPooledRowIsDescribedFromItsPoolRecord() {
        config(true, "91440300TAX1");
        Host.seed("{\"er_billingpool\": [{\"id\": 500, \"billno\": \"BP-500\", \"serialno\": \"P-1\", \"costcompany\": 1,"
                + " \"invoicetype\": 4, \"invoiceno\": \"P-1\", \"invoicefrom\": \"1\", \"offsetamount\": 30, \"totalamount\": 100,"
                + " \"balanceamount\": 100, \"ismutilreimburse\": true}]}");
        // The row's serial number, type "x" and offset 99 differ from the pool record; the cloud
        // gets the record's P-1 and type 4.
        bill(11, "{\"serialno\": \"ROW-P1\", \"invoiceno\": \"P-1\", \"invoicefrom\": \"1\", \"invoicetype\": \"x\", \"offsetamount\": 99,"
                + " \"ispool\": true, \"billingpoolid\": 500, \"poolreimburseamount\": 100, \"totalamount\": 100}");

        OperationResult result = submit(11L);

        assertTrue(result.getMessage() + result.getAllErrorInfo(), result.isSuccess());
        assertEquals("DR-11", invoice("P-1").getString("billNo"));
        assertEquals(2, invoice("P-1").getIntValue("status"));
        // the pool record's type number, not the row's text
        assertEquals("4", invoice("P-1").getString("invoiceType"));
    }
}
