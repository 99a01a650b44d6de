/*
 * Exercises the expense bill's voucher operation on three audited bills. Bill 300 has no voucher
 * yet. Bill 301 already has one under an ordinary share rule. Bill 302 already has one under a
 * monthly share rule. Vouchers are counted in gl_voucher by source bill. The second test shows
 * that the er_stdconfig key BuildVouchersOp_disabled turns off the operation's own repeat check.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.fi.er.Fixture;

/** The voucher operation of an expense bill. */
public class BuildVouchersOpTest {

    private static final String ENTITY = "er_dailyreimbursebill";

    @Before
    public void setUp() {
        Fixture.reset();
        Host.seed("{\"er_dailyreimbursebill\": ["
                + "{\"id\": 300, \"billno\": \"DR-300\", \"billstatus\": \"E\", \"company\": 1, \"hasvoucher\": false, \"sharerule\": \"\"},"
                + "{\"id\": 301, \"billno\": \"DR-301\", \"billstatus\": \"E\", \"company\": 1, \"hasvoucher\": true, \"sharerule\": \"avgrule\"},"
                + "{\"id\": 302, \"billno\": \"DR-302\", \"billstatus\": \"E\", \"company\": 1, \"hasvoucher\": true, \"sharerule\": \"monthrule\"}]}");
    }

    private static OperationResult voucher(Object... ids) {
        return OperationServiceHelper.executeOperate("voucher", ENTITY, ids, OperateOption.create());
    }

    /**
     * Counts gl_voucher rows whose sourcebill is the given bill id.
     */
    private static int vouchers(long billId) {
        return BusinessDataServiceHelper.load("gl_voucher", "id",
                new QFilter[]{new QFilter("sourcebill", "=", billId)}).length;
    }

    private static boolean hasVoucher(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, ENTITY).getBoolean("hasvoucher");
    }

    @Test
    public void vouchersAreBuiltOnceExceptForMonthlySharing() {
        OperationResult res = voucher(300L, 301L, 302L);
        // Only 301 fails: it already has a voucher under a non-monthly rule. Bills 300 and 302
        // succeed and are listed in input order.
        assertEquals(Arrays.asList((Object) 300L, 302L), res.getSuccessPkIds());
        assertEquals(1, res.getAllErrorInfo().size());
        assertEquals(301L, res.getAllErrorInfo().get(0).getPkValue());
        assertTrue(res.getAllErrorInfo().get(0).getMessage().contains("不允许重复生成凭证"));
        assertTrue(hasVoucher(300L));
        assertEquals(1, vouchers(300L));
        assertEquals(0, vouchers(301L));
        // the monthly-shared bill gets another voucher: the engine is told to ignore its rule
        assertEquals(1, vouchers(302L));
        // Running 302 again succeeds and adds a second voucher, where 301 was refused.
        assertEquals(Arrays.asList((Object) 302L), voucher(302L).getSuccessPkIds());
        assertEquals(2, vouchers(302L));
    }

    @Test
    public void theDisabledSettingLeavesTheRepeatToTheEngine() {
        Host.seed("{\"er_stdconfig\": [{\"id\": 1, \"key\": \"BuildVouchersOp_disabled\", \"value\": \"true\"}]}");
        // no check of the op, and the engine is not told to ignore its rule: the engine refuses
        OperationResult res = voucher(301L);
        assertFalse(res.isSuccess());
        // With the check disabled, the refusal text comes from the voucher engine rather than from
        // the operation, and no voucher is made.
        assertTrue(res.toString(), res.getMessage().contains("凭证模板不允许重复生成"));
        assertEquals(0, vouchers(301L));
    }
}
