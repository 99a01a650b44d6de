/*
 * Validates and completes each imported loan bill row before it is saved, working directly on the
 * row's data map. beforeImportData checks the application date, then runs the head step, the
 * expense entry step and the account entry step in that order, and each step reads what the
 * earlier ones wrote. The head step resolves the applier, department, company, cost department and
 * cost company, base currency and amount precision. The expense step converts each entry into base
 * currency and totals it as approveamount, which the account step then requires the receive
 * amounts to match. The first KDBizException, or a generic message for any other exception,
 * becomes the row's single import log and rejects it; importData flags accepted rows as imported.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 借款单导入数据预处理
 */
public class LoanBillImportDataOp extends AbstractOperationServicePlugIn implements IImportPlugin {
    /**
     * Records unexpected exceptions from beforeImportData and exchange rate parse failures before
     * they are turned into user messages.
     */
    private static final Log logger = LogFactory.getLog(LoanBillImportDataOp.class);
    /**
     * Key under which the head step stores the base currency's amount precision; both amount
     * conversions read it back as an Integer scale for rounding.
     */
    private static final String AMTPRECISION = "amtprecision";
    private static final String BOSORG = "bos_org";
    private static final String BOSUSER = "bos_user";
    private static final String NUMBER = "number";
    /**
     * Shared yyyy-MM-dd formatter for the defaulted pay date and for reading and writing the
     * repayment date text.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Returns false with exactly one log entry when any check fails, otherwise true. The order
     * matters: bizdate must become a Date first, because the repayment check and the rate date
     * read it as one, and the head step must run before the expense step because it replaces
     * company and costdept with resolved {id, number} objects.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        IImportPlugin.super.beforeImportData(data, option, importlogs);
        // Stays null on success; set by either catch block below.
        String errormsg = null;
        try {
            // 申请日期校验
            String bizdate = (String) data.get("bizdate");
            // A null or empty date is rejected here because checkBizdate returns false for null.
            if (StringUtils.isEmpty(bizdate)) {
                throw new KDBizException(ResManager.loadKDString("数据行或者分录行存在必录项未录入：申请日期。",
                        "LoanBillImportDataOp_46", "fi-er-opplugin"));
            }
            // checkBizdate returns true when the text does not have the yyyy-MM-dd digit layout.
            if (checkBizdate(bizdate)) {
                throw new KDBizException(ResManager.loadKDString("申请日期格式错误。", "LoanBillImportDataOp_12", "fi-er-opplugin"));
            }
            // The text is replaced by a Date parsed strictly, so an impossible date such as month
            // 13 throws ParseException and is reported through the generic catch rather than as a
            // format error.
            data.put("bizdate", StringUtils.isEmpty(bizdate) ? null : DateUtils.parseDateStrictly(bizdate, new String[]{"yyyy-MM-dd"}));
            // 单头校验
            handleHeadField(data);
            // 处理费用承担分录
            handleExpenseEntry(data, (JSONObject) data.get("company"), (JSONObject) data.get("costdept"));
            // 处理收款信息分录
            handleAccountEntry(data);
        } catch (KDBizException e) {
            // Business errors are shown with their own message.
            errormsg = e.getMessage();
        } catch (Exception e) {
            // Any other failure, including ParseException from the strict parse and the
            // RuntimeException that wraps a repayment date parse error, is logged and reported
            // only as a generic processing error.
            logger.error(e);
            errormsg = ResManager.loadKDString("数据处理异常", "LoanBillImportDataOp_13", "fi-er-opplugin");
        }
        // Adds one log line for the row and tells the import framework to skip it.
        if (errormsg != null) {
            importlogs.add(new ImportLogger.ImportLog(errormsg));
            return false;
        }
        return true;
    }


    /**
     * 单头数据校验与部分数据补充
     */
    private void handleHeadField(Map<String, Object> data) {
        // 单据状态校验，只能为"审核通过"或者"已付款"状态
        Object billstatus = data.get("billstatus");
        // billstatus is compared with the names of enum constants E and G, so any other value,
        // including null, stops the row.
        if (!ErBillStatusEnum.E.toString().equals(billstatus) && !ErBillStatusEnum.G.toString().equals(billstatus)) {
            throw new KDBizException(ResManager.loadKDString("单据状态只能为“审核通过”或“已付款”。","LoanBillImportDataOp_14", "fi-er-opplugin"));
        }
        // 如果单据状态为审核通过或者已付款，审核日期不能为空
        if (data.get("auditdate") == null) {
            throw new KDBizException(ResManager.loadKDString("审核日期为空。", "LoanBillImportDataOp_54", "fi-er-opplugin"));
        }
        // 如果单据状态为已付款，付款日期不能为空
        if (ErBillStatusEnum.G.toString().equals(billstatus) && data.get("head_paydate") == null) {
            throw new KDBizException(ResManager.loadKDString("单据为已付款状态，付款日期不能为空。", "LoanBillImportDataOp_52", "fi-er-opplugin"));
        }
        // 校验申请人工号
        JSONObject jsonObject = (JSONObject) data.get("applier");
        // The applier object is required: its number is read below and the resolved user id is
        // written back into it.
        if (jsonObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据行或者分录行存在必录项未录入：申请人工号。","LoanBillImportDataOp_48", "fi-er-opplugin"));
        }
        // 导入模板中存在的必录字段不能为空
        if( data.containsKey("billpayertype") && data.get("billpayertype") == null){
            throw new KDBizException(String.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入,字段标识：%s","LoanBillImportDataOp_55", "fi-er-opplugin"),"billpayertype"));
        }
        if( data.containsKey("billpayerid") &&data.get("billpayerid")==null){
            throw new KDBizException(String.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入,字段标识：%s","LoanBillImportDataOp_55", "fi-er-opplugin"),"billpayerid"));
        }
        if( data.containsKey("detailtype") &&data.get("detailtype")==null){
            throw new KDBizException(String.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入,字段标识：%s","LoanBillImportDataOp_55", "fi-er-opplugin"),"detailtype"));
        }
    
        // The number may arrive as text or as a number, depending on how the cell was read.
        Object applierNum = jsonObject.get("number");
        // A numeric employee number can arrive as a Double, for example 1001.0. It is written out
        // without an exponent, and the text after the last '.' is dropped so the lookup uses "1001".
        // Where a '.' was dropped, the applier object is rebuilt with that number before the id is
        // added.
        if (applierNum instanceof Double) {
            String numStr = BigDecimal.valueOf((Double) applierNum).toPlainString();
            // When no '.' is left, the applier object is kept as it is and only the lookup uses
            // the text. For example, 1.0E7 becomes "10000000".
            if (numStr.contains(".")) {
                numStr = numStr.substring(0, numStr.lastIndexOf('.'));
                JSONObject applier = new JSONObject();
                applier.put("number", numStr);
                data.put("applier", applier);
            }
            // From here on applierNum is the text used for the user lookup and in the disabled
            // message.
            applierNum = numStr;
        }
        QFilter userFilter = new QFilter(NUMBER, "=", applierNum);
        // enable is selected because checkBaseDataDisenable reads it.
        DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(BOSUSER, "id, number, name, enable", new QFilter[]{userFilter});
        if (applier == null) {
            throw new KDBizException(ResManager.loadKDString("申请人工号不存在。", "LoanBillImportDataOp_15", "fi-er-opplugin"));
        }
        // Any enable value other than "1" counts as disabled.
        if (checkBaseDataDisenable(applier)) {
            throw new KDBizException(String.format(ResManager.loadKDString("申请人%s已被禁用。", "LoanBillImportDataOp_16", "fi-er-opplugin"), applierNum));
        }
        // 设置申请人pkid
        ((JSONObject) data.get("applier")).put("id", applier.getPkValue());
        // Reloads the same user with phone and department entry rows. tel and the department
        // checks below come from this record.
        DynamicObject userMap = getUser(applier.getLong("id"));
        data.put("tel", userMap.get("phone"));
        // 申请人主部门
        DynamicObject userOrg = userMap.getDynamicObjectCollection("entryentity").stream().filter(e -> !e.getBoolean("ispartjob")).findFirst().orElse(null);
        // The first entry row whose ispartjob is false is taken as the main department. If there
        // is no such row, or it has no department, the row is rejected.
        if (userOrg == null || userOrg.get("dpt") == null) {
            throw new KDBizException(ResManager.loadKDString("申请人主部门不能为空。", "LoanBillImportDataOp_17", "fi-er-opplugin"));
        }
        // The position is taken from the main department row, even if a part-time department is
        // chosen below.
        data.put("applierpositionstr", userOrg.getString("position"));
        ImportUtils.setProjectOwer(data);
        // org starts as the main department and is replaced below only when an imported department
        // number matches one of the applier's entry rows.
        JSONObject org = new JSONObject();
        org.put("id", userOrg.get("dpt.id"));
        org.put("number", userOrg.get("dpt.number"));
        // 校验部门与申请人匹配，非主部门需校验兼岗部门
        if (data.get("org") != null && StringUtils.isNotEmpty(((JSONObject) data.get("org")).getString("number"))) {
            // Searches every entry row, main and part-time, for a department number equal to the
            // imported one.
            DynamicObject chooseOrg = userMap.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getString("dpt.number").equals(((JSONObject) data.get("org")).getString("number"))).findFirst().orElse(null);
            // An imported department that is not one of the applier's posts is rejected.
            if (chooseOrg == null) {
                throw new KDBizException(ResManager.loadKDString("部门与申请人不匹配。", "LoanBillImportDataOp_18", "fi-er-opplugin"));
            }
            // 校验部门是否有效
            if (orgFreeze(chooseOrg.getLong("dpt.id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("部门%s已封存。", "LoanBillImportDataOp_19", "fi-er-opplugin"), chooseOrg.get("dpt.number")));
            }
            // The matched entry row overrides the main department.
            org.put("id", chooseOrg.get("dpt.id"));
            org.put("number", chooseOrg.get("dpt.number"));
        }
        // Whatever the path, org ends as an {id, number} object.
        data.put("org", org);
        // The company is derived from the final department id; a result without an id is rejected.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(org.getLong("id"));
        if (company.get("id") == null) {
            throw new KDBizException(ResManager.loadKDString("申请人公司不能为空。", "LoanBillImportDataOp_20", "fi-er-opplugin"));
        }
        JSONObject jsonObjectCompany = new JSONObject();
        // The company object is put into data before it is filled and then filled in place.
        data.put("company", jsonObjectCompany);
        jsonObjectCompany.put("id", company.get("id"));
        jsonObjectCompany.put("number", company.get("number"));
        // 费用承担部门校验，费用承担部门非必填，如果未输入，费用承担部门默认为申请部门
        if (data.get("costdept") != null && !StringUtils.isEmpty(((JSONObject) data.get("costdept")).getString("number"))) {
            // Only id is selected; the cost department is matched by number in bos_adminorg.
            DynamicObject costOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "id", new QFilter[]{new QFilter("number", "=", ((JSONObject) data.get("costdept")).getString("number"))});
            if (costOrg == null) {
                throw new KDBizException(ResManager.loadKDString("费用承担部门不存在或已封存。", "LoanBillImportDataOp_44", "fi-er-opplugin"));
            }
            ((JSONObject) data.get("costdept")).put("id", costOrg.getPkValue());
            // 校验部门是否有效
            if (orgFreeze((Long) costOrg.getPkValue())) {
                throw new KDBizException(String.format(ResManager.loadKDString("费用承担部门不存在或已封存。", "LoanBillImportDataOp_44", "fi-er-opplugin"), ((JSONObject) data.get("costdept")).getString("number")));
            }

        } else {
            // With no cost department number, costdept becomes the same org object used for the
            // department.
            data.put("costdept", org);
        }
        // A non-empty message from the range check becomes the row's error.
        String msg = ImportUtils.checkCostDeptSelectInRange((Long) applier.getPkValue(), (Long) company.get("id"), ((JSONObject) data.get("costdept")).getLong("id"));
        if (!StringUtils.isEmpty(msg)) {
            throw new KDBizException(msg);
        }
        // 费用承担公司校验，未填写时取费用承担部门对应的公司
        JSONObject jsonObjectCostCompany = new JSONObject();
        // A typed cost company must exist and not be frozen. Otherwise it is derived from the cost
        // department.
        if (data.get("costcompany") != null && StringUtils.isNotEmpty(((JSONObject) data.get("costcompany")).getString("number"))) {
            String costCompanyNumber = ((JSONObject) data.get("costcompany")).getString("number");
            DynamicObject costCompany = ImportUtils.getOrgByNumber(costCompanyNumber);
            if (costCompany == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin"), costCompanyNumber));
            }
            // 校验公司是否有效
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany))) {
                throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin"), costCompanyNumber));
            }
            jsonObjectCostCompany.put("number", ((JSONObject) data.get("costcompany")).getString("number"));
            jsonObjectCostCompany.put("id", costCompany.getPkValue());
        } else {
            // 如果公司为空，则根据费用承担部门匹配对应的公司
            String costcompanyNum = getOneEntryCostCompanyByDeptId(((JSONObject) data.get("costdept")).getLong("id"), jsonObjectCostCompany);
            // getOneEntryCostCompanyByDeptId has already put the id into jsonObjectCostCompany, so
            // both id and number end up set.
            jsonObjectCostCompany.put("number", costcompanyNum);
        }
        data.put("costcompany", jsonObjectCostCompany);

        // The accounting org of the cost department is found separately from the costcompany
        // object above and is passed as the second argument for the base currency.
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(false, ((JSONObject) data.get("costdept")).getLong("id"));

        // The base currency is resolved from the applier company id and that accounting org id;
        // without one the row fails.
        DynamicObject currencyDym = BaseCurrencyServiceHelper.getBaseCurrencyObject(Long.valueOf(company.get("id").toString()), costCompanyId);
        if (currencyDym == null) {
            throw new KDBizException(ResManager.loadKDString("本位币为空", "LoanBillImportDataOp_24", "fi-er-opplugin"));
        }
        JSONObject currency = new JSONObject();
        currency.put("id", currencyDym.getPkValue());
        currency.put("number", currencyDym.getString(NUMBER));
        // The currency's {id, number} is the target for every rate lookup and the reference for
        // the iscurrency flag. The precision stored next is the scale for every converted amount.
        data.put("currency", currency);
        // 设置金额精度
        data.put(AMTPRECISION, currencyDym.getInt(AMTPRECISION));

        // 校验事由，长度1-600个字符
        String description = (String) data.get("description");
        // isEmpty does not trim, so a description of only spaces passes this check.
        if (StringUtils.isEmpty(description)) {
            throw new KDBizException(ResManager.loadKDString("事由不能为空", "LoanBillImportDataOp_47", "fi-er-opplugin"));
        }

        // The limit is exclusive: 600 characters pass and 601 are rejected.
        if (!StringUtils.isEmpty(description) && description.length() > 600) {
            throw new KDBizException(ResManager.loadKDString("事由字符长度不能超过600个字符。", "LoanBillImportDataOp_25", "fi-er-opplugin"));
        }
        // 已付款单据未填付款日期时默认当前日期
        String payDateString = (String) data.get("head_paydate");
        // A null pay date on a paid bill was already rejected above, so this default to today's
        // date applies only to empty or whitespace text.
        if (ErBillStatusEnum.G.toString().equals(billstatus) && StringUtils.isBlank(payDateString)) {
                payDateString = dateFormatter.format(new Date());
            data.put("head_paydate", payDateString);
        }
        // 还款日期不能小于申请日期
        Date bizDate = (Date) data.get("bizdate");
        if (data.get("repaymentdate") != null) {
            // repaymentdate is expected as text here; the else branch also writes it back as text.
            String repaymentDateStr = (String) data.get("repaymentdate");
            Date repaymentdate = new Date();
            try {
                // A new SimpleDateFormat is lenient by default, so for example "2024-02-30" rolls
                // over to 2024-03-01. Unparsable text throws a RuntimeException, which is reported
                // as the generic error.
                repaymentdate = new SimpleDateFormat("yyyy-MM-dd").parse(repaymentDateStr);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // Both dates are at midnight, so a repayment date equal to the application date passes
            // and only an earlier one fails.
            if (repaymentdate.before(bizDate)) {
                throw new KDBizException(ResManager.loadKDString("还款日期/预计冲销日期不得早于申请日期。", "LoanBillImportDataOp_26", "fi-er-opplugin"));
            }
        } else {
            // 无还款日期时，根据系统参数计算
            long companyId = ((JSONObject)data.get("company")).getLong("id");
            SystemParamterUtil.getExpectedRepaymentDate(companyId);
            // payDate stays null when there is no pay date text, as for an approved but unpaid
            // bill.
            Date payDate = null;
            try {
                if(StringUtils.isNotBlank(payDateString)) {
                    payDate = dateFormatter.parse(payDateString);
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // The repayment date is computed from the application date, the optional pay date and
            // the company's parameters, then stored as yyyy-MM-dd text.
            Date repaymentDate = CoreBaseBillServiceHelper.computeRepaymentDate(bizDate, payDate, companyId);
            data.put("repaymentdate", dateFormatter.format(repaymentDate));
        }
        
    }

    /**
     * 判断组织是否已封存
     */
    private boolean orgFreeze(Long orgId) {
        // Reads isfreeze from the org structure record for view number "01" and this org.
        String selectFields = "isfreeze";
        QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = {treeTypeFilter, orgFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
        // With no structure record the org counts as not frozen.
        if (dynamicObject != null && dynamicObject.getBoolean("isfreeze")) {
            return true;
        }
        return false;
    }

    /**
     * 根据费用承担部门获取费用承担公司编码
     */
    private String getOneEntryCostCompanyByDeptId(long costDeptId, JSONObject jsonObjectCostCompany) {
        // Finds the accounting org of the department and loads it from bos_org. As a side effect
        // it writes the id into the given object and returns the number. If nothing is found, the
        // row fails.
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(false, costDeptId);
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache(BOSORG, NUMBER, new QFilter[]{new QFilter("id", "=", costCompanyId)});
        if (company != null) {
            jsonObjectCostCompany.put("id", company.getPkValue());
            return company.getString(NUMBER);
        }
        throw new KDBizException(ResManager.loadKDString("分录的费用承担部门未找到对应的费用承担公司，请重新输入或联系管理员进行设置。", "LoanBillImportDataOp_11", "fi-er-opplugin"));
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Marks every row that reaches import as imported, then hands it to the default import.
        data.put("isimport", Boolean.TRUE);
        return IImportPlugin.super.importData(data, option, importlogs);
    }


    /**
     * 费用承担分录数据处理
     */
    private void handleExpenseEntry(Map<String, Object> data, JSONObject company, JSONObject costdept) {
        // Holds the localized message for a non-numeric amount.
        String errStr = "";
        // 部门与公司的展现放在单据还是分录上
        Object costDeptShow = ErCommonUtils.getEMParameter(company.getLongValue("id"), "expensesassumeshowtypes");
        JSONArray expenseentryentitys = (JSONArray) data.get("expenseentryentity");
        // 校验部门与公司在单头是否展示
        Set<String> entryCostDepts = expenseentryentitys.stream().map(e -> ((JSONObject) e).get("entrycostdept") == null ? null : ((JSONObject) ((JSONObject) e).get("entrycostdept")).getString("number")).filter(m -> m != null).collect(Collectors.toSet());
        // Both sets hold the distinct non-null numbers typed on the entries, gathered before
        // checkCostdept fills blanks from the head.
        Set<String> entryCostCompanys = expenseentryentitys.stream().map(e -> ((JSONObject) e).get("entrycostcompany") == null ? null : ((JSONObject) ((JSONObject) e).get("entrycostcompany")).getString("number")).filter(m -> m != null).collect(Collectors.toSet());
        // Mode "1": entries may leave department and company blank or repeat the head values. For
        // example, entries with departments D1 and D2 give a set of size 2 and are rejected, while
        // all entries with D1 under a D1 head pass.
        if ("1".equals(costDeptShow)) {
            if (entryCostDepts.size() > 1 || (entryCostDepts.size() == 1 && !entryCostDepts.contains(costdept.getString("number"))) || entryCostCompanys.size() > 1 || (entryCostCompanys.size() == 1 && !entryCostCompanys.contains(((JSONObject) data.get("costcompany")).getString("number")))) {
                throw new KDBizException(ResManager.loadKDString("费用承担部门与公司在单头展示，分录承担部门与公司和单头不一致。", "LoanBillImportDataOp_27", "fi-er-opplugin"));
            }
        } else if ("3".equals(costDeptShow) && (entryCostCompanys.size() > 1 || (entryCostCompanys.size() == 1 && !entryCostCompanys.contains(((JSONObject) data.get("costcompany")).getString("number"))))) {
            // Mode "3": only the entry company must match the head; departments may differ between
            // entries.
            throw new KDBizException(ResManager.loadKDString("公司在单头展示、部门在分录显示，分录费用承担公司和单头不一致。", "LoanBillImportDataOp_28", "fi-er-opplugin"));
        }

        // Running total of the rounded base-currency amounts of all entries.
        BigDecimal approveamount = BigDecimal.ZERO;
        // 去除重复币别
        Set<String> currencySet = new HashSet<>();
        // Each element is cast to JSONObject and modified in place, so the changes are saved with
        // the row.
        Iterator iterator = expenseentryentitys.iterator();
        while (iterator.hasNext()) {
            JSONObject expenseentryentity = (JSONObject) iterator.next();

            // 费用承担部门校验
            checkCostdept(data, expenseentryentity);
            // The expense item number is required on every entry.
            String expenseitemedit = expenseentryentity.get("expenseitem") != null ? expenseentryentity.getJSONObject("expenseitem").getString("number") : null;
            // 校验费用项目
            if (expenseitemedit == null || "".equals(expenseitemedit)) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入,字段标识：%s","LoanBillImportDataOp_55", "fi-er-opplugin"),"expenseitem"));
            }
            if (!StringUtils.isEmpty(expenseitemedit)) {
                // An expense item number not found in er_expenseitemedit is not rejected here;
                // only a found record is checked for enable "1" and isleaf.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "enable,isleaf", new QFilter[]{new QFilter(NUMBER, "=", expenseitemedit)});
                if (dynamicObject != null && !"1".equals(dynamicObject.getString("enable"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("费用项目%s已禁用。", "LoanBillImportDataOp_29", "fi-er-opplugin"), expenseitemedit));
                }
                // 费用项目必须为叶子节点
                if (dynamicObject != null && Boolean.FALSE.equals(dynamicObject.getBoolean("isleaf"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的费用项目不是叶子节点。", "LoanBillImportDataOp_51", "fi-er-opplugin"), expenseitemedit));
                }
            }

            // 校验项目
            String project = expenseentryentity.get("std_project") != null ? expenseentryentity.getJSONObject("std_project").getString("number") : null;
            // checkDisenable returns false for a blank or unknown project number, so only a found
            // but disabled project fails.
            if (checkDisenable("bd_project", project)) {
                throw new KDBizException(String.format(ResManager.loadKDString("项目%s已禁用。", "LoanBillImportDataOp_31", "fi-er-opplugin"), project));
            }
            // 借款用途长度校验
            if (expenseentryentity.get("remark") != null && expenseentryentity.get("remark").toString().length() > 255) {
                // Purpose text longer than 255 characters is rejected; exactly 255 passes.
                throw new KDBizException(ResManager.loadKDString("借款用途长度超出限制。", "LoanBillImportDataOp_0", "fi-er-opplugin"));
            }
            // 币种、汇率处理，为空默认单头的币种和汇率，填了正常使用
            setExchangerateAndCurrency(data, expenseentryentity, "entrycurrency", "exchangerate", "expquotetype");

            // After setExchangerateAndCurrency each entry carries an entrycurrency object. Its
            // number goes into currencySet, which sets iscurrency after the loop.
            if (expenseentryentity.get("entrycurrency") != null || StringUtils.isNotEmpty(((JSONObject) expenseentryentity.get("entrycurrency")).getString("number"))) {
                currencySet.add(((JSONObject) expenseentryentity.get("entrycurrency")).getString("number"));
            }
            // 申请金额校验
            BigDecimal expenseamount = null;
            try {
                // toString accepts both numeric and text cells. A missing value or non-numeric
                // text ends in the catch.
                expenseamount = new BigDecimal(expenseentryentity.get("expenseamount").toString());
            } catch (Exception e) {
                // 申请金额不为数字
                if (data.get("detailtype") != null) {
                    // When detailtype is present the message says application amount, otherwise
                    // loan amount; the same split is used for the zero check.
                    errStr = String.format(ResManager.loadKDString("请检查%s金额输入格式是否正确。", "LoanBillImportDataOp_32", "fi-er-opplugin"), ResManager.loadKDString("申请", "LoanBillImportDataOp_33", "fi-er-opplugin"));
                } else {
                    errStr = String.format(ResManager.loadKDString("请检查%s金额输入格式是否正确。", "LoanBillImportDataOp_32", "fi-er-opplugin"), ResManager.loadKDString("借款", "LoanBillImportDataOp_34", "fi-er-opplugin"));
                }
                throw new KDBizException(errStr);
            }
            // 申请金额小于等于0，不合法
            if (expenseamount.compareTo(BigDecimal.ZERO) <= 0) {
                // Zero and negative amounts are rejected.
                if (data.get("detailtype") != null) {
                    throw new KDBizException(ResManager.loadKDString("申请金额应大于零。","LoanBillImportDataOp_35", "fi-er-opplugin"));
                } else {
                    throw new KDBizException(ResManager.loadKDString("借款金额应大于零。","LoanBillImportDataOp_36", "fi-er-opplugin"));
                }
            }
            // 本位币金额换算
            String expquotetype = expenseentryentity.getString("expquotetype");
            // 本位币金额
            BigDecimal currexpenseamount = BigDecimal.ZERO;

            // Quote type "1" divides by the rate; anything else multiplies by it. Both round
            // HALF_UP to the currency precision. For example, 100 at rate 7.2 with precision 2
            // gives 13.89 when dividing and 720.00 when multiplying.
            if ("1".equals(expquotetype)) {
                // 间接汇率
                currexpenseamount = expenseamount.divide(expenseentryentity.getBigDecimal("exchangerate"), (Integer) data.get(AMTPRECISION), RoundingMode.HALF_UP);
            } else {
                // 直接汇率
                currexpenseamount = expenseamount.multiply((BigDecimal) expenseentryentity.get("exchangerate")).setScale((Integer) data.get(AMTPRECISION), RoundingMode.HALF_UP);
            }

            // The base-currency amount is stored on the entry and reused as the approved base
            // amount.
            expenseentryentity.put("currexpenseamount", currexpenseamount);
            // 审批金额
            expenseentryentity.put("expeapproveamount", expenseamount);
            // On import the approved amounts equal the requested ones, in both original and base
            // currency.
            expenseentryentity.put("expeapprovecurramount", currexpenseamount);

            // The header total adds rounded entry amounts, so it matches the sum of the entries'
            // currexpenseamount values exactly.
            approveamount = approveamount.add(currexpenseamount);

            // 将审批金额赋值到申请余额
            expenseentryentity.put("orgiexpebalanceamount", expenseentryentity.get("expeapproveamount"));
            // The balances start equal to the approved amounts. For status G the used, repaid and
            // reimbursed amounts that follow are set to zero.
            expenseentryentity.put("expebalanceamount", expenseentryentity.get("expeapprovecurramount"));
            // 导入已付款数据时，直接置结
            if ("G".equals(data.get("billstatus"))) {
                // 原币已使用金额
                expenseentryentity.put("exporiusedamount", 0);
                // 本币已使用金额
                expenseentryentity.put("expusedamount", 0);
                // 原币已还款金额
                expenseentryentity.put("expeorirepayamount", 0);
                // 本币已还款金额
                expenseentryentity.put("experepayamount", 0);
                // 原币已报销金额
                expenseentryentity.put("expeorihasreimamount", 0);
                // 本币已报销金额
                expenseentryentity.put("expehasreimamount", 0);
            }
            // Each entry carries the header bill status.
            expenseentryentity.put("billstatusfield", data.get("billstatus"));

        }

        // iscurrency is true when entries use more than one currency, or a single currency other
        // than the base currency. If every entry is in the base currency, it is false.
        if (currencySet.size() > 1 || (currencySet.size() == 1 && !currencySet.contains(((JSONObject) data.get("currency")).getString("number")))) {
            data.put("iscurrency", true);
        } else {
            data.put("iscurrency", false);
        }

        // approveamount, loanamount and notpayamount start as the base total. For status G,
        // notpayamount is reset to 0, and payamount and balanceamount are set to the total.
        data.put("approveamount", approveamount);
        data.put("loanamount", approveamount);
        data.put("notpayamount", approveamount);
        // 导入已付款数据时，直接置结
        if ("G".equals(data.get("billstatus"))) {
            // 未付款金额
            data.put("notpayamount", 0);
            // 已付款金额
            data.put("payamount", approveamount);
            // 借款余额
            data.put("balanceamount", approveamount);
        }
    }

    /**
     * 费用承担部门校验
     */
    private void checkCostdept(Map<String, Object> data, JSONObject expenseentryentity) {

        ErCommonUtils.getExpenseAssumeShowTypes((Long) ((JSONObject) data.get("company")).get("id"));

        // A typed entry cost department must exist in bos_adminorg and must not be frozen.
        if (expenseentryentity.get("entrycostdept") != null && StringUtils.isNotEmpty(((JSONObject) expenseentryentity.get("entrycostdept")).getString("number"))) {
            // Only number is selected; the primary key is still available for orgFreeze.
            DynamicObject entrycostdeptData = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", NUMBER, new QFilter[]{new QFilter(NUMBER, "=", ((JSONObject) expenseentryentity.get("entrycostdept")).getString("number"))});
            if (entrycostdeptData == null) {
                throw new KDBizException(ResManager.loadKDString("费用承担部门不存在或已封存。", "LoanBillImportDataOp_44", "fi-er-opplugin"));
            }
            // 校验部门是否有效
            if (orgFreeze((Long) entrycostdeptData.getPkValue())) {
                throw new KDBizException(String.format(ResManager.loadKDString("费用承担部门不存在或已封存。", "LoanBillImportDataOp_44", "fi-er-opplugin"), ((JSONObject) expenseentryentity.get("entrycostdept")).getString("number")));
            }
        }

        // 费用承担公司校验
        if (expenseentryentity.get("entrycostcompany") != null && StringUtils.isNotEmpty(((JSONObject) expenseentryentity.get("entrycostcompany")).getString("number"))) {
            // A typed entry cost company must exist and must not be frozen.
            String costCompanyNumber = ((JSONObject) expenseentryentity.get("entrycostcompany")).getString("number");
            DynamicObject costCompany = ImportUtils.getOrgByNumber(costCompanyNumber);
            if (costCompany == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin"), costCompanyNumber));
            }
            // 校验公司是否有效
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany))) {
                throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin"), costCompanyNumber));
            }
        }

        // Blank fields are filled as follows: with neither field, both come from the head; with
        // only a company, the head department is used; with only a department, the company is that
        // department's accounting org.
        if (expenseentryentity.get("entrycostdept") == null && expenseentryentity.get("entrycostcompany") == null) {
            // 分录未填写时，以单头的费用承担部门与公司赋值
            expenseentryentity.put("entrycostdept", data.get("costdept"));
            expenseentryentity.put("entrycostcompany", data.get("costcompany"));
        } else if (expenseentryentity.get("entrycostdept") == null) {
            expenseentryentity.put("entrycostdept", data.get("costdept"));
        } else if (expenseentryentity.get("entrycostcompany") == null) {
            // 如果填写了分录费用承担部门则取分录部门的公司为费用承担公司
            DynamicObject entryCostDept = ImportUtils.getOrgByNumber(((JSONObject) expenseentryentity.get("entrycostdept")).getString(NUMBER));
            // The entry department is looked up again by number to find its accounting org, which
            // is then loaded from bos_org and packaged for the entry.
            Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(entryCostDept));
            DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(BOSORG, NUMBER, new QFilter[]{new QFilter("id", "=", companyID)});
            expenseentryentity.put("entrycostcompany", ImportUtils.packageJsonObject(costCompany));
        }
    }

    /**
     * 币种和汇率处理
     */
    private void setExchangerateAndCurrency(Map<String, Object> data, Map<String, Object> item, String currencyField, String exchangerateField, String expquotetypeField) {
        // These defaults, rate 1 and quote type "0", remain when neither a rate nor a currency is
        // typed.
        BigDecimal exchangerate = BigDecimal.ONE;
        String expquotetype = "0";
        Map<String, Object> exchangeRateAndQuoteMap = new HashMap<>();
        // A typed rate takes priority. The currency is defaulted to the head currency if blank,
        // and the lookup still runs to confirm the currency and obtain the quote type.
        if (item.get(exchangerateField) != null && !StringUtils.isEmpty(item.get(exchangerateField).toString())) {
            // 默认使用单头币种
            if (item.get(currencyField) == null || StringUtils.isEmpty(((JSONObject) item.get(currencyField)).getString(NUMBER))) {
                item.put(currencyField, data.get("currency"));
            }
            String entrycurrencyNumber = ((JSONObject) item.get(currencyField)).getString(NUMBER);
            // getExchangerate fails the row if the currency number is unknown or not enabled.
            exchangeRateAndQuoteMap = getExchangerate(data, entrycurrencyNumber);

            try {
                exchangerate = new BigDecimal(item.get(exchangerateField).toString());
                // Non-numeric rate text throws inside this try, is logged and is reported as a
                // rate format error.
                expquotetype = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteMap.get("quoteType"), "0");
            } catch (Exception e) {
                logger.error("import load error info:",e);
                throw new KDBizException(ResManager.loadKDString("请确认汇率的输入格式是否正确。", "LoanBillImportDataOp_1", "fi-er-opplugin"));
            }
        } else if (item.get(currencyField) != null && !StringUtils.isEmpty(((JSONObject) item.get(currencyField)).getString(NUMBER))) {
            String entrycurrencyNumber = ((JSONObject) item.get(currencyField)).getString(NUMBER);
            // With a currency but no typed rate, the rate and quote type come from the system
            // parameters; a missing rate falls back to 1 and a missing quote type to "0".
            exchangeRateAndQuoteMap = getExchangerate(data, entrycurrencyNumber);
            exchangerate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteMap.get("exchangeRate"), BigDecimal.ONE);

            expquotetype = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteMap.get("quoteType"), "0");
        } else {
            // 默认使用单头币种
            item.put(currencyField, data.get("currency"));
        }

        // The rate and quote type are written back under the caller's field names, so the expense
        // and account conversions read them from the item.
        item.put(exchangerateField, exchangerate);
        item.put(expquotetypeField, expquotetype);
    }


    /**
     * 收款信息分录数据处理
     */
    private void handleAccountEntry(Map<String, Object> data) throws KDBizException {
        // The account entry is optional. When it is null or empty, nothing is processed and no
        // total comparison is made.
        JSONArray account = (JSONArray) data.get("accountentry");
        // Sum of the base-currency receive amounts computed by calcuReceiveamount.
        BigDecimal receiveamount = new BigDecimal(0);
        if (account != null && !account.isEmpty()) {
            for (JSONObject item : account.toArray(new JSONObject[0])) {
                // The account currency is defaulted here only when detailtype is present.
                // Otherwise setExchangerateAndCurrency fills a blank currency with the head
                // currency.
                if (item.getString("accountcurrency") == null && data.get("detailtype") != null) {
                    item.put("accountcurrency", data.get("currency"));
                }
                // 收款人导入信息处理
                setAccountInfoByPayer(item, item.getString("payertype"), data);
                // 导入收款信息金额累加
                receiveamount = receiveamount.add(item.getBigDecimal("receiveamount"));
            }

            // 校验收款信息分录的总金额是否与单据总金额相等

            BigDecimal receiveamountDecimal = BigDecimal.valueOf(receiveamount.doubleValue()).setScale(2, RoundingMode.DOWN);
            // Both totals are truncated to 2 decimals before the comparison, the receive total
            // after passing through double. For example, 100.009 and 100.001 both become 100.00
            // and match.
            BigDecimal approveamount = new BigDecimal(data.get("approveamount").toString()).setScale(2, RoundingMode.DOWN);

            // The message names the application or the loan total, depending on whether detailtype
            // is present.
            if (!(receiveamountDecimal.compareTo(approveamount) == 0)) {
                if (data.get("detailtype") != null) {
                    throw new KDBizException(ResManager.loadKDString("收款信息分录总金额与申请总金额不相等。","LoanBillImportDataOp_38", "fi-er-opplugin"));
                } else {
                    throw new KDBizException(ResManager.loadKDString("收款信息分录总金额与借款总金额不相等。","LoanBillImportDataOp_39", "fi-er-opplugin"));
                }

            }
        }

    }


    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        // No extra work after import beyond the default behaviour.
        IImportPlugin.super.afterImportData(pkIds, importlogs);

    }


    /**
     * 收款信息赋值
     */
    private void setAccountInfoByPayer(JSONObject entry, String payerType, Map<String, Object> data) {

        // Maps the payertype text to the enum. A value matching none of the four handled types
        // skips the lookup and payer fields, but amounts and masked accounts are still set.
        PayerTypeEnum payerEnum = PayerTypeEnum.getValue(payerType);
        // payername holds a number used as the lookup key and is later replaced by the found
        // record's name.
        String payername = entry.getString("payername");
        DynamicObject[] accountBanks = null;
        DynamicObject accountInfo = null;

        if (PayerTypeEnum.CASORG == payerEnum) { // 资金组织
            // A funding org payee is looked up by number in bos_org.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BOSORG, "id,number, name, enable",
                    new QFilter[]{new QFilter(NUMBER, "=", payername)});
            if (map != null) {
                accountBanks = map.values().toArray(new DynamicObject[0]);
            }
        } else if (PayerTypeEnum.PAYER == payerEnum) { // 员工
            QFilter userFilter = new QFilter(NUMBER, "=", payername);
            // An employee payee is looked up by number; a missing user fails with its own message.
            DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(BOSUSER, "id, number, name, enable", new QFilter[]{userFilter});
            if (applier == null) {
                throw new KDBizException(ResManager.loadKDString("收款人不存在","LoanBillImportDataOp_40", "fi-er-opplugin"));
            }
            accountBanks = new DynamicObject[]{applier};
        } else if (PayerTypeEnum.CUSTOMER == payerEnum || PayerTypeEnum.SUPPLIER == payerEnum) { // 供应商/客户
            // For customers and suppliers the payertype text itself is used as the entity name.
            QFilter orgfilter = null;
            JSONObject costcompany = (JSONObject) data.get("costcompany");
            // The org filter limits matches to records usable by the cost company, and is applied
            // only when that company has an id.
            if (costcompany.getLong("id") != null) {
                orgfilter = BaseDataServiceHelper.getBaseDataFilter(payerType, costcompany.getLong("id"));
            }
            Map<Object, DynamicObject> map = null;
            if (orgfilter == null) {
                map = BusinessDataServiceHelper.loadFromCache(payerType, "id, name, enable",
                        new QFilter[]{new QFilter(NUMBER, "=", payername)});
            } else {
                map = BusinessDataServiceHelper.loadFromCache(payerType, "id, name, enable",
                        new QFilter[]{new QFilter(NUMBER, "=", payername).and(orgfilter)});
            }
            // An empty result fails and names the payee. Disabled records are then filtered out,
            // which can leave the array empty and trigger the generic not-found message below.
            if (map != null) {
                accountBanks = map.values().toArray(new DynamicObject[0]);
                if (accountBanks == null || accountBanks.length == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的收款人查找不到或该组织无使用权限，请检查或联系管理员进行设置。", "LoanBillImportDataOp_50", "fi-er-opplugin"),payername));
                }
                accountBanks = Arrays.stream(accountBanks).filter(it -> {
                    return it.getBoolean("enable");
                }).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            }
        }
        // For all four handled types the first matching record is used.
        if (PayerTypeEnum.CASORG == payerEnum || PayerTypeEnum.PAYER == payerEnum
                || PayerTypeEnum.SUPPLIER == payerEnum || PayerTypeEnum.CUSTOMER == payerEnum) {
            if (accountBanks == null || accountBanks.length == 0) {
                throw new KDBizException(ResManager.loadKDString("收款信息不存在。", "LoanBillImportDataOp_41", "fi-er-opplugin"));
            } else {
                accountInfo = accountBanks[0];
            }
            // Customers and suppliers were already filtered by enable, so this check mainly
            // affects funding orgs and employees.
            if (checkBaseDataDisenable(accountInfo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("收款人%s已禁用。", "LoanBillImportDataOp_42", "fi-er-opplugin"), payername));
            }
            // Only the record's number is stored as the payee reference. For an employee, the
            // payee's payeraccount is stored as its number instead.
            if (PayerTypeEnum.CASORG == payerEnum) { // 资金组织
                JSONObject casorg = new JSONObject();
                casorg.put(NUMBER, accountInfo.getString(NUMBER));
                entry.put("casorg", casorg);
            } else if (PayerTypeEnum.SUPPLIER == payerEnum) {// 供应商
                JSONObject supplier = new JSONObject();
                supplier.put(NUMBER, accountInfo.getString(NUMBER));
                entry.put("supplier", supplier);
            } else if (PayerTypeEnum.CUSTOMER == payerEnum) {// 客户
                JSONObject customer = new JSONObject();
                customer.put(NUMBER, accountInfo.getString(NUMBER));
                entry.put("customer", customer);
            } else if (PayerTypeEnum.PAYER == payerEnum) {// 员工
                JSONObject payer = new JSONObject();
                payer.put(NUMBER, entry.get("payeraccount"));
                entry.put("payer", payer);
            }
            // The imported payee number is replaced by the record's display name.
            entry.put("payername", accountInfo.getString("name"));

        }
        // Amounts are computed for every entry. Afterwards two masked copies of payeraccount are
        // stored for display.
        calcuReceiveamount(entry, data);

        // 隐藏收款账号中间部分
        entry.put("payeraccount02", PublicReimbursePayerAcctUtils.getHideMidPayerAccount(entry.getString("payeraccount")));
        // 隐藏收款账号尾部
        entry.put("payeraccount01", PublicReimbursePayerAcctUtils.getHideTailPayerAccount(entry.getString("payeraccount")));

    }


    /**
     * 收款汇率处理
     */
    private void calcuReceiveamount(JSONObject entry, Map<String, Object> data) {

        // Currency and rate are resolved with the same rules as expense entries, but into the
        // account-specific fields.
        setExchangerateAndCurrency(data, entry, "accountcurrency", "accexchangerate", "accquotetype");
        // orireceiveamount is required. A missing or non-numeric value throws and is reported as
        // the generic processing error.
        BigDecimal orireceiveamount = new BigDecimal(entry.get("orireceiveamount").toString());

        String accquotetype = entry.getString("accquotetype");
        BigDecimal receiveamount = BigDecimal.ZERO;
        // Uses the same conversion as expense entries: quote type "1" divides by the rate,
        // anything else multiplies, both rounded HALF_UP to the base precision.
        if ("1".equals(accquotetype)) {
            // 间接汇率
            receiveamount = orireceiveamount.divide(entry.getBigDecimal("accexchangerate"), (Integer) data.get(AMTPRECISION), RoundingMode.HALF_UP);
        } else {
            // 直接汇率
            receiveamount = orireceiveamount.multiply(entry.getBigDecimal("accexchangerate")).setScale((Integer) data.get(AMTPRECISION), RoundingMode.HALF_UP);
        }
        // This amount is summed by handleAccountEntry. The fields that follow start the entry as
        // fully unpaid; for status G they are flipped to fully paid, using the same original and
        // base amounts.
        entry.put("receiveamount", receiveamount);

        // 未付款金额（原币）
        entry.put("oriaccnotpayamount", orireceiveamount);
        // 未付款金额（本币）
        entry.put("accnotpayamount", receiveamount);
        // 付款余额（原币）
        entry.put("oriaccbalamount", BigDecimal.ZERO);
        // 付款余额（本币）
        entry.put("accbalamount", BigDecimal.ZERO);
        // 已付款金额（原币）
        entry.put("oriaccpayedamount", BigDecimal.ZERO);
        // 已付款金额（本币）
        entry.put("accpayedamount", BigDecimal.ZERO);
        // 付款金额（原币）
        entry.put("buildedamount", BigDecimal.ZERO);

        // 导入已付款数据时，直接置结
        if ("G".equals(data.get("billstatus"))) {
            // 未付款金额
            entry.put("oriaccnotpayamount", BigDecimal.ZERO);
            // 未付款金额（本币）
            entry.put("accnotpayamount", BigDecimal.ZERO);
            // 付款余额（原币）
            entry.put("oriaccbalamount", orireceiveamount);
            // 付款余额（本币）
            entry.put("accbalamount", receiveamount);
            // 已付款金额（原币）
            entry.put("oriaccpayedamount", orireceiveamount);
            // 已付款金额（本币）
            entry.put("accpayedamount", receiveamount);
            // 付款金额（原币）
            entry.put("buildedamount", orireceiveamount);
        }

    }

    /**
     * 获取汇率及报价方式
     */
    private Map<String, Object> getExchangerate(Map<String, Object> data, String entrycurrencyNumber) {

        // The currency must exist and be enabled.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{
                new QFilter(NUMBER, "=", entrycurrencyNumber),
                new QFilter("enable", "=", "1")});
        if (dynamicObject == null) {
            String msg = String.format(ResManager.loadKDString("币种%s不存在。","LoanBillImportDataOp_43", "fi-er-opplugin"), entrycurrencyNumber);
            throw new KDBizException(msg);
        }
        // 根据系统参数取当前日期或申请日期的汇率
        int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(((JSONObject) data.get("company")).getLong("id"));
        // A parameter value of 0 uses today's date; any other value uses the application date,
        // which beforeImportData has already turned into a Date.
        Date curr = null;
        if (0 == exchangeRateFrom) {
            // 当前日期
            curr = new Date();
        } else {
            // 单据日期
            curr = (Date) data.get("bizdate");
        }
        // The rate is asked for from the entry currency into the head base currency for this
        // company and cost company. The caller reads the exchangeRate and quoteType keys from the
        // returned map.
        Map<String, Object> exchangeRateAndQuoteMap = CommonServiceHelper.getExchangeRateFromSysParams(((JSONObject) data.get("company")).getLong("id"), ((JSONObject) data.get("costcompany")).getLong("id"), (Long) dynamicObject.getPkValue(), ((JSONObject) data.get("currency")).getLong("id"), curr);

        return exchangeRateAndQuoteMap;
    }

    /**
     * 是否禁用
     *
     * @return true 禁用
     */
    private boolean checkDisenable(String entity, String number) {
        // A blank number counts as not disabled.
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity, "enable", new QFilter[]{new QFilter(NUMBER, "=", number)});
        // An unknown number also counts as not disabled; only a found record with enable other
        // than "1" is disabled.
        if (dynamicObject != null && !"1".equals(dynamicObject.getString("enable"))) {
            return true;
        }
        return false;
    }

    /**
     * A null record counts as not disabled.
     */
    private boolean checkBaseDataDisenable(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return false;
        }
        // 等于1是可用，不等于1是禁用
        if (!"1".equals(dynamicObject.getString("enable"))) {
            return true;
        }
        return false;
    }

    /**
     * Selects phone and each department row's position, department id, department number and
     * part-time flag, which handleHeadField reads.
     */
    private static DynamicObject getUser(Long userId) {
        QFilter qFilter = new QFilter("id", "=", userId);
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,number,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.dpt.id,entryentity.dpt.number,entryentity.ispartjob";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(BOSUSER, selectFields, qFilters);
        return dynamicObject;
    }
    
    /**
     * 校验日期格式，不符合yyyy-MM-dd时返回true
     */
    private boolean checkBizdate(String dateStr) {
        // Null returns false, meaning no format error; beforeImportData rejects empty dates before
        // calling this.
        if (dateStr != null) {
            // Only the digit layout is checked. A value such as 2024-13-45 passes here and is
            // rejected by the later strict date parse.
            Matcher matcher = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(dateStr);
            // matches needs the whole string to fit, so "2024-1-5" and " 2024-01-05" both return
            // true.
            return !matcher.matches();
        }
        return false;
    }
}
