/*
 * Occupies budget in an external system by running integration-platform data-copy sync schemes for
 * each bill, and reports any failure as a validation error. A static block builds three shared,
 * read-only lookups once at class initialization: scheme codes from the er_isc_setting record,
 * payer-type key segments, and the bill types to check. validate filters bills by type, gets the
 * scheme codes from getStartSchemaNumbers, and calls synBill once per scheme. The travel
 * reimbursement bill can run two schemes, one for cash and one for monthly settlement. synBill
 * turns exceptions, null responses, success=false and non-"S" execution states into error messages
 * and returns false.
 */
package kd.fi.er.ext.opplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BillCheckBudgetXKValidator extends AbstractValidator {

    private final static Log logger = LogFactory.getLog(BillCheckBudgetXKValidator.class);

    /**
     * 单据转换编码与同步方案编码映射map
     */
    private final static Map<String, String> SYN_START_SCHEMA_MAP;
    /**
     * 收款人类型映射map
     */
    private final static Map<String, String> PAYER_TYPE_SUFIX_MAP;
    /**
     * 需要进行校验的单据set
     */
    public final static Set<String> VALIDATE_BILL_SET;

    static {
        // The settings are read while the class initializes, so the map holds the values present
        // at that moment. If two matching rows share a key, toMap throws, and class initialization
        // fails.
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_isc_setting",
                "id,entryentity.key,entryentity.value", new QFilter[]{new QFilter("number", "=", "setting")});
        Map<String, String> map = setting.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> {
                    String key = row.getString("key");
                    return key != null && key.startsWith("er_") && key.endsWith("_xk_buget");
                }).collect(Collectors.toMap(row -> row.getString("key"), row -> row.getString("value")));
        Set<String> set = Stream.of("er_publicreimbursebill", "er_repaymentbill", "er_dailyreimbursebill",
                "er_dailyloanbill", "er_tripreqbill", "er_tripreimbursebill").collect(Collectors.toSet());
        // Maps the payer-type entity names stored on bills to the middle segment of a setting key.
        // For example, bd_customer becomes customer.
        Map<String, String> payerTypeMap = Stream.of(
                new String[][]{
                        {"bd_supplier", "supplier"},
                        {"bd_customer", "customer"},
                        {"er_payeer", "payeer"}
                }
        ).collect(Collectors.toMap(item -> item[0], item -> item[1]));
        // The unmodifiable wrappers keep these static lookups, which all validator instances
        // share, from being changed through the fields.
        SYN_START_SCHEMA_MAP = Collections.unmodifiableMap(map);
        PAYER_TYPE_SUFIX_MAP = Collections.unmodifiableMap(payerTypeMap);
        VALIDATE_BILL_SET = Collections.unmodifiableSet(set);


    }


    @Override
    public void validate() {
        ExtendedDataEntity[] billEntitys = getDataEntities();

        for (ExtendedDataEntity billEntity : billEntitys) {

            DynamicObject srcBill = billEntity.getDataEntity();
            String entityName = srcBill.getDynamicObjectType().getName();
            // Bills of types outside VALIDATE_BILL_SET pass untouched. A trip request bill is
            // checked only when its isloan flag is true.
            if (isSkipValidate(entityName)
                    || ("er_tripreqbill".equals(entityName) && !srcBill.getBoolean("isloan"))) {
                continue;
            }
            List<String> startSchemaNumbers = getStartSchemaNumbers(srcBill);
            // An empty list means either that no matching setting key is configured for this bill
            // or that the type is unhandled. The bill then fails with the type name in the
            // message.
            if (startSchemaNumbers.isEmpty()) {
                //来源单据转换编码有误，需要检查xk_buget参数配置项是否完整
                addErrorMessage(billEntity, String.format(ResManager.loadKDString("星空集成，%1$s获取星空启动方案为空。", "BillCheckBudgetXKValidator_2", "fi-er-opplugin"), entityName));
                logger.info(String.format("星空集成,%1$s预算同步启动方案为空", entityName));
                continue;
            }
            if (StringUtils.equals(entityName, "er_tripreimbursebill")) {
                boolean encashSynFlag = true;
                boolean monthSynFlag = true;
                //付现金额为0且无冲借款时不同步付现方案，月结金额为0时不同步月结方案
                if (startSchemaNumbers.size() < 2) {
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("获取差旅报销单启动方案失败。", "BillCheckBudgetXKValidator_3", "fi-er-opplugin"), entityName));
                    continue;
                }
                // The cash scheme runs when the encash amount is non-zero or any loan-clearing row
                // exists.
                if (srcBill.getBigDecimal("encashamount").compareTo(BigDecimal.ZERO) != 0
                        || srcBill.getDynamicObjectCollection("clearloanentry").size() > 0) {
                    encashSynFlag = synBill(billEntity, startSchemaNumbers.get(0));
                }
                // The monthly scheme runs only for a non-zero monthly settlement amount.
                if (srcBill.getBigDecimal("monthsettleamount").compareTo(BigDecimal.ZERO) != 0) {
                    monthSynFlag = synBill(billEntity, startSchemaNumbers.get(1));
                }

                // Both flags start true, so a scheme that was not run counts as success. For
                // example, an encash amount of 0 with no clearing rows and a monthly amount of 100
                // whose sync fails gives true and false, and the bill is rejected.
                if (!encashSynFlag || !monthSynFlag) {
                    logger.info(String.format("差旅报销单同步星空占用预算失败， 付现同步成功:%1$s 付现 %2$s  月结同步成功:%3$s 月结%4$s  ",
                            encashSynFlag, srcBill.getBigDecimal("encashamount").toString(),
                            monthSynFlag, srcBill.getBigDecimal("monthsettleamount").toString()));
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("差旅报销单同步星空占用预算失败。付现同步成功：%1$s，月结同步成功：%2$s。", "BillCheckBudgetXKValidator_6", "fi-er-opplugin"),
                            encashSynFlag, monthSynFlag));
                    continue;
                }
            } else if (!synBill(billEntity, startSchemaNumbers.get(0))) {
                continue;
            }
            logger.info("同步成功，占用星空预算");
        }
    }

    /**
     * @param billEntity
     * @param startSchemaNumber 启动方案编码
     * @return 是否成功
     */
    private boolean synBill(ExtendedDataEntity billEntity, String startSchemaNumber) {
        // The sync is filtered to this one bill by its id. The filter is built from a single
        // key/value pair.
        long billid = billEntity.getDataEntity().getLong("id");
        Map<String, Object> filterParam = Stream.of(
                new Object[][]{
                        {"id", billid}
                }
        ).collect(Collectors.toMap(item -> (String) item[0], item -> item[1]));
        Map<String, Object> response = null;
        try {
            // The sync runs through the isc app's ISCDataCopyService.syncExecute with the scheme
            // code and the id filter. Any exception it throws is reported with its message, and
            // the method returns false.
            response = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "isc", "iscb", "ISCDataCopyService", "syncExecute", new Object[]{startSchemaNumber, filterParam});
        } catch (Exception e) {
            addErrorMessage(billEntity, String.format(ResManager.loadKDString("提交占用星空预算失败，原因：%1$s。", "BillCheckBudgetXKValidator_5", "fi-er-opplugin"), e.getMessage()));
            return false;
        }

        if (null == response) {
            addErrorMessage(billEntity, ResManager.loadKDString("提交失败。", "BillCheckBudgetXKValidator_1", "fi-er-opplugin"));
            return false;
        } else if (!(Boolean) response.get("success")) {
            //当返回异常中含有{},截取{}之间的字符串
            String msg = (String) response.get("msg");
            int startIndex = msg.indexOf("{");
            int endIndex = msg.indexOf("}");
            if (endIndex > startIndex + 1 && startIndex > -1) {
                msg = msg.substring(startIndex + 1, endIndex);
            }
            addErrorMessage(billEntity, String.format(ResManager.loadKDString("提交占用星空预算失败，原因：%1$s。", "BillCheckBudgetXKValidator_5", "fi-er-opplugin"), msg));
            return false;
        } else {
            // Even a successful call fails the bill unless execution_state is exactly "S". The
            // trigger and execution numbers are included in the message so the run can be found in
            // the platform's execution log.
            String executionState = (String) response.get("execution_state");
            if (!StringUtils.equals("S", executionState)) {
                String triggerNumber = (String) response.get("trigger_number");
                String executionNumber = (String) response.get("execution_number");
                addErrorMessage(billEntity, String.format(ResManager.loadKDString("提交占用星空预算失败， 触发启动方案：%1$s，执行结果编码：%2$s，执行结果状态：%3$s， 具体原因请在集成平台数据集成执行日志处查询。", "BillCheckBudgetXKValidator_4", "fi-er-opplugin"),
                        triggerNumber, executionNumber, executionState));
                return false;
            }
        }
        return true;
    }


    /**
     * 获取单据对应的星空启动方案编码，未配置的方案会被过滤掉
     *
     * @return 启动方案编码列表
     */
    protected List<String> getStartSchemaNumbers(DynamicObject entry) {

        // The bill's entity type name is the first segment of every setting key built below.
        String entryId = entry.getDynamicObjectType().getName();
        String startSuffix = String.join("", entryId, "_");
        String endSuffix = "_xk_buget";
        String billpayertype;
        List<String> list = new ArrayList<>();
        switch (entryId) {
            case "er_publicreimbursebill":
            case "er_dailyloanbill":
                // The payer type is taken from the first accountentry row only. For example,
                // bd_supplier on er_publicreimbursebill looks up
                // er_publicreimbursebill_supplier_xk_buget.
                billpayertype = entry.getDynamicObjectCollection("accountentry").get(0).getString("payertype");
                list.add(SYN_START_SCHEMA_MAP.get(String.join("", startSuffix, PAYER_TYPE_SUFIX_MAP.get(billpayertype), endSuffix)));
                break;
            case "er_repaymentbill":
                billpayertype = entry.getString("payertype");
                list.add(SYN_START_SCHEMA_MAP.get(String.join("", startSuffix, PAYER_TYPE_SUFIX_MAP.get(billpayertype), endSuffix)));
                break;
            case "er_dailyreimbursebill":
                // These types use fixed keys regardless of payer type.
                list.add(SYN_START_SCHEMA_MAP.get("er_dailyreimbursebill_payeer_xk_buget"));
                break;
            case "er_tripreqbill":
                list.add(SYN_START_SCHEMA_MAP.get("er_tripreqbill_payeer_xk_buget"));
                break;
            case "er_tripreimbursebill":
                // Order matters: the cash scheme is added first and the monthly scheme second,
                // matching the indexes validate uses.
                list.add(SYN_START_SCHEMA_MAP.get("er_tripreimbursebill_cash_xk_buget"));
                list.add(SYN_START_SCHEMA_MAP.get("er_tripreimbursebill_monthly_xk_buget"));
                break;
            default:
                // Unhandled types return an empty list, which validate reports as a missing
                // scheme.
                return Collections.EMPTY_LIST;
        }
        // Keys with no configured value yield null from the map. They are dropped here, so the
        // list holds only real scheme codes.
        return list.stream()
                .filter(item -> item != null)
                .collect(Collectors.toList());
    }

    /**
     * The check is true for any type not listed in VALIDATE_BILL_SET, including null.
     */
    protected boolean isSkipValidate(String entryId) {
        return !VALIDATE_BILL_SET.contains(entryId);
    }
}
