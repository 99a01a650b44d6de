/*
 * Tests the change and revoke operations on trip request bills. Change copies the current trip
 * rows into history rows and reopens the bill; revoke puts that copy back and removes it. setUp
 * seeds four cities and audited bill 100 with two trips: city 1 to 2 by plane for 1000 with one
 * peer, and city 2 to 3 by train for 500. editTrips() alters the trips between change and revoke,
 * so a restore can be told apart from the edited state. The tests check the restored rows, the
 * amounts and route fields, which bills may be changed or revoked, rollback when audit fails, and
 * undoing two stacked changes.
 */
package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.fi.er.Fixture;

/** The change and revoke operations on er_tripreqbill. */
public class TripChangeRevokeTest {

    private static final String ENTITY = "er_tripreqbill";

    @Before
    public void setUp() {
        Fixture.reset();
        Host.seed("{\"bd_city\": [{\"id\": 1, \"number\": \"BJ\"}, {\"id\": 2, \"number\": \"SH\"},"
                + " {\"id\": 3, \"number\": \"GZ\"}, {\"id\": 4, \"number\": \"SZ\"}]}");
        seedBill(100, "E", false, 0);
    }

    private static void seedBill(long id, String status, boolean isloan, int reimbursetime) {
        // Trip row ids are id*10+1 and id*10+2, so bill 100 has rows 1001 and 1002. isloan, status
        // and reimbursetime are what the change rules test.
        Host.seed("{\"er_tripreqbill\": [{\"id\": " + id + ", \"billno\": \"TR-" + id + "\", \"billstatus\": \"" + status + "\","
                + " \"isloan\": " + isloan + ", \"reimbursetime\": " + reimbursetime + ", \"amount\": 1500, \"tripentry\": ["
                + " {\"id\": " + (id * 10 + 1) + ", \"seq\": 1, \"startdate\": \"2026-03-01\", \"enddate\": \"2026-03-03\", \"from\": 1, \"to\": 2,"
                + "  \"vehicle\": \"plane\", \"tripamount\": 1000, \"tripaccappamount\": 1000, \"peers\": [2]},"
                + " {\"id\": " + (id * 10 + 2) + ", \"seq\": 2, \"startdate\": \"2026-03-03\", \"enddate\": \"2026-03-05\", \"from\": 2, \"to\": 3,"
                + "  \"vehicle\": \"train\", \"tripamount\": 500, \"tripaccappamount\": 500, \"peers\": []}]}]}");
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, ENTITY, ids, OperateOption.create());
    }

    private static DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(100L, ENTITY);
    }

    /** Edits the trips between change and revoke: first row changed, second deleted, a row added. */
    private static void editTrips() {
        DynamicObject bill = bill();
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        DynamicObject first = trips.get(0);
        // The first trip now goes to city 4 for 2000 and has no peers.
        first.set("to", 4L);
        first.set("tripamount", new BigDecimal("2000"));
        first.getDynamicObjectCollection("peers").clear();
        // Removing the second trip means revoke has to recreate it.
        trips.remove(1);
        DynamicObject added = trips.addNew();
        added.set("seq", 2);
        added.set("from", 4L);
        added.set("to", 1L);
        added.set("tripamount", new BigDecimal("300"));
        added.set("tripaccappamount", new BigDecimal("300"));
        // 2300 = 2000 + 300 across the edited trips.
        bill.set("amount", new BigDecimal("2300"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static String amt(DynamicObject o, String field) {
        // stripTrailingZeros alone turns 1000.00 into 1E+3; toPlainString gives "1000".
        return o.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static String day(DynamicObject o, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(o.getDate(field));
    }

    @Test
    public void changeThenRevokeRestoresTheTrips() {
        OperationResult changed = run("change", 100L);
        assertTrue(changed.toString(), changed.isSuccess());
        DynamicObject bill = bill();
        // Change reopens the audited bill to A and marks it as changed.
        assertEquals("A", bill.getString("billstatus"));
        assertTrue(bill.getBoolean("ischange"));
        DynamicObjectCollection history = bill.getDynamicObjectCollection("tripchangehistoryentry");
        // One history row per trip row, linked by srcentryid and holding copies of destination,
        // peers and amount.
        assertEquals(2, history.size());
        assertEquals(1001L, history.get(0).getLong("srcentryid"));
        assertEquals(2L, history.get(0).getLong("histo.id"));
        assertEquals(2L, history.get(0).getDynamicObjectCollection("hispeers").get(0).getLong("fbasedataid_id"));
        assertEquals("500", amt(history.get(1), "histripamount"));
        // srcentrydata_tag holds the source row's data as text, which includes its vehicle.
        assertTrue(history.get(0).getString("srcentrydata_tag").contains("plane"));

        editTrips();
        OperationResult revoked = run("revoke", 100L);
        assertTrue(revoked.toString(), revoked.isSuccess());
        bill = bill();
        assertEquals("E", bill.getString("billstatus"));
        assertFalse(bill.getBoolean("ischange"));
        assertEquals(0, bill.getDynamicObjectCollection("tripchangehistoryentry").size());
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        assertEquals(2, trips.size());
        DynamicObject first = trips.get(0);
        // Row 1001 keeps its pk and gets back its old destination, amount and peer.
        assertEquals(1001L, first.getLong("id"));
        assertEquals(2L, first.getLong("to.id"));
        assertEquals("1000", amt(first, "tripamount"));
        assertEquals(2L, first.getDynamicObjectCollection("peers").get(0).getLong("fbasedataid_id"));
        // the row the change deleted is back (with a new pk), the added row is gone
        DynamicObject second = trips.get(1);
        assertEquals(3L, second.getLong("to.id"));
        assertEquals("train", second.getString("vehicle"));
        // The bill amount is back at 1500, and encashamount equals it.
        assertEquals("1500", amt(bill, "amount"));
        assertEquals("1500", amt(bill, "encashamount"));
        // The route fields are rebuilt from the restored rows: first start and first end, last
        // end, first vehicle, first origin, first stop and final destination.
        assertEquals("2026-03-01", day(bill, "rstartdate"));
        assertEquals("2026-03-03", day(bill, "rfirstenddate"));
        assertEquals("2026-03-05", day(bill, "renddate"));
        assertEquals("plane", bill.getString("rvehicle"));
        assertEquals(1L, bill.getLong("rfrom.id"));
        assertEquals(2L, bill.getLong("rfirstto.id"));
        assertEquals(3L, bill.getLong("rto.id"));
    }

    @Test
    public void changeIsRefusedForLoanUnauditedAndReimbursedBills() {
        seedBill(101, "E", true, 0);
        seedBill(102, "B", false, 0);
        seedBill(103, "E", false, 1);
        // All four bills run in one call. Only 100 passes; each refusal is read per pk.
        OperationResult res = run("change", 100L, 101L, 102L, 103L);
        assertEquals(Arrays.asList((Object) 100L), res.getSuccessPkIds());
        assertTrue(Fixture.messages(res, 101L), Fixture.messages(res, 101L).contains("出差借款单不能变更"));
        assertTrue(Fixture.messages(res, 102L), Fixture.messages(res, 102L).contains("只有审核通过的出差申请单才能变更"));
        assertTrue(Fixture.messages(res, 103L), Fixture.messages(res, 103L).contains("出差申请单已经报销，不能变更"));
        // A refused bill keeps the status it had.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(102L, ENTITY).getString("billstatus"));
    }

    @Test
    public void revokeRestoresEachBillAndIsRefusedOutsideAAndDOrWhenTheAuditFails() {
        // Bill 100 is still in E with no change made, and revoke refuses it.
        OperationResult res = run("revoke", 100L);
        assertTrue(Fixture.messages(res, 100L), Fixture.messages(res, 100L).contains("才允许撤销变更"));
        seedBill(104, "E", false, 0);
        run("change", 100L, 104L);
        // Two changed bills revoked in one call each get their own copy back.
        assertEquals(Arrays.asList((Object) 100L, 104L), run("revoke", 100L, 104L).getSuccessPkIds());
        for (long id : new long[]{100L, 104L}) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            assertEquals("E", bill.getString("billstatus"));
            assertEquals(0, bill.getDynamicObjectCollection("tripchangehistoryentry").size());
            assertEquals(3L, bill.getLong("rto.id"));
        }

        run("change", 100L);
        // a deployment's audit rule refuses the bill: the revoke rolls back
        Host.bind(ENTITY, "audit", TripEntryInfoChangeOP.class.getName());
        res = run("revoke", 100L);
        assertFalse(res.isSuccess());
        assertTrue(res.toString(), res.toString().contains("行程撤销失败"));
        assertEquals("A", bill().getString("billstatus"));
        assertEquals(2, bill().getDynamicObjectCollection("tripchangehistoryentry").size());
    }

    @Test
    public void twoChangesAreRevokedOneAtATime() throws Exception {
        run("change", 100L);
        editTrips();
        run("audit", 100L);
        Thread.sleep(5);
        run("change", 100L);
        DynamicObject bill = bill();
        bill.getDynamicObjectCollection("tripentry").get(0).set("tripamount", new BigDecimal("2500"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Two changes of two rows each leave four history rows.
        assertEquals(4, bill().getDynamicObjectCollection("tripchangehistoryentry").size());

        // The first revoke undoes only the latest change. The bill returns to the edited state:
        // amount 2300, first stop city 4, still marked changed.
        assertTrue(run("revoke", 100L).isSuccess());
        bill = bill();
        assertTrue(bill.getBoolean("ischange"));
        assertEquals(2, bill.getDynamicObjectCollection("tripchangehistoryentry").size());
        assertEquals("2300", amt(bill, "amount"));
        assertEquals(4L, bill.getLong("rfirstto.id"));

        // the bill is sent back (rejected in audit), so the first change can be revoked too
        bill.set("billstatus", "D");
        // Status D is written with a plain save, since revoke accepts only A or D.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertTrue(run("revoke", 100L).isSuccess());
        bill = bill();
        assertFalse(bill.getBoolean("ischange"));
        assertEquals(0, bill.getDynamicObjectCollection("tripchangehistoryentry").size());
        assertEquals("1500", amt(bill, "amount"));
        // The second revoke returns to the seeded trips: amount 1500 and final destination city 3.
        assertEquals(3L, bill.getLong("rto.id"));
    }
}
