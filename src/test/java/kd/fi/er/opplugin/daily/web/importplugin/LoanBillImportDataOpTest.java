/*
 * Feeds JSON rows through the host's import path, with LoanBillImportDataOp as the plugin, and
 * checks which rows become saved loan bills and which land in the import log. setUp seeds two
 * companies with departments, two users with jobs, USD and EUR with a direct and an indirect rate,
 * an expense item, a supplier and two parameters. row() builds one valid bill, which tests alter
 * through with(), entry() and account(). Saved bills are reloaded by pk to check derived amounts,
 * dates, masked accounts and resolved references.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.fi.er.Fixture;

import org.junit.Before;
import org.junit.Test;

/**
 * Importing loan bills through the host's import path.
 */
public class LoanBillImportDataOpTest {
    private static final String BILL = "er_dailyloanbill";
    /**
     * The import plugin passed to Host.importRows in every test.
     */
    private static final String PLUGIN = LoanBillImportDataOp.class.getName();

    @Before
    public void setUp() {
        Fixture.reset();
        // fastjson accepts the single-quoted JSON used here. admin has a main job in D1 and a
        // part-time job in D2. USD is quoted directly at 7.1 and EUR indirectly at 0.14.
        // expectedrepaymentdate 30 is the number of days added to get the repayment date.
        Host.seed("{'bos_org': [{'id': 1, 'number': 'C1', 'name': 'Company 1', 'enable': '1', 'iscompany': true, 'isaccounting': true, 'basecurrency': 1},"
                + " {'id': 2, 'number': 'C2', 'name': 'Company 2', 'enable': '1', 'iscompany': true, 'isaccounting': true, 'basecurrency': 1},"
                + " {'id': 11, 'number': 'D1', 'enable': '1', 'parent': 1}, {'id': 12, 'number': 'D2', 'enable': '1', 'parent': 1},"
                + " {'id': 21, 'number': 'D3', 'enable': '1', 'parent': 2}],"
                + "'bos_adminorg': [{'id': 11, 'number': 'D1', 'enable': '1', 'parent': 1}, {'id': 12, 'number': 'D2', 'enable': '1', 'parent': 1},"
                + " {'id': 21, 'number': 'D3', 'enable': '1', 'parent': 2}],"
                + "'bos_user': [{'id': 1, 'number': 'admin', 'name': 'admin', 'enable': '1', 'phone': '555-01',"
                + "  'entryentity': [{'dpt': 11, 'position': 'Clerk', 'ispartjob': false}, {'dpt': 12, 'ispartjob': true}]},"
                + " {'id': 2, 'number': 'U2', 'name': 'User 2', 'enable': '1', 'entryentity': [{'dpt': 21, 'ispartjob': false}]}],"
                + "'bd_currency': [{'id': 2, 'number': 'USD', 'enable': '1', 'amtprecision': 2}, {'id': 3, 'number': 'EUR', 'enable': '1', 'amtprecision': 2}],"
                + "'bd_exrate': [{'orgcur': 2, 'cur': 1, 'excval': 7.1, 'quotetype': '0', 'effectdate': '2024-01-01', 'enable': '1'},"
                + " {'orgcur': 3, 'cur': 1, 'excval': 0.14, 'quotetype': '1', 'effectdate': '2024-01-01', 'enable': '1'}],"
                + "'er_expenseitemedit': [{'number': 'EI01', 'name': 'Advance', 'enable': '1', 'isleaf': true}],"
                + "'bd_supplier': [{'number': 'S1', 'name': 'Supplier One', 'enable': '1'}],"
                + "'er_parameter': [{'key': 'expectedrepaymentdate', 'value': '30'}, {'key': 'exchangeratefrom', 'value': '1'}]}");
    }

    @Test
    public void importSavesGoodRowsAndLogsTheRejectedOne() {
        // A USD row costed to D2, admin's part-time department.
        JSONObject usd = row();
        entry(usd).putAll(JSON.parseObject("{'entrycurrency': {'number': 'USD'}, 'entrycostdept': {'number': 'D2'}, 'expenseamount': 10}"));
        account(usd).putAll(JSON.parseObject("{'accountcurrency': {'number': 'USD'}, 'orireceiveamount': 10}"));
        JSONObject noDate = row();
        // An empty bizdate makes this the one rejected row; its log message names the date field.
        noDate.put("bizdate", "");

        Host.ImportResult result = Host.importRows(BILL, PLUGIN, Arrays.asList(row(), usd, noDate));

        // Two of three rows are saved. The test reads pk 0 as the plain row and pk 1 as the USD
        // row.
        assertEquals(2, result.getPks().size());
        assertEquals(1, result.getLogs().size());
        assertTrue(result.getLogs().get(0).getMessage().contains("申请日期"));
        DynamicObject cny = load(result.getPks().get(0));
        assertEquals("E", cny.getString("billstatus"));
        assertTrue(cny.getBoolean("isimport"));
        assertAmount("100", cny.getBigDecimal("loanamount"));
        // Repayment date is the bizdate plus the 30 days of expectedrepaymentdate.
        assertEquals("2024-06-09", new SimpleDateFormat("yyyy-MM-dd").format(cny.getDate("repaymentdate")));
        DynamicObject acc = cny.getDynamicObjectCollection("accountentry").get(0);
        // Account 6222020012345678 is stored masked twice: payeraccount02 keeps the first and last
        // four digits, payeraccount01 keeps only the first four.
        assertEquals("6222********5678", acc.getString("payeraccount02"));
        assertEquals("6222************", acc.getString("payeraccount01"));
        // Because payertype is bd_supplier, payername S1 is resolved as a supplier number into the
        // supplier's name and reference.
        assertEquals("Supplier One", acc.getString("payername"));
        assertEquals("S1", acc.getString("supplier.number"));

        DynamicObject foreign = load(result.getPks().get(1));
        DynamicObject exp = foreign.getDynamicObjectCollection("expenseentryentity").get(0);
        // Direct quote: 10 USD × 7.1 = 71. The same 71 also becomes the bill's loan amount and the
        // account's receive amount.
        assertAmount("7.1", exp.getBigDecimal("exchangerate"));
        assertAmount("71", exp.getBigDecimal("currexpenseamount"));
        // Cost company C1 comes from the parent of department D2.
        assertEquals("C1", exp.getString("entrycostcompany.number"));
        assertTrue(foreign.getBoolean("iscurrency"));
        assertAmount("71", foreign.getBigDecimal("loanamount"));
        assertAmount("71", foreign.getDynamicObjectCollection("accountentry").get(0).getBigDecimal("receiveamount"));
    }

    @Test
    public void rowsBreakingTheRulesAreRejected() {
        // Org 1 uses show type 1 and org 2 show type 3; the last two cases below depend on this.
        Host.seed("{'er_parameter': [{'org': 1, 'key': 'expensesassumeshowtypes', 'value': '1'},"
                + " {'org': 2, 'key': 'expensesassumeshowtypes', 'value': '3'}]}");
        // Each case breaks one rule in an otherwise valid row. assertRejected checks only the
        // first log message.
        assertRejected(with(row(), "billstatus", "B"), "单据状态只能为");
        assertRejected(with(row(), "applier", JSON.parseObject("{'number': 'nobody'}")), "申请人工号不存在");
        // D3 belongs to company 2, where admin holds no job.
        assertRejected(with(row(), "org", JSON.parseObject("{'number': 'D3'}")), "部门与申请人不匹配");
        JSONObject zero = row();
        entry(zero).put("expenseamount", 0);
        assertRejected(zero, "借款金额应大于零");
        JSONObject unequal = row();
        account(unequal).put("orireceiveamount", 90);
        // Account total 90 against a loan total of 100.
        assertRejected(unequal, "收款信息分录总金额与借款总金额不相等");
        JSONObject mode1 = row();
        entry(mode1).put("entrycostdept", JSON.parseObject("{'number': 'D2'}"));
        // Under org 1's show type 1, an entry department of D2 that differs from the head's
        // department is refused.
        assertRejected(mode1, "分录承担部门与公司和单头不一致");
        // U2 works in D3 under company 2, with show type 3, so an entry cost company of C1 differs
        // from the head.
        JSONObject mode3 = with(row(), "applier", JSON.parseObject("{'number': 'U2'}"));
        entry(mode3).put("entrycostcompany", JSON.parseObject("{'number': 'C1'}"));
        assertRejected(mode3, "分录费用承担公司和单头不一致");
    }

    @Test
    public void indirectRateDividesAndPaidRowIsSettled() {
        // Status G plus a pay date imports the bill as already paid.
        JSONObject paid = with(row(), "billstatus", "G");
        paid.put("head_paydate", "2024-05-20");
        // Indirect quote: 14 EUR ÷ 0.14 = 100, so this rate divides where USD's multiplies.
        entry(paid).putAll(JSON.parseObject("{'entrycurrency': {'number': 'EUR'}, 'expenseamount': 14}"));
        account(paid).putAll(JSON.parseObject("{'accountcurrency': {'number': 'EUR'}, 'orireceiveamount': 14}"));

        Host.ImportResult result = Host.importRows(BILL, PLUGIN, Collections.singletonList(paid));

        assertEquals(result.getLogs().toString(), 1, result.getPks().size());
        DynamicObject bill = load(result.getPks().get(0));
        DynamicObject exp = bill.getDynamicObjectCollection("expenseentryentity").get(0);
        assertEquals("1", exp.getString("expquotetype"));
        assertAmount("100", exp.getBigDecimal("currexpenseamount"));
        // A paid bill has nothing outstanding: used 0, unpaid 0, and the paid amount equals the
        // converted 100.
        assertAmount("0", exp.getBigDecimal("expusedamount"));
        assertAmount("100", bill.getBigDecimal("payamount"));
        assertAmount("0", bill.getBigDecimal("notpayamount"));
        // With head_paydate set, the 30 days count from the pay date rather than from bizdate.
        assertEquals("2024-06-19", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("repaymentdate")));
        DynamicObject acc = bill.getDynamicObjectCollection("accountentry").get(0);
        assertAmount("100", acc.getBigDecimal("accpayedamount"));
        assertAmount("0", acc.getBigDecimal("accnotpayamount"));
        // buildedamount stays at 14 in the invoice currency, while paid and unpaid amounts are
        // converted.
        assertAmount("14", acc.getBigDecimal("buildedamount"));
    }

    @Test
    public void anEightDigitEmployeeNumberReadAsADoubleFindsItsUser() {
        Host.seed("{'bos_user': [{'id': 3, 'number': '12345678', 'name': 'User 3', 'enable': '1', 'entryentity': [{'dpt': 11, 'ispartjob': false}]}]}");
        JSONObject applier = new JSONObject();
        // Double.toString(12345678d) gives 1.2345678E7, so the import must turn the number back
        // into 12345678 to find user 3.
        applier.put("number", 12345678d);

        Host.ImportResult result = Host.importRows(BILL, PLUGIN, Collections.singletonList(with(row(), "applier", applier)));

        assertEquals(result.getLogs().toString(), 1, result.getPks().size());
        assertEquals("12345678", load(result.getPks().get(0)).getString("applier.number"));
    }

    /**
     * A fresh valid row on each call: one expense of 100 with no currency, matched by an account
     * entry of 100 paid to supplier S1.
     */
    private static JSONObject row() {
        return JSON.parseObject("{'bizdate': '2024-05-10', 'billstatus': 'E', 'auditdate': '2024-05-10', 'applier': {'number': 'admin'},"
                + " 'description': 'advance', 'expenseentryentity': [{'expenseitem': {'number': 'EI01'}, 'expenseamount': 100}],"
                + " 'accountentry': [{'payertype': 'bd_supplier', 'payername': 'S1', 'payeraccount': '6222020012345678', 'orireceiveamount': 100}]}");
    }

    /**
     * Mutates and returns the same row so calls can be chained.
     */
    private static JSONObject with(JSONObject row, String key, Object value) {
        row.put(key, value);
        return row;
    }

    private static JSONObject entry(JSONObject row) {
        return row.getJSONArray("expenseentryentity").getJSONObject(0);
    }

    private static JSONObject account(JSONObject row) {
        return row.getJSONArray("accountentry").getJSONObject(0);
    }

    /**
     * Imports one row and expects no saved bill and the message in the first log entry.
     */
    private static void assertRejected(JSONObject row, String message) {
        Host.ImportResult result = Host.importRows(BILL, PLUGIN, Collections.singletonList(row));
        assertTrue(result.getPks().isEmpty());
        assertTrue(result.getLogs().toString(), result.getLogs().get(0).getMessage().contains(message));
    }

    private static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, BILL);
    }

    /**
     * compareTo ignores scale, so 71 and 71.00 count as equal.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }
}
