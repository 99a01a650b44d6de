/*
 * Runs the billing-pool save operation through the host and checks the outcome in two places: the
 * saved pool records and the invoice cloud's state. setUp seeds currency and invoice-type data and
 * loads a fresh cloud. Each test can then seed a cloud config for one cost company and some pool
 * records, run save, and read back the records, the cloud's invoice map and its call log. Together
 * the tests fix how the name and serial number are filled, which fields go to the cloud, when the
 * cloud is skipped, how a cloud refusal fails the save, and how the offset amount and company list
 * are built.
 */
package kd.fi.er.opplugin.billingpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.outside.InvoiceCloud;
import kd.fi.er.Fixture;

/** Saving a billing-pool record fills its name and serial number and tells the invoice cloud. */
public class BillingPoolSaveOpTest {

    /**
     * Outside invoice service whose state() is a JSON object: an "invoices" map keyed by serial
     * number and a "log" array of calls, read by invoice() and log().
     */
    private InvoiceCloud cloud;

    @Before
    public void setUp() {
        // Clears stored data first, so ids seeded by an earlier test cannot collide with the ones
        // seeded here.
        Fixture.reset();
        // The two invoice types differ in uniquecondition. Type 4 keys on code plus number, so
        // code 044001 and number 12345678 give serial 04400112345678. Type 30 keys on number
        // alone, so its serial is just HK-778.
        Host.seed("{\"bd_currency\": [{\"id\": 2, \"number\": \"USD\", \"name\": \"USD\", \"enable\": \"1\"}],"
                + "\"er_invoicetype\": [{\"id\": 4, \"number\": \"4\", \"name\": \"VAT\", \"enable\": \"1\", \"uniquecondition\": \"invoicecode,invoiceno\"},"
                + " {\"id\": 30, \"number\": \"30\", \"name\": \"Receipt\", \"enable\": \"1\", \"uniquecondition\": \"invoiceno\"}]}");
        cloud = new InvoiceCloud();
        // Only the serials listed here are known to the cloud, all at status 0. A serial outside
        // this map, such as UNKNOWN-1, makes the cloud refuse the update.
        cloud.load(JSONObject.parseObject("{\"host\": \"invoicecloud.test\", \"invoices\": {"
                + "\"04400112345678\": {\"status\": 0}, \"HK-778\": {\"status\": 0}, \"S-9\": {\"status\": 0}}}"));
    }

    /**
     * Seeds an enabled cloud config for one org. taxNos and names are '='-separated lists that the
     * save pairs by position, as the last test shows.
     */
    private static void config(long org, String taxNos, String names) {
        Host.seed("{\"er_invoicecloudcfg\": [{\"org\": " + org + ", \"enable\": true, \"taxregnum\": \"" + taxNos
                + "\", \"firmname\": \"" + names + "\", \"address\": \"http://invoicecloud.test/api/\"}]}");
    }

    /** A VAT pool record (type 4, code 044001, no 12345678): offset 100, transfer-out 20, tax 13. */
    private static void vatRecord(long id, long costCompany, String serialNo) {
        // An empty serialNo leaves the save to derive one from code and number. A non-empty one is
        // sent to the cloud as given.
        Host.seed("{\"er_billingpool\": [{\"id\": " + id + ", \"billno\": \"BP-" + id + "\", \"costcompany\": " + costCompany
                + ", \"applier\": 2, \"invoicetype\": 4, \"invoicecode\": \"044001\", \"invoiceno\": \"12345678\", \"invoicefrom\": \"2\","
                + " \"serialno\": \"" + serialNo + "\", \"totalamount\": 113, \"invoicenotaxamount\": 100, \"taxamount_invoice\": 13,"
                + " \"offsetamount\": 100, \"inoutamount\": 20, \"offsetexpense\": true, \"reasonfortransferout\": \"2\"}]}");
    }

    /**
     * Saves all given ids in one call, so a single result covers every record.
     */
    private static OperationResult save(Object... ids) {
        return OperationServiceHelper.executeOperate("save", "er_billingpool", ids, OperateOption.create());
    }

    /**
     * Looks up the cloud's copy of one invoice by serial number. fastjson returns null when the
     * serial is not in the map.
     */
    private JSONObject invoice(String serialNo) {
        return ((JSONObject) cloud.state()).getJSONObject("invoices").getJSONObject(serialNo);
    }

    private JSONArray log() {
        return ((JSONObject) cloud.state()).getJSONArray("log");
    }

    @Test
    public void saveFillsNameAndSerialNoAndSendsStatusAndKey30Details() {
        config(1, "91440300TAX1", "Company 1");
        vatRecord(101, 1, "");
        Host.seed("{\"er_billingpool\": [{\"id\": 102, \"billno\": \"BP-102\", \"costcompany\": 1, \"invoicetype\": 30,"
                + " \"invoiceno\": \"HK-778\", \"invoicecurrency\": 2, \"totalamount\": 250, \"invoicenotaxamount\": 250,"
                + " \"taxamount_invoice\": 0, \"buyerorgname\": \"Company 1\", \"makeoutcompname\": \"Harbour Hotel\","
                + " \"countrystr\": \"HK\", \"expirypaydate\": \"2026-12-31\"}]}");

        OperationResult result = save(101L, 102L);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject vat = BusinessDataServiceHelper.loadSingle(101L, "er_billingpool");
        DynamicObject receipt = BusinessDataServiceHelper.loadSingle(102L, "er_billingpool");
        assertEquals("VAT 12345678", vat.getString("name"));
        assertEquals("04400112345678", vat.getString("serialno"));
        assertEquals("Receipt HK-778", receipt.getString("name"));
        assertEquals("HK-778", receipt.getString("serialno"));

        JSONObject vatInvoice = invoice("04400112345678");
        // Status 2 is what the save writes over the seeded 0 for each invoice it reports.
        assertEquals(2, vatInvoice.getIntValue("status"));
        assertEquals("BP-101", vatInvoice.getString("billNo"));
        assertEquals("4", vatInvoice.getString("invoiceType"));
        // The record's transfer-out reason "2" reaches the cloud as this text.
        assertEquals("集体福利、个人消费", vatInvoice.getString("inOutReson"));
        // Only the receipt carries an invoicecurrency, so only it gets a currencyName.
        assertFalse(vatInvoice.containsKey("currencyName"));
        JSONObject receiptInvoice = invoice("HK-778");
        assertEquals(2, receiptInvoice.getIntValue("status"));
        assertEquals("USD", receiptInvoice.getString("currencyName"));
        // compareTo ignores scale, so 250 and 250.00 count as equal.
        assertEquals(0, new BigDecimal("250").compareTo(receiptInvoice.getBigDecimal("totalAmount")));
        assertEquals("Harbour Hotel", receiptInvoice.getString("salerName"));
        assertEquals("2026-12-31", receiptInvoice.getString("dueDate"));
    }

    @Test
    public void serialNumbersStayUniqueKeptOnesStayAndAPooledInvoiceIsRefused() {
        config(1, "T1", "N1");
        vatRecord(101, 1, "");
        assertTrue(save(101L).isSuccess());
        // a receipt numbered like the VAT invoice's code and number gets a suffixed serial number
        Host.seed("{\"er_billingpool\": [{\"id\": 105, \"billno\": \"BP-105\", \"costcompany\": 2, \"invoicetype\": 30,"
                + " \"invoiceno\": \"04400112345678\"}, {\"id\": 106, \"billno\": \"BP-106\", \"costcompany\": 1,"
                + " \"invoicetype\": 30, \"invoiceno\": \"R-6\", \"serialno\": \"S-9\", \"invoicecurrency\": 2}]}");
        // Record 105's serial would be 04400112345678, which record 101 already holds, so the save
        // appends _2. Record 106 keeps the S-9 it came with.
        assertTrue(save(105L, 106L).isSuccess());
        assertEquals("04400112345678_2", BusinessDataServiceHelper.loadSingle(105L, "er_billingpool").getString("serialno"));
        assertEquals("S-9", BusinessDataServiceHelper.loadSingle(106L, "er_billingpool").getString("serialno"));
        assertEquals(2, invoice("S-9").getIntValue("status"));

        // the same VAT invoice saved into the pool again is refused by the base validator
        vatRecord(104, 1, "");
        // Record 104 repeats 101's type, code and number. The save is refused, and the first error
        // names the invoice number.
        OperationResult dup = save(104L);
        assertFalse(dup.isSuccess());
        assertTrue(dup.getAllErrorInfo().get(0).getMessage().contains("12345678"));
    }

    @Test
    public void noConfigForTheCostCompanySkipsBothCalls() {
        config(1, "T1", "N1");
        // Cost company 2 has no cloud config. The serial is still derived, but no call reaches the
        // cloud and the log stays empty.
        vatRecord(101, 2, "");
        assertTrue(save(101L).isSuccess());
        assertEquals("04400112345678", BusinessDataServiceHelper.loadSingle(101L, "er_billingpool").getString("serialno"));
        assertTrue(log().isEmpty());
    }

    @Test
    public void refusedStatusUpdateFailsTheSaveWithTheCloudsDescription() {
        config(1, "T1", "N1");
        vatRecord(101, 1, "UNKNOWN-1");
        OperationResult result = save(101L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().startsWith("update status fail:"));
        assertTrue(result.getMessage(), result.getMessage().contains("发票流水号UNKNOWN-1不存在"));
        // A single log entry: when the status update is refused, it is the only call that reaches
        // the cloud.
        assertEquals(1, log().size());
    }

    @Test
    public void postBackTypeChoosesTheOffsetAmount() {
        config(1, "T1", "N1");
        // Each pair is a postbacktype and the offsetAmount it should send for a record with offset
        // 100, transfer-out 20 and tax 13. Empty sends the offset, 100. Type 2 sends offset plus
        // transfer-out, 100 + 20 = 120. Type 3 sends the tax, 13.
        String[][] cases = {{"", "100"}, {"2", "120"}, {"3", "13"}};
        long id = 200;
        for (String[] c : cases) {
            // Resetting per case leaves exactly one postbacktype setting. The cloud is not part of
            // the store, so it must be loaded again.
            Fixture.reset();
            Host.seed("{\"er_invoicetype\": [{\"id\": 4, \"number\": \"4\", \"name\": \"VAT\", \"enable\": \"1\"}],"
                    + "\"er_stdconfig\": [{\"key\": \"postbacktype\", \"value\": \"" + c[0] + "\"}]}");
            cloud.load(JSONObject.parseObject("{}")); // registers again, keeps its invoices
            config(1, "T1", "N1");
            // ++id gives each case a fresh record id. All cases share serial S-9, so they
            // overwrite the same cloud invoice.
            vatRecord(++id, 1, "S-9");
            assertTrue(save(id).isSuccess());
            assertEquals("type " + c[0], 0, new BigDecimal(c[1]).compareTo(invoice("S-9").getBigDecimal("offsetAmount")));
        }
    }

    @Test
    public void taxNumbersAndFirmNamesArePairedByPosition() {
        // Three tax numbers but only two names: pairing stops at the shorter list, so T3 is
        // dropped.
        config(1, "T1=T2=T3", "N1=N2");
        vatRecord(101, 1, "S-9");
        assertTrue(save(101L).isSuccess());
        JSONArray companies = invoice("S-9").getJSONArray("companies");
        assertEquals(2, companies.size());
        assertEquals("T1", companies.getJSONObject(0).getString("taxNo"));
        assertEquals("N1", companies.getJSONObject(0).getString("companyName"));
        assertEquals("T2", companies.getJSONObject(1).getString("taxNo"));
        assertEquals("N2", companies.getJSONObject(1).getString("companyName"));
        // get returns null for an absent key, so a record without a currency sends no
        // currencyName.
        assertNull(invoice("S-9").get("currencyName"));
    }
}
