/*
 * Runs submit and approveandsubmit on er_repaymentbill and checks which bills pass the payer bank
 * and linked receipt checks. setUp seeds two banks, B1 enabled and B2 disabled, and five receipts,
 * REC-1 to REC-5. Each test seeds bills through bill, then reads the successful pks and the
 * messages per pk from the result. A bill that passes submit is expected to move from billstatus A
 * to B.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.fi.er.Fixture;

/** Payer bank and linked-receipt checks on submit / approveandsubmit of er_repaymentbill. */
public class ErReapymentSubmitOpTest {

    @Before
    public void setUp() {
        Fixture.reset();
        // REC-3 is the only receipt not in status D. Only REC-1 (fee 2) and REC-5 (fee 1) carry a
        // fee, which matters once isIncludeFee is set.
        Host.seed("{\"bd_finorginfo\": [{\"id\": 1, \"number\": \"B1\", \"name\": \"Bank 1\", \"enable\": \"1\"},"
                + " {\"id\": 2, \"number\": \"B2\", \"name\": \"Bank 2\", \"enable\": \"0\"}],"
                + "\"cas_recbill\": [{\"id\": 1, \"billno\": \"REC-1\", \"billstatus\": \"D\", \"localamt\": 100, \"fee\": 2},"
                + " {\"id\": 2, \"billno\": \"REC-2\", \"billstatus\": \"D\", \"localamt\": 50},"
                + " {\"id\": 3, \"billno\": \"REC-3\", \"billstatus\": \"C\", \"localamt\": 80},"
                + " {\"id\": 4, \"billno\": \"REC-4\", \"billstatus\": \"D\", \"localamt\": 60},"
                + " {\"id\": 5, \"billno\": \"REC-5\", \"billstatus\": \"D\", \"localamt\": 40, \"fee\": 1}]}");
    }

    /** A repayment bill of company 1; each receipt is given as its id (the row copies its number). */
    private static void bill(long id, long bank, String amount, long... receipts) {
        StringBuilder rows = new StringBuilder();
        // Every receipt row repeats the bill's full amount as actrecamt and links the receipt by
        // id and by number REC-<id>. For example, bill(206, 1, "90", 9) gives one row for REC-9 of
        // 90, a receipt that is not seeded. With no receipts, recentry is empty.
        for (long rec : receipts) {
            rows.append(rows.length() == 0 ? "" : ",").append("{\"recbillid\": ").append(rec)
                    .append(", \"recbillno\": \"REC-").append(rec).append("\", \"actrecamt\": ").append(amount).append("}");
        }
        Host.seed("{\"er_repaymentbill\": [{\"id\": " + id + ", \"billno\": \"RP-" + id + "\", \"billstatus\": \"A\", \"company\": 1,"
                + " \"payerbank\": " + bank + ", \"approveamount\": " + amount + ", \"recentry\": [" + rows + "]}]}");
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "er_repaymentbill", ids, OperateOption.create());
    }

    @Test
    public void submitRefusesADisabledPayerBank() {
        bill(200, 1, "100", 1);
        bill(201, 2, "50", 2);
        // The refused bill is given first, yet 200 still succeeds, so one refusal does not stop
        // the rest.
        OperationResult res = run("submit", 201L, 200L);
        assertEquals(Arrays.asList((Object) 200L), res.getSuccessPkIds());
        assertTrue(Fixture.messages(res, 201L), Fixture.messages(res, 201L).contains("付款银行已禁用"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(200L, "er_repaymentbill").getString("billstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(201L, "er_repaymentbill").getString("billstatus"));
    }

    @Test
    public void approveAndSubmitNeedsReceiptsWhenTheCompanyAsks() {
        // Before the company parameter is set, a bill with no receipts passes approveandsubmit.
        bill(202, 1, "100");
        assertEquals(Arrays.asList((Object) 202L), run("approveandsubmit", 202L).getSuccessPkIds());
        // Sets repayrelatereceive for org 1, the company of every bill built here.
        Host.seed("{\"er_parameter\": [{\"id\": 1, \"org\": 1, \"key\": \"repayrelatereceive\", \"value\": \"true\"}]}");
        bill(203, 1, "100");
        // Plain submit of a bill with no receipts still passes with the parameter on; only
        // approveandsubmit is expected to demand receipts.
        assertTrue(run("submit", 203L).getSuccessPkIds().contains(203L));
        bill(204, 1, "100");
        bill(206, 1, "90", 9);      // checked too, after the refused one
        OperationResult res = run("approveandsubmit", 204L, 206L);
        assertTrue(res.getSuccessPkIds().isEmpty());
        assertTrue(Fixture.messages(res, 204L), Fixture.messages(res, 204L).contains("还款单未关联收款单"));
        assertTrue(Fixture.messages(res, 206L), Fixture.messages(res, 206L).contains("关联收款单（REC-9）不存在"));
    }

    @Test
    public void eachBillOfABatchIsCheckedForItsReceipts() {
        // RP-200 is seeded but never submitted, yet its link to REC-1 already counts against
        // RP-205.
        bill(200, 1, "100", 1);
        bill(205, 1, "100", 1);     // REC-1 is linked by RP-200 too
        bill(206, 1, "90", 9);      // no such receipt
        bill(207, 1, "80", 3);      // not received
        bill(208, 1, "60.2", 4);    // receipts 60: off by 0.2
        bill(209, 1, "40.05", 5);   // off by 0.05: passes
        // Without isIncludeFee, REC-5 counts as 40 rather than 41, which is why 40.05 is close
        // enough. Each of the other four bills fails with its own message.
        OperationResult res = run("submit", 205L, 206L, 207L, 208L, 209L);
        assertEquals(Arrays.asList((Object) 209L), res.getSuccessPkIds());
        assertTrue(Fixture.messages(res, 205L), Fixture.messages(res, 205L).contains("关联收款单（REC-1）已被还款单（RP-200）关联"));
        assertTrue(Fixture.messages(res, 206L), Fixture.messages(res, 206L).contains("关联收款单（REC-9）不存在"));
        assertTrue(Fixture.messages(res, 207L), Fixture.messages(res, 207L).contains("关联收款单（REC-3）不是已收款状态"));
        assertTrue(Fixture.messages(res, 208L), Fixture.messages(res, 208L).contains("还款总金额（本位币）不等于收款总金额（本位币）"));
    }

    @Test
    public void feesCountOnlyWhenTheSettingSaysSo() {
        bill(210, 1, "102", 1);     // REC-1: 100 + fee 2
        // Without isIncludeFee, REC-1 counts as 100, so 102 is refused and the bill stays in A,
        // which lets it be submitted again below.
        assertTrue(run("submit", 210L).getSuccessPkIds().isEmpty());
        Host.seed("{\"er_stdconfig\": [{\"id\": 1, \"key\": \"isIncludeFee\", \"value\": \"true\"}]}");
        // With the setting on, REC-1 counts as 100 + 2 = 102, and the same bill now passes.
        assertEquals(Arrays.asList((Object) 210L), run("submit", 210L).getSuccessPkIds());
        bill(211, 1, "50", 2);      // no fee on REC-2: still equal
        assertEquals(Arrays.asList((Object) 211L), run("submit", 211L).getSuccessPkIds());
    }
}
