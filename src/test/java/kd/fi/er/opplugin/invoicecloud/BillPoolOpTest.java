/*
 * Runs submit, unsubmit and save on expense bills and inspects the billing-pool records they
 * produce, found by relbill equal to the bill number. setUp seeds two invoice types, a pool type,
 * pool bill type 31, a pool config for org 1 with sync range 1, and a cloud provider. bill() wraps
 * invoice rows built by inv() into a bill in status A, with optional extra JSON after the invoice
 * list. The tests cover which invoices are pooled, the amounts written off, small-reimbursement
 * marking, cleanup after a failed pool creation, and the duplicate control across bills.
 */
package kd.fi.er.opplugin.invoicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.fi.er.Fixture;

/** An expense bill's invoices go into the billing pool on submit and are written off. */
public class BillPoolOpTest {

    private static final String BILL = "er_dailyreimbursebill";

    @Before
    public void setUp() {
        Fixture.reset();
        Host.seed("{\"bd_currency\": [{\"id\": 2, \"number\": \"USD\", \"name\": \"USD\", \"enable\": \"1\"}],"
                + "\"er_invoicetype\": [{\"id\": 11, \"number\": \"01\", \"name\": \"VAT\", \"enable\": \"1\"},"
                + " {\"id\": 12, \"number\": \"10\", \"name\": \"Train\", \"enable\": \"1\"}],"
                + "\"er_bd_billingpool_type\": [{\"id\": 21, \"number\": \"01\", \"name\": \"Pool\", \"enable\": \"1\"}],"
                + "\"bos_billtype\": [{\"id\": 31, \"number\": \"er_billingpool_BT_GENERIC\", \"name\": \"Pool\", \"enable\": \"1\"}],"
                + "\"er_billingpoolconfig\": [{\"id\": 41, \"org\": 1, \"rangofsync\": \"1\", \"enable\": \"1\"}],"
                + "\"er_invoicecloudprovider\": [{\"id\": 51, \"number\": \"cloud\", \"enable\": true}]}");
    }

    /** An invoice row: id, number, type number, source ("1" cloud, "2" manual), multi, total, amount claimed, currency. */
    private static String inv(long id, String no, String type, String from, boolean multi, int total, int claimed, int cur) {
        // serialno is "S-" plus the invoice number. Date and cities are fixed so the pool copy can
        // be compared with the bill row.
        return "{\"id\": " + id + ", \"invoiceno\": \"" + no + "\", \"invoicetype\": \"" + type + "\", \"invoicefrom\": \"" + from
                + "\", \"ismutilreimburse\": " + multi + ", \"totalamount\": " + total + ", \"poolreimburseamount\": " + claimed
                + ", \"invoicecurrency\": " + cur + ", \"invoicedate\": \"2026-11-02\", \"serialno\": \"S-" + no
                + "\", \"invoicefromcity\": \"Beijing\", \"invoicetocity\": \"Shanghai\"}";
    }

    private static void bill(long id, long costCompany, String invoices, String more) {
        // more is spliced in raw after invoiceentry, so when not empty it must start with a comma.
        Host.seed("{\"" + BILL + "\": [{\"id\": " + id + ", \"billno\": \"BX-" + id + "\", \"billstatus\": \"A\", \"applier\": 1,"
                + " \"company\": 1, \"org\": 1, \"costcompany\": " + costCompany + ", \"currency\": 1,"
                + " \"invoiceentry\": [" + invoices + "]" + more + "}]}");
    }

    private static OperationResult run(String op, long id) {
        return OperationServiceHelper.executeOperate(op, BILL, new Object[]{id}, OperateOption.create());
    }

    private static DynamicObject[] pools(String billNo) {
        // Pool records point back to their bill by bill number, not by id.
        return BusinessDataServiceHelper.load("er_billingpool", "id", new QFilter[]{new QFilter("relbill", "=", billNo)});
    }

    private static DynamicObject row(long billId, int index) {
        return BusinessDataServiceHelper.loadSingle(billId, BILL).getDynamicObjectCollection("invoiceentry").get(index);
    }

    @Test
    public void submitPoolsTheInvoicesWithTheBillsDataAndWritesThemOff() {
        bill(100, 1, inv(1001, "N1", "01", "1", false, 100, 60, 1) + "," + inv(1002, "N2", "10", "2", true, 50, 50, 1), "");
        OperationResult res = run("submit", 100);
        assertTrue(res.getMessage(), res.isSuccess());
        DynamicObject[] pools = pools("BX-100");
        assertEquals(2, pools.length);
        for (int i = 0; i < 2; i++) {
            DynamicObject row = row(100, i);
            // The test does not rely on load order; each bill row is matched to its pool record by
            // invoice number.
            DynamicObject pool = pools[0].getString("invoiceno").equals(row.getString("invoiceno")) ? pools[0] : pools[1];
            assertTrue(row.getBoolean("ispool"));
            assertEquals(pool.getPkValue(), row.get("billingpoolid"));
            assertEquals(1L, pool.get("costcompany_id"));
            assertEquals(BILL, pool.getString("relbilltype"));
            assertEquals(i == 0 ? "01" : "10", pool.getDynamicObject("invoicetype").getString("number"));
            assertEquals(31L, pool.get("billtype_id"));
            assertEquals("Shanghai", pool.getString("invoicetocity"));
            assertEquals(row.getDate("invoicedate"), pool.getDate("invoicedate"));
            // usedamount is the claimed poolreimburseamount and balanceamount is the rest: N1
            // gives 100 − 60 = 40, N2 gives 50 − 50 = 0.
            assertEquals(0, new BigDecimal(i == 0 ? 60 : 50).compareTo(pool.getBigDecimal("usedamount")));
            assertEquals(0, new BigDecimal(i == 0 ? 40 : 0).compareTo(pool.getBigDecimal("balanceamount")));
        }
        // A successful submit moves the bill from A to B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(100L, BILL).getString("billstatus"));
        // unsubmit releases what the bill used
        assertTrue(run("unsubmit", 100).isSuccess());
        // Unsubmit sets the used amount back to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(pools("BX-100")[0].getBigDecimal("usedamount")));
    }

    @Test
    public void syncRangeAndMissingConfigDecideWhatIsPooled() {
        // Cost company 2 has no pool config, so nothing is pooled, yet the submit still succeeds.
        bill(200, 2, inv(2001, "R0", "01", "1", false, 10, 10, 1), "");
        assertTrue(run("submit", 200).isSuccess());
        assertEquals(0, pools("BX-200").length);
        assertFalse(row(200, 0).getBoolean("ispool"));
        // Seeds config 41 again, now with sync range 2.
        Host.seed("{\"er_billingpoolconfig\": [{\"id\": 41, \"org\": 1, \"rangofsync\": \"2\", \"enable\": \"1\"}]}");
        bill(201, 1, inv(2011, "R1", "01", "1", false, 10, 10, 1) + "," + inv(2012, "R2", "01", "2", false, 20, 20, 1)
                + "," + inv(2013, "R3", "01", "1", true, 30, 30, 1), "");
        assertTrue(run("submit", 201).isSuccess());
        // Under range 2, R1 (cloud source, single use) is not pooled, while R2 (manual) and R3
        // (multi-reimbursable) are, giving two records.
        assertEquals(2, pools("BX-201").length);
        assertFalse(row(201, 0).getBoolean("ispool"));
        assertTrue(row(201, 1).getBoolean("ispool") && row(201, 2).getBoolean("ispool"));
    }

    @Test
    public void smallReimbursementNeedsOneCurrencyAndLessApprovedThanInvoiced() {
        // Columns are the approved amount and currency of two expense rows, then the expected
        // issmallreim; both rows link to one invoice of 100. 30 + 40 = 70 < 100 in one currency is
        // small. 60 + 40 = 100 is not less, so not small. Currencies 1 and 2 mixed are not small.
        String[][] cases = {{"30", "1", "40", "1", "true"}, {"60", "1", "40", "1", "false"}, {"30", "1", "40", "2", "false"}};
        for (int i = 0; i < cases.length; i++) {
            long id = 300 + i;
            String[] c = cases[i];
            // Cost company 2 has no pool config, so only the flag is under test here.
            bill(id, 2, inv(id * 10, "S" + i, "01", "1", false, 100, 100, 1),
                    ", \"expenseentryentity\": [{\"id\": " + (id * 10 + 1) + ", \"expeapproveamount\": " + c[0] + ", \"entrycurrency\": " + c[1]
                    + "}, {\"id\": " + (id * 10 + 2) + ", \"expeapproveamount\": " + c[2] + ", \"entrycurrency\": " + c[3] + "}],"
                    + " \"invoiceexpenserel\": [{\"invoiceid\": " + id * 10 + ", \"expenseid\": " + (id * 10 + 1) + "},"
                    + " {\"invoiceid\": " + id * 10 + ", \"expenseid\": " + (id * 10 + 2) + "}]");
            assertTrue(run("submit", id).isSuccess());
            assertEquals("case " + i, Boolean.valueOf(c[4]), BusinessDataServiceHelper.loadSingle(id, BILL).getBoolean("issmallreim"));
        }
    }

    @Test
    public void failedPoolCreationFailsTheSubmitAndRollbackClearsRowsWithoutPoolRecord() {
        // A row already marked pooled with billingpoolid 999, which no seeded pool record has.
        String stale = "{\"id\": 4001, \"invoiceno\": \"OLD\", \"ispool\": true, \"billingpoolid\": 999}";
        // Invoice type 99 is not seeded, so creating its pool record fails with the invoice-type
        // message.
        bill(400, 1, stale + "," + inv(4002, "X1", "99", "1", false, 10, 10, 1), "");
        OperationResult res = run("submit", 400);
        assertFalse(res.isSuccess());
        assertTrue(res.getMessage(), String.valueOf(res.getMessage()).contains("请填写发票类型"));
        // The failed submit leaves the bill in A, clears the stale row's pool mark and id, and
        // leaves no record for BX-400.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(400L, BILL).getString("billstatus"));
        assertFalse(row(400, 0).getBoolean("ispool"));
        assertEquals(0L, row(400, 0).getLong("billingpoolid"));
        assertEquals(0, pools("BX-400").length);
        // any other operation clears such rows too
        bill(401, 1, stale.replace("4001", "4011"), "");
        // A plain save on a bill holding such a row clears it as well.
        assertTrue(run("save", 401).isSuccess());
        assertFalse(row(401, 0).getBoolean("ispool"));
    }

    @Test
    public void controlRefusesAnInvoicePooledForAnotherBillUnlessMultiReimbursable() {
        // D1 is single use and M1 multi-reimbursable, each claiming 50 of a total of 100.
        bill(500, 1, inv(5001, "D1", "01", "1", false, 100, 50, 1) + "," + inv(5002, "M1", "01", "1", true, 100, 50, 1), "");
        assertTrue(run("submit", 500).isSuccess());
        bill(501, 1, inv(5011, "D1", "01", "1", false, 100, 50, 1), "");
        OperationResult res = run("submit", 501);
        assertFalse(res.isSuccess());
        // The refusal of D1 names BX-500, the bill that already pooled it.
        assertTrue(res.getAllErrorInfo().get(0).getMessage(), res.getAllErrorInfo().get(0).getMessage().contains("BX-500"));
        // a multi-reimbursable invoice is taken from the pool again: its record carries both bills
        Object m1 = row(500, 1).get("billingpoolid");
        // Bill 502's M1 row already points at 500's pool record, so submit adds a relation to that
        // record instead of creating a new one.
        bill(502, 1, inv(5021, "M1", "01", "1", true, 100, 50, 1).replace("{", "{\"ispool\": true, \"billingpoolid\": " + m1 + ", "), "");
        assertTrue(run("submit", 502).isSuccess());
        DynamicObject pool = BusinessDataServiceHelper.loadSingle(m1, "er_billingpool");
        assertEquals(2, pool.getDynamicObjectCollection("relationentry").size());
        // Two claims of 50 use the full 100, leaving a balance of 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(pool.getBigDecimal("balanceamount")));
    }
}
