/*
 * Checks each repayment bill in a batch before it is submitted. It flags a disabled payer bank.
 * When the company parameter requires linked receipts and the operation is approveandsubmit, it
 * requires at least one receipt entry. For each linked receipt it checks that no other repayment
 * bill links it, that it exists, and that its status is "D". It then compares the bill's
 * approveamount with the summed receipt amounts through verifyBillCanbeSubmit. Each failure adds a
 * message to that bill's own entity.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

class payerBankCheck extends AbstractValidator {
    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntitys = getDataEntities();
        bills:
        for (final ExtendedDataEntity dataEntity : dataEntitys) {
            //这里对付款银行进行校验，是否启用
            final DynamicObject payerbank = dataEntity.getDataEntity().getDynamicObject("payerbank");
            // A null payer bank passes; only a present, disabled bank fails, and checking goes on,
            // so one bill can collect several messages.
            if(payerbank != null && !payerbank.getBoolean("enable")){
                addErrorMessage(dataEntity, ResManager.loadKDString("付款银行已禁用。", "ErReapymentSubmitOp_0", "fi-er-opplugin"));
            }
            //1. 若公司参数要求还款关联收款单，提交审核时必须已关联收款单
            Long companyId = ErCommonUtils.getPk(dataEntity.getDataEntity().get("company"));
            DynamicObjectCollection recentryCollection = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");
            // Gives 0 for an empty collection, otherwise its size.
            int entryRowCount = !recentryCollection.isEmpty() ? recentryCollection.size() : 0;
            // The link requirement applies only when the company parameter is on and the operation
            // key is approveandsubmit; other operations skip this check.
            if (SystemParamterUtil.getRepayRelateReceive(companyId) && StringUtils.equals("approveandsubmit", getOperateKey()) && entryRowCount < 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("还款单未关联收款单，请先关联收款单。", "ErRepayMentBillPlugin_5", "fi-er-formplugin"));
                // A failing bill ends only its own checks; the next bill of the batch is checked.
                continue;
            }

            // Bills without receipt entries skip both the link checks and the amount comparison.
            if (entryRowCount >= 1) {
                //2. 判断收款单是否已被其他还款单关联、是否存在、是否为已收款状态
                for (int i=0; i<recentryCollection.size(); i++){
                    String recbillno = recentryCollection.get(i).getString("recbillno");
                    Long billid = (Long)dataEntity.getDataEntity().getPkValue();
                    // Matches other repayment bills (id differs from this bill's primary key)
                    // whose receipt entries carry the same recbillno; any match means the receipt
                    // is already taken.
                    QFilter qFilter = new QFilter("recentry.recbillno", "=", recbillno).and("id", "!=", billid);
                    System.out.println("---qFilter---" + qFilter);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_repaymentbill","id,billno",new QFilter[] {qFilter});

                    if (dynamicObject != null) {
                        String msg = String.format(ResManager.loadKDString("关联收款单（%1$s）已被还款单（%2$s）关联，请重新关联收款单。", "ErRepayMentBillPlugin_8", "fi-er-formplugin"), recbillno, dynamicObject.getString("billno"));
                        addErrorMessage(dataEntity, msg);
                        // The labelled continue leaves the entry loop and moves to the next bill,
                        // so only the first faulty entry is reported and the amount check is
                        // skipped.
                        continue bills;
                    }

                    long recbillid = recentryCollection.get(i).getLong("recbillid");
                    DynamicObject casRecbill = BusinessDataServiceHelper.loadSingle(recbillid, "cas_recbill");
                    if (casRecbill == null) {
                        String msg = String.format(ResManager.loadKDString("关联收款单（%1$s）不存在，请重新关联收款单。", "ErRepayMentBillPlugin_10", "fi-er-formplugin"), recbillno);
                        addErrorMessage(dataEntity, msg);
                        continue bills;
                    }
                    // Only billstatus "D" is accepted as the received state.
                    if (casRecbill != null && !"D".equals(casRecbill.getString("billstatus"))) {
                        String msg = String.format(ResManager.loadKDString("关联收款单（%1$s）不是已收款状态，请重新关联收款单。", "ErRepayMentBillPlugin_9", "fi-er-formplugin"), recbillno);
                        addErrorMessage(dataEntity, msg);
                        continue bills;
                    }
                }

                //3.单据总金额 = 收款单本位币总额
                if(!verifyBillCanbeSubmit(dataEntity)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("还款总金额（本位币）不等于收款总金额（本位币）。", "ErRepayMentBillPlugin_6", "fi-er-formplugin"));
                    continue;
                }
            }
        }
    }

    /**
     * Returns true only when receipt entries exist and approveamount lies within 0.1 of their
     * total; a null or empty collection returns false.
     */
    public boolean verifyBillCanbeSubmit(ExtendedDataEntity dataEntity){
        Boolean canBeSubmit = false;
        DynamicObjectCollection recentryCollection = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");
        if (recentryCollection != null && !recentryCollection.isEmpty()) {
            BigDecimal totalActrecamt = BigDecimal.ZERO;// 关联收款单总金额
            BigDecimal totalfee = BigDecimal.ZERO; // 关联收款单的手续费总金额
            for (int i = 0; i < recentryCollection.size(); i++) {
                BigDecimal actrecamt =  recentryCollection.get(i).getBigDecimal("actrecamt");
                Long recbillid = recentryCollection.get(i).getLong("recbillid");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid,"cas_recbill");
                if(dynamicObject != null){
                    if(dynamicObject.containsProperty("localamt")){
                        // The receipt's own localamt overrides the entry amount when they differ,
                        // e.g. entry 100 and receipt 98 adds 98; if the receipt is not found, the
                        // entry's actrecamt is used as is.
                        if(dynamicObject.getBigDecimal("localamt").compareTo(actrecamt) != 0){
                            actrecamt = dynamicObject.getBigDecimal("localamt");
                        }
                    }

                    if(dynamicObject.containsProperty("fee")){
                        // Null fees add nothing to the fee total.
                        if(dynamicObject.getBigDecimal("fee") != null){
                            totalfee = totalfee.add(dynamicObject.getBigDecimal("fee"));
                        }
                    }
                }
                totalActrecamt = totalActrecamt.add(actrecamt);
            }
            // 根据手续费配置来决定是否添加到总金额中
            if("true".equals(ErStdConfig.get("isIncludeFee"))){
                totalActrecamt = totalActrecamt.add(totalfee);
            }
            // 还款单总金额
            BigDecimal approveamount = dataEntity.getDataEntity().getBigDecimal("approveamount");
            // The difference is taken as a double before the tolerance test, e.g. approveamount
            // 200.05 against a total of 200 gives 0.05 and passes, while 200.2 gives 0.2 and
            // fails.
            double diff = Math.abs(approveamount.subtract(totalActrecamt).doubleValue());
            if(diff <= 0.1){
                canBeSubmit = true;
            }
        }
        return canBeSubmit;
    }

}
