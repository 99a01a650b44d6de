/*
 * Checks each bill's budget before the operation proceeds, returning nothing to the bill. The
 * route is chosen by the eas_check_bg_flownum setting. A non-blank value runs execBudgetService
 * with that flow, and a blank one falls back to the "checkEASBillBudget" facade call. Bills whose
 * ISC number is marked as shared budget are skipped. A thrown exception is the only failure
 * signal, and it is turned into a per-bill error message.
 */
package kd.fi.er.ext.opplugin.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

public class BillCheckBudgetEASValidator extends AbstractValidator {


    private final static Log logger = LogFactory.getLog(BillCheckBudgetEASValidator.class);
    @Override
    public void validate() {
        try {
            ExtendedDataEntity[] billEntitys = getDataEntities();
            for (ExtendedDataEntity billEntity : billEntitys) {
                DynamicObject srcBill = billEntity.getDataEntity();
                try {
                    // The setting is read once per bill, before the shared-budget test, so a
                    // skipped bill still costs a lookup.
                    String flowNumber = IscHelper.getISCSettingValue("eas_check_bg_flownum");
                    String easBgIscNumber = IscHelper.getEasBgIscNumber(srcBill);
                    // A shared-budget bill gets no call and no error, so it passes this validator.
                    if (IscHelper.isEasShareBudget(easBgIscNumber)) {
                        continue;
                    }
                    if (StringUtils.isNotBlank(flowNumber)) {
                        String targetJson = IscHelper.buildTargetBillJson(srcBill, easBgIscNumber);
                        // The return values of both calls are discarded. A bill fails here only if
                        // the call throws.
                        IscHelper.execBudgetService(flowNumber, "checkEASBillBudget", targetJson);

                    } else {
                        String targetJson = IscHelper.buildTargetBillJson(srcBill, easBgIscNumber);
                        IscHelper.doEASFacade("checkEASBillBudget", targetJson);
                    }
                } catch (KDBizException kdBizException) {
                    // The full exception is logged, but the user sees only the generic failure
                    // message, whatever the cause.
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败1:", kdBizException);
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("星瀚费用单据进行EAS费用预算检查失败，请联系管理员。", "EM-W-831271", "fi-er-opplugin")));
                    continue;
                }
                catch(Exception exception){
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败2:",exception);
                    String detail=  ErExceptionServiceHelper.getStackTrace(exception);

                    // Only presence matters: -1 selects the plain shortage text. Any match
                    // includes the description that getExceptionDescription extracts from the
                    // trace.
                    int start=detail.lastIndexOf("BgControlException:");
                    if(start==-1) {
                        addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足，请联系管理员。", "EM-W-051134", "fi-er-opplugin")));
                        continue;
                    }
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足,请联系管理员!详细信息为:%s", "BillCheckBudgetEASValidator_0", "fi-er-opplugin"), IscHelper.getExceptionDescription(detail)));
                    continue;
                }
            }
        }catch(Exception e){
            // Per-bill exceptions never reach here. Anything that does reach here, for example
            // from the catch blocks, is logged and rethrown, stopping the rest of the batch.
            logger.error("EAS集成,苍穹单据进行EAS费用预算检查失败3:" , e);
            throw e;
        }
    }

}
