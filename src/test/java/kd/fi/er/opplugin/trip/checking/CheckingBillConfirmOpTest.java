/*
 * Drives the confirm operation of er_checkingbill against three simulated suppliers and checks
 * what each side ends up holding. Each test loads a supplier's state into its OutsideSystem and
 * seeds checking bills plus any detail or settlement rows through Host.seed. It then runs confirm
 * and reads back the bills' billstatusname, the supplier's own state, the error messages and the
 * er_trip_log rows. Confirmed bills are expected to move from status 1 to 3, and refused ones to
 * stay at 1. setUp resets the fixture before every test.
 */
package kd.fi.er.opplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.OutsideSystem;
import kd.bos.stub.outside.CtripApi;
import kd.bos.stub.outside.DiDiApi;
import kd.bos.stub.outside.TravelNoOneApi;
import kd.fi.er.Fixture;

/**
 * Confirming monthly checking bills with TravelNo1, DiDi and Ctrip.
 */
public class CheckingBillConfirmOpTest {

    /**
     * Live state of the Ctrip system, set by confirmWithCtrip and by the test without a settlement
     * record. The batch tests read it after confirm to see whether Ctrip's batch or its sub-batch
     * got confirmStatus 1.
     */
    private JSONObject ctrip;

    /** TravelNo1 holding the bills given. */
    private static final String TRAVEL_NO_ONE = "{host: 'travelno1.test', appKey: 'tk', appSecret: 'ts', corpNo: 'CORP1', bills: [%s]}";

    /**
     * The %s is the batch's consumeMoney. The single sub-batch SUB01 holds 500, and both levels
     * start at confirmStatus 0, so a test can tell which level the operation confirmed.
     */
    private static final String CTRIP = "{host: 'ctrip.test', appKey: 'ck', appSecurity: 'cs', batches: [{accountId: '1001', batchNo: 'C_1001_2401',"
            + " consumeMoney: %s, confirmStatus: 0, subBatches: [{subBatchNo: 'SUB01', adjedReceiveMoney: 500, confirmStatus: 0}]}]}";

    @Before
    public void setUp() {
        Fixture.reset();
        // Supplier settings keyed by the server codes the checking bills carry (CHAILVYIHAO, DIDI,
        // XIECHENG). Their keys, secrets and company ids agree with the credentials the tests load
        // into the matching OutsideSystem, e.g. DiDi's orationid 77 and reservedfield1 sk against
        // companyId 77 and signKey sk.
        Host.seed("{er_biz_info: [{number: 'CHAILVYIHAO', name: 'TravelNo1', url: 'https://travelno1.test', appkey: 'tk', appsecret: 'ts', orationid: 'CORP1'},"
                + " {number: 'DIDI', name: 'DiDi', url: 'https://didi.test/', appkey: 'dk', appsecret: 'ds', orationid: '77', reservedfield1: 'sk'},"
                + " {number: 'XIECHENG', name: 'Ctrip', url: 'https://ctrip.test', appkey: 'ck', appsecret: 'cs'}]}");
    }

    @Test
    public void travelNoOneConfirmsTheBillsOfOneNumberInOneBatch() {
        JSONObject supplier = load(new TravelNoOneApi(), String.format(TRAVEL_NO_ONE, "{billNo: 'TN2401', consumeMoney: 300, consumeNum: 3, state: 'unconfirmed'}"));
        // Turns on ttrip_orderbill_confirm and seeds three detail rows: two under TN2401-1 and one
        // under TN2401-2, so 2 + 1 = 3 across the two bills.
        Host.seed("{er_tripsyncconfig: [{key: 'ttrip_orderbill_confirm', value: 'true'}],"
                + " er_checkingdetail: [{batchno: 'TN2401-1'}, {batchno: 'TN2401-1'}, {batchno: 'TN2401-2'}]}");
        // Both checking numbers carry the supplier number TN2401 before the dash, and the test
        // expects them to be confirmed together as that one supplier bill.
        bills("CHAILVYIHAO", "er_checkingdetail", "TN2401-1", "100", "TN2401-2", "200");

        OperationResult result = confirm(1L, 2L);

        assertTrue(result.toString(), result.isSuccess());
        assertEquals("3", status(1L));
        assertEquals("3", status(2L));
        // amount 300 and count 3 are the sums over both bills: one request entry for TN2401
        assertEquals("confirmed", supplier.getJSONArray("bills").getJSONObject(0).getString("state"));
        // Exactly one log row with status A, so the two checking bills went out as one request.
        assertEquals("[TravelNo1 A TN2401]", logs());
    }

    @Test
    public void travelNoOneBillMissingFromTheAnswerFails() {
        // The supplier's bill is locked, and TN9999 does not exist at TravelNo1 at all.
        load(new TravelNoOneApi(), String.format(TRAVEL_NO_ONE, "{billNo: 'TN2401', consumeMoney: 300, consumeNum: 3, state: 'locked'}"));
        bills("CHAILVYIHAO", "er_checkingdetail", "TN2401-1", "100", "TN9999-1", "50");

        OperationResult result = confirm(1L, 2L);

        assertFalse(result.isSuccess());
        assertEquals("3", status(1L)); // locked counts as confirmed before
        // Only bill 2 (TN9999-1) stays unconfirmed and is reported, with the generic failure
        // message.
        assertEquals("1", status(2L));
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(2L, ((Number) result.getAllErrorInfo().get(0).getPkValue()).longValue());
        assertEquals("账单确认失败。", result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    public void aNumberThatBeginsAnotherSelectedNumberKeepsBothBills() {
        // TN24 is a prefix of TN241. The test expects each checking bill to stay with its own
        // supplier bill rather than being matched by prefix.
        JSONObject supplier = load(new TravelNoOneApi(), String.format(TRAVEL_NO_ONE, "{billNo: 'TN24', consumeMoney: 100, consumeNum: 1, state: 'unconfirmed'},"
                + " {billNo: 'TN241', consumeMoney: 200, consumeNum: 1, state: 'unconfirmed'}"));
        Host.seed("{er_checkingdetail: [{batchno: 'TN24-1'}, {batchno: 'TN241-1'}]}");
        bills("CHAILVYIHAO", "er_checkingdetail", "TN24-1", "100", "TN241-1", "200");

        OperationResult result = confirm(1L, 2L);

        assertTrue(result.toString(), result.isSuccess());
        assertEquals("3", status(1L));
        assertEquals("3", status(2L));
        // Index 1 is TN241, the longer number, and it is confirmed as well.
        assertEquals("confirmed", supplier.getJSONArray("bills").getJSONObject(1).getString("state"));
    }

    @Test
    public void didiConfirmsTheBillAndCountsAlreadyConfirmedAsSuccess() {
        JSONObject supplier = load(new DiDiApi(), "{host: 'didi.test', clientId: 'dk', clientSecret: 'ds', signKey: 'sk', companyId: '77',"
                + " bills: [{billId: 'DD2401', businessType: '1', state: 'unconfirmed'}]}");
        // A null formid leaves the formid field out of the DiDi bills (see bills).
        bills("DIDI", null, "DD2401-1", "80", "DD2401-2", "20");

        OperationResult result = confirm(1L, 2L);

        assertTrue(result.toString(), result.isSuccess());
        assertEquals("3", status(1L));
        assertEquals("3", status(2L));
        assertEquals("confirmed", supplier.getJSONArray("bills").getJSONObject(0).getString("state"));
        // One log row, because both bills went to DiDi as the single bill DD2401.
        assertEquals("[DiDi A DD2401]", logs());

        // a bill of the same number confirmed again: DiDi answers "already confirmed"
        Host.seed("{er_checkingbill: [{id: 3, billnum: 'DD2401-3', server: 'DIDI', billstatusname: '1', settlementamount: 5}]}");
        // Bill 3 is seeded directly, because bills would reuse ids 1 and 2. DiDi already has
        // DD2401 confirmed, yet the test expects success and status 3.
        assertTrue(confirm(3L).isSuccess());
        assertEquals("3", status(3L));
    }

    @Test
    public void didiRefusalIsShownAndLoggedOnce() {
        // DiDi holds no bills, so its answer for DD9999 is a refusal.
        load(new DiDiApi(), "{host: 'didi.test', clientId: 'dk', clientSecret: 'ds', signKey: 'sk', companyId: '77', bills: []}");
        bills("DIDI", null, "DD9999-1", "80");

        OperationResult result = confirm(1L);

        assertFalse(result.isSuccess());
        assertEquals("1", status(1L));
        // The error carries DiDi's refusal text, and exactly one log row with status B is written
        // for DD9999.
        assertEquals("账单不存在", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("[DiDi B DD9999]", logs());
    }

    @Test
    public void ctripConfirmsTheBatchWhenTheAmountsAgree() {
        // Batch mode with batch money 500 = 300 + 200, the sum of the two bills' settlement
        // amounts.
        OperationResult result = confirmWithCtrip(2, 500, "FLTC_1001_2401", "HTLC_1001_2401");

        assertTrue(result.toString(), result.isSuccess());
        assertEquals("3", status(1L));
        assertEquals("3", status(2L));
        JSONObject batch = ctrip.getJSONArray("batches").getJSONObject(0);
        // In batch mode only the batch is confirmed; its sub-batch SUB01 keeps confirmStatus 0.
        assertEquals(1, batch.getIntValue("confirmStatus"));
        assertEquals(0, batch.getJSONArray("subBatches").getJSONObject(0).getIntValue("confirmStatus"));
        assertEquals("[Ctrip A C_1001_2401, Ctrip A C_1001_2401]", logs()); // query, confirm
    }

    @Test
    public void ctripRefusesAMismatchedAmount() {
        // 450 differs from the bills' 300 + 200 = 500.
        OperationResult result = confirmWithCtrip(2, 450, "FLTC_1001_2401", "HTLC_1001_2401");

        assertFalse(result.isSuccess());
        assertEquals("1", status(1L));
        assertEquals("1", status(2L));
        // One error per selected bill; the first one names batch C_1001_2401.
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("账单C_1001_2401的结算金额和携程方账单金额不一致，请核对。", result.getAllErrorInfo().get(0).getMessage());
        // No confirmation reaches Ctrip, so the batch stays at 0. The log shows the query (A)
        // followed by a failed entry (B).
        assertEquals(0, ctrip.getJSONArray("batches").getJSONObject(0).getIntValue("confirmStatus"));
        assertEquals("[Ctrip A C_1001_2401, Ctrip B C_1001_2401]", logs());
    }

    @Test
    public void ctripBillWithoutSettlementRecordFailsEvenAlone() {
        // No er_ctripsettlement row is seeded for FLTC_1001_2499, so the bill has no settlement
        // record linking it to a batch. It fails even though it is the only bill selected and
        // Ctrip does hold a batch.
        Host.seed("{er_tripsyncconfig: [{key: 'Ctrip_Billing_method', value: '2'}]}");
        ctrip = load(new CtripApi(), String.format(CTRIP, 500));
        bills("XIECHENG", "er_ctripsettlement", "FLTC_1001_2499", "300");

        OperationResult result = confirm(1L);

        assertFalse(result.isSuccess());
        assertEquals("1", status(1L));
        assertEquals("账单确认失败。", result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    public void ctripConfirmsTheSubBatchInSubBatchMode() {
        // Sub-batch mode with batch money 800, which differs from the bills' 300 + 200 = 500,
        // while SUB01 holds 500. The test expects success, so in this mode the batch's 800 does
        // not block confirmation.
        OperationResult result = confirmWithCtrip(3, 800, "FLTSUB01", "HTLSUB01");

        assertTrue(result.toString(), result.isSuccess());
        assertEquals("3", status(1L));
        assertEquals("3", status(2L));
        JSONObject batch = ctrip.getJSONArray("batches").getJSONObject(0);
        // The reverse of batch mode: the batch stays at 0 and SUB01 is set to 1.
        assertEquals(0, batch.getIntValue("confirmStatus"));
        assertEquals(1, batch.getJSONArray("subBatches").getJSONObject(0).getIntValue("confirmStatus"));
    }

    @Test
    public void ctripConfirmsEverySubBatchOfOneBatch() {
        // Each bill is linked to its own sub-batch of the same batch: FLTSUB01 to SUB01 (300) and
        // FLTSUB02 to SUB02 (200). confirmWithCtrip instead links both bills to SUB01.
        Host.seed("{er_tripsyncconfig: [{key: 'Ctrip_Billing_method', value: '3'}], er_ctripsettlement: ["
                + "{checkingbillnum: 'FLTSUB01', batchno: 'C_1001_2401', subbatchno: 'SUB01'}, {checkingbillnum: 'FLTSUB02', batchno: 'C_1001_2401', subbatchno: 'SUB02'}]}");
        load(new CtripApi(), "{host: 'ctrip.test', appKey: 'ck', appSecurity: 'cs', batches: [{accountId: '1001', batchNo: 'C_1001_2401', consumeMoney: 500,"
                + " confirmStatus: 0, subBatches: [{subBatchNo: 'SUB01', adjedReceiveMoney: 300}, {subBatchNo: 'SUB02', adjedReceiveMoney: 200}]}]}");
        bills("XIECHENG", "er_ctripsettlement", "FLTSUB01", "300", "FLTSUB02", "200");

        OperationResult result = confirm(1L, 2L);

        assertTrue(result.toString(), result.isSuccess());
        assertEquals("3", status(1L));
        assertEquals("3", status(2L));
    }

    /**
     * Ctrip in billing mode 2 (batch) or 3 (sub-batch), holding batch C_1001_2401 of the amount (its
     * sub-batch SUB01: 500); confirms checking bills 1 (300) and 2 (200) of that batch.
     */
    private OperationResult confirmWithCtrip(int mode, int batchMoney, String num1, String num2) {
        // The billing method is seeded as the text of mode, e.g. mode 2 gives value '2'.
        Host.seed("{er_tripsyncconfig: [{key: 'Ctrip_Billing_method', value: '" + mode + "'}]}");
        ctrip = load(new CtripApi(), String.format(CTRIP, batchMoney));
        bills("XIECHENG", "er_ctripsettlement", num1, "300", num2, "200");
        // One settlement row per bill number, both pointing at batch C_1001_2401 and sub-batch
        // SUB01.
        for (String num : new String[]{num1, num2}) {
            Host.seed("{er_ctripsettlement: [{checkingbillnum: '" + num + "', batchno: 'C_1001_2401', subbatchno: 'SUB01'}]}");
        }
        return confirm(1L, 2L);
    }

    /**
     * Feeds the parsed JSON to the supplier system and hands back its state object. Tests keep
     * that object and read it after confirm to see what the supplier changed.
     */
    private static JSONObject load(OutsideSystem system, String state) {
        system.load(JSONObject.parseObject(state));
        return (JSONObject) system.state();
    }

    /** Checking bills 1, 2, ... of the supplier: number and settlement amount pairs. */
    private static void bills(String server, String formid, String... numbersAndAmounts) {
        StringBuilder rows = new StringBuilder();
        // Walks the varargs in pairs: entry i is a number, entry i + 1 its amount, and the id is i
        // / 2 + 1. For example, ("A", "100", "B", "200") gives bill 1 A of 100 and bill 2 B of
        // 200. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < numbersAndAmounts.length; i += 2) {
            // The amount is written unquoted, so it must be a JSON number. Every bill starts at
            // billstatusname '1', and formid is added only when it is not null.
            rows.append(i == 0 ? "" : ",").append(String.format("{id: %d, billnum: '%s', settlementamount: %s, server: '%s', billstatusname: '1'%s}",
                    i / 2 + 1, numbersAndAmounts[i], numbersAndAmounts[i + 1], server, formid == null ? "" : ", formid: '" + formid + "'"));
        }
        Host.seed("{er_checkingbill: [" + rows + "]}");
    }

    private static OperationResult confirm(Object... ids) {
        // Runs confirm on er_checkingbill for the given pks with a new default option; the result
        // holds the errors per pk.
        return OperationServiceHelper.executeOperate("confirm", "er_checkingbill", ids, OperateOption.create());
    }

    private static String status(long id) {
        // Reads the bill back by pk after the operation: '1' as seeded, or '3' after a successful
        // confirm in these tests.
        return BusinessDataServiceHelper.loadSingle(id, "er_checkingbill").getString("billstatusname");
    }

    /** The sync log rows as "server status billno". */
    private static String logs() {
        List<String> rows = new ArrayList<>();
        // A null filter loads every log row; the list prints as, e.g., [DiDi A DD2401].
        for (DynamicObject log : BusinessDataServiceHelper.load("er_trip_log", "server,status,billno", null)) {
            rows.add(log.getString("server") + " " + log.getString("status") + " " + log.getString("billno"));
        }
        return rows.toString();
    }
}
