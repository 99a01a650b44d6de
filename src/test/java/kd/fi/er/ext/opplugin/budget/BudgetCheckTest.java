/*
 * Runs the four budget submit plug-ins through the stub host. Each test resets the base data and
 * integration settings and seeds its bills. It then loads a stub EAS facade, service flow or XK
 * data-copy service with balances or schemes, binds the chosen plug-in to submit and runs it. The
 * assertions read the successful pks, the joined messages, fields written back to the bills and
 * the calls each stub recorded. They therefore fix both the order in which bills are checked and
 * the text of each failure.
 */
package kd.fi.er.ext.opplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.outside.EasFacade;
import kd.bos.stub.outside.IscDataCopy;
import kd.bos.stub.outside.IscServiceFlow;
import kd.fi.er.Fixture;

import org.junit.Test;

/** The EAS budget checks and the XK budget occupation on submit. */
public class BudgetCheckTest {

    private static final String PUB = "er_publicreimbursebill";
    private static final String TRIP = "er_tripreimbursebill";
    private static final String TRQ = "er_tripreqbill";
    /** XK keys are read once per JVM (the validator's static initialiser): every test seeds the same. */
    private static final String XK_KEYS = row("er_dailyreimbursebill_payeer_xk_buget", "XK_DR")
            + row("er_publicreimbursebill_supplier_xk_buget", "XK_PUB_SUP") + row("er_publicreimbursebill_payeer_xk_buget", "XK_PUB_PAY")
            + row("er_publicreimbursebill_customer_xk_buget", "XK_PUB_CUS")
            + row("er_tripreimbursebill_cash_xk_buget", "XK_TR_CASH") + row("er_tripreimbursebill_monthly_xk_buget", "XK_TR_MON");

    /**
     * Builds one {key, value} row of the er_isc_setting entry, ending in a comma so that rows can
     * be concatenated.
     */
    private static String row(String key, String value) {
        return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"},";
    }

    /**
     * flowNumber becomes eas_check_bg_flownum: an empty one keeps the EAS check on the direct
     * path, while FLOW1 routes it through the flow stub. eas_bg_isc_C2 maps C2 to EASSHARE, which
     * eas_share_bg_isc lists.
     */
    private static void reset(String flowNumber) {
        Fixture.reset();
        Host.seed("{\"bos_org\":[{\"id\":3,\"number\":\"C3\",\"name\":\"C3\",\"enable\":\"1\"}],"
                + "\"er_isc_setting\":[{\"id\":1,\"number\":\"setting\",\"entryentity\":[" + XK_KEYS
                + row("eas_check_bg_flownum", flowNumber) + row("eas_bg_isc", "EASBG") + row("eas_bg_isc_C2", "EASSHARE")
                + row("eas_share_bg_isc", "EASSHARE, OTHER") + "]}]}");
    }

    /**
     * A bill in status A whose billno is B-<id>. extra is raw JSON appended after approveamount,
     * so it must start with a comma.
     */
    private static String bill(long id, long company, String amount, String extra) {
        return "{\"id\":" + id + ",\"billno\":\"B-" + id + "\",\"billstatus\":\"A\",\"costcompany\":" + company
                + ",\"approveamount\":" + amount + extra + "}";
    }

    private static void seed(String entity, String... bills) {
        Host.seed("{\"" + entity + "\":[" + String.join(",", bills) + "]}");
    }

    /**
     * The plug-in class is bound to the entity's submit before each run, so one entity can switch
     * plug-ins between calls.
     */
    private static OperationResult submit(String entity, String op, Long... ids) {
        Host.bind(entity, "submit", "kd.fi.er.ext.opplugin.budget." + op);
        return OperationServiceHelper.executeOperate("submit", entity, ids, OperateOption.create());
    }

    /**
     * The stub reads budgets by company number and optional occupied amounts by billno. Its state
     * records the checks it received.
     */
    private static EasFacade eas(String budgets) {
        EasFacade eas = new EasFacade();
        eas.load(JSONObject.parseObject(budgets));
        return eas;
    }

    private static IscServiceFlow flow() {
        IscServiceFlow flow = new IscServiceFlow();
        flow.load(JSONObject.parseObject("{\"flows\":{\"FLOW1\":{\"enable\":true}}}"));
        return flow;
    }

    private static IscDataCopy xk(String schemes) {
        IscDataCopy xk = new IscDataCopy();
        xk.load(JSONObject.parseObject("{\"schemes\":{" + schemes + "}}"));
        return xk;
    }

    /**
     * A scheme names the entity, the bill field whose amount it copies, and the XK balance that
     * field may occupy.
     */
    private static String scheme(String number, String entity, String amountField, int balance) {
        return "\"" + number + "\":{\"entity\":\"" + entity + "\",\"amount\":\"" + amountField + "\",\"balance\":" + balance + "},";
    }

    /**
     * The messages of all bills, joined by newlines in the order the result holds them.
     */
    private static String messages(OperationResult result) {
        return String.join("\n", result.getAllMessages());
    }

    private static Object field(String entity, long id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).get(field);
    }

    @Test
    public void easCheckOnSubmitSkipsSharedBudgetAndChecksEachBill() {
        reset("");
        seed(PUB, bill(1, 2, "5000", ""), bill(2, 1, "600", ""), bill(3, 1, "500", ""), bill(4, 3, "1", ""));
        EasFacade eas = eas("{\"budgets\":{\"C1\":{\"balance\":1000}}}");
        OperationResult result = submit(PUB, "BillCheckBudgetEASOp", 1L, 2L, 3L, 4L);
        // C2's ISC number is a shared budget: not checked; C3 has no EAS budget: generic message
        assertEquals(Arrays.asList(1L, 2L), result.getSuccessPkIds());
        // One balance is shared in pk order. B-2 takes 600 of 1000 and leaves 400, so the 500 of
        // B-3 exceeds it.
        assertEquals("预算不足,请联系管理员!详细信息为:C1 预算余额 400，单据 B-3 金额 500，超出预算。\n预算不足，请联系管理员。", messages(result));
        // Only the two C1 bills reach the EAS stub.
        assertEquals(2, ((JSONObject) eas.state()).getJSONArray("checks").size());
    }

    @Test
    public void easCheckWithReturnWritesIsOverBudget() {
        reset("");
        seed(TRIP, bill(1, 1, "300", ",\"isoverbudget\":true"), bill(2, 1, "2000", ""));
        eas("{\"budgets\":{\"C1\":{\"balance\":1000}}}");
        // The ids are passed as 2, 1. The 2000 of B-2 fails against the 1000 balance without
        // occupying any of it, so the message still shows 1000 and the 300 of B-1 passes.
        OperationResult result = submit(TRIP, "BillCheckBudgetEASWithReturnOp", 2L, 1L);
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
        assertTrue(messages(result), messages(result).contains("详细信息为:C1 预算余额 1000，单据 B-2 金额 2000"));
        // The with-return check writes isoverbudget back, so B-1's seeded true becomes false.
        assertEquals(false, field(TRIP, 1, "isoverbudget"));
    }

    @Test
    public void easCheckAfterBudgetReturnReturnsTheBillsOccupationFirst() {
        reset("");
        seed(TRIP, bill(1, 1, "900", ",\"isoverbudget\":true"), bill(2, 1, "600", ""));
        // B-1's 900 passes only because its occupation of 800 is returned first, and 300 + 800
        // covers 900. B-2 has no occupation, so its 600 exceeds the plain 300.
        eas("{\"budgets\":{\"C1\":{\"balance\":300}},\"occupied\":{\"B-1\":800}}");
        OperationResult result = submit(TRIP, "BillCheckBudgetEASAfterBgReturnOp", 2L, 1L);
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
        assertEquals(false, field(TRIP, 1, "isoverbudget"));
        assertTrue(messages(result), messages(result).contains("C1 预算余额 300，单据 B-2 金额 600"));
    }

    @Test
    public void easFlowPathAndUnknownFlow() {
        reset("FLOW1");
        seed(PUB, bill(1, 1, "200", ""), bill(2, 1, "900", ""));
        eas("{\"budgets\":{\"C1\":{\"balance\":1000}}}");
        IscServiceFlow flow = flow();
        OperationResult result = submit(PUB, "BillCheckBudgetEASWithReturnOp", 1L, 2L);
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
        // B-1's 200 leaves 800 of 1000, so B-2's 900 fails. With FLOW1 enabled both checks go
        // through the flow stub, which records two runs.
        assertTrue(messages(result), messages(result).contains("详细信息为:C1 预算余额 800，单据 B-2 金额 900"));
        assertEquals(2, ((JSONObject) flow.state()).getJSONArray("runs").size());
        // an unknown flow is refused by the integration platform
        reset("FLOW2");
        seed(PUB, bill(1, 1, "200", ""));
        flow();
        // FLOW2 is not among the stub's flows, and the refusal reaches the bill as the plug-in's
        // generic EAS failure message.
        assertEquals("星瀚费用单据进行EAS费用预算检查失败，请联系管理员。", messages(submit(PUB, "BillCheckBudgetEASOp", 1L)));
    }

    @Test
    public void xkSyncOnSubmitAndMissingScheme() {
        reset("");
        seed("er_dailyreimbursebill", bill(1, 1, "300", ""));
        Host.seed("{\"er_invoicecloudprovider\":[{\"id\":1,\"number\":\"IC1\",\"enable\":true}]}");
        IscDataCopy xk = xk(scheme("XK_DR", "er_dailyreimbursebill", "approveamount", 1000));
        OperationResult result = submit("er_dailyreimbursebill", "BillCheckBudgetXKOp", 1L);
        assertEquals(result.toString(), Arrays.asList(1L), result.getSuccessPkIds());
        // The copy uses the scheme that the er_dailyreimbursebill payee key names in XK_KEYS.
        assertEquals("XK_DR", ((JSONObject) xk.state()).getJSONArray("copies").getJSONObject(0).getString("scheme"));
        // no trip request scheme is configured: only a trip request with isloan is synced
        seed(TRQ, bill(4, 1, "10", ",\"isloan\":false"), bill(5, 1, "10", ",\"isloan\":true"));
        result = submit(TRQ, "BillCheckBudgetXKOp", 4L, 5L);
        // B-4 has isloan false and passes with no sync. B-5 fails with the missing-scheme message,
        // because XK_KEYS holds no key for er_tripreqbill.
        assertEquals(Arrays.asList(4L), result.getSuccessPkIds());
        assertEquals("星空集成，er_tripreqbill获取星空启动方案为空。", messages(result));
    }

    @Test
    public void xkRules() {
        reset("");
        // The monthly trip scheme gets a balance of 300, so a monthly amount of 500 fails later in
        // this test.
        IscDataCopy xk = xk(scheme("XK_PUB_SUP", PUB, "approveamount", 1000) + scheme("XK_PUB_CUS", PUB, "approveamount", 1000)
                + scheme("XK_TR_CASH", TRIP, "encashamount", 1000) + scheme("XK_TR_MON", TRIP, "monthsettleamount", 300));
        // payer type -> key: supplier, payee, customer; the payee's scheme is configured but unknown to ISC
        String payer = ",\"accountentry\":[{\"payertype\":\"%s\"}]";
        seed(PUB, bill(1, 1, "10", String.format(payer, "bd_supplier")), bill(2, 1, "10", String.format(payer, "er_payeer")),
                bill(3, 1, "10", String.format(payer, "bd_customer")));
        // B-1 (supplier) and B-3 (customer) find their schemes, while B-2 (payee) maps to
        // XK_PUB_PAY and fails.
        OperationResult result = submit(PUB, "BillCheckBudgetXKOp", 1L, 2L, 3L);
        assertEquals(Arrays.asList(1L, 3L), result.getSuccessPkIds());
        assertEquals("提交占用星空预算失败，原因：启动方案 XK_PUB_PAY 不存在。", messages(result));
        // trip reimbursement: zero amounts skip their sync; monthly over XK balance fails (state F)
        seed(TRIP, bill(6, 1, "100", ",\"encashamount\":100,\"monthsettleamount\":0"),
                bill(7, 1, "500", ",\"encashamount\":0,\"monthsettleamount\":500"));
        // B-6 syncs only its cash 100, since its monthly 0 is skipped. B-7 skips cash, and its
        // monthly 500 exceeds the 300 balance.
        result = submit(TRIP, "BillCheckBudgetXKOp", 6L, 7L);
        assertEquals(Arrays.asList(6L), result.getSuccessPkIds());
        List<String> all = result.getAllMessages();
        // B-7 produces two messages: the XK execution failure with state F, then a summary of
        // which sync succeeded.
        assertEquals(2, all.size());
        // The trigger and execution numbers vary from run to run, so they are matched with \d+.
        assertTrue(all.get(0), all.get(0).matches("提交占用星空预算失败， 触发启动方案：TRG-XK_TR_MON-\\d+，执行结果编码：EXE-\\d+，执行结果状态：F，.*"));
        assertEquals("差旅报销单同步星空占用预算失败。付现同步成功：true，月结同步成功：false。", all.get(1));
        List<String> copied = ((JSONObject) xk.state()).getJSONArray("copies").toJavaList(JSONObject.class).stream()
                .map(c -> c.getString("scheme")).collect(java.util.stream.Collectors.toList());
        // The copies are in call order: both public schemes, then B-6's cash sync and B-7's
        // monthly attempt. B-2's payee scheme never appears among them.
        assertEquals(Arrays.asList("XK_PUB_SUP", "XK_PUB_CUS", "XK_TR_CASH", "XK_TR_MON"), copied);
    }
}
