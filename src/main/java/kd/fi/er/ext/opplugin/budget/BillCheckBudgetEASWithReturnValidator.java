/*
 * Combines flow routing with the returned over-budget flag. Each bill's EAS budget ISC number is
 * resolved first, and shared-budget bills are skipped. The bill is then sent as target JSON under
 * "checkEASBillBudgetReturn", either through execBudgetService when eas_check_bg_flownum is set or
 * through the facade otherwise. A non-null response is parsed and its isOverBudget value is
 * written onto the bill's isoverbudget field. Exceptions become per-bill error messages.
 */
package kd.fi.er.ext.opplugin.budget;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

public class BillCheckBudgetEASWithReturnValidator extends AbstractValidator {


    private final static Log logger = LogFactory.getLog(BillCheckBudgetEASWithReturnValidator.class);
    @Override
    public void validate() {
        try{
            ExtendedDataEntity[] billEntitys= getDataEntities();
            for (ExtendedDataEntity billEntity : billEntitys) {
                DynamicObject srcBill= billEntity.getDataEntity();
                try {
                    Object response=null;
                    // A non-blank flow number picks execBudgetService. A blank or missing value
                    // falls back to doEASFacade with the same method name and JSON.
                    String flowNumber =IscHelper.getISCSettingValue("eas_check_bg_flownum");
                    String easBgIscNumber=IscHelper.getEasBgIscNumber(srcBill);
                    // Skipped bills keep their current isoverbudget value and get no error.
                    if(IscHelper.isEasShareBudget(easBgIscNumber)){
                        continue;
                    }
                    if (StringUtils.isNotBlank(flowNumber)) {
                        String  targetJson =   IscHelper.buildTargetBillJson(srcBill,easBgIscNumber);
                        response =IscHelper.execBudgetService(flowNumber,"checkEASBillBudgetReturn",targetJson);

                    }else{
                        String targetJson=  IscHelper.buildTargetBillJson(srcBill,easBgIscNumber);
                        response=IscHelper.doEASFacade("checkEASBillBudgetReturn",targetJson);
                    }
                    // Both routes feed the same response handling. A null result leaves the field
                    // unchanged. Otherwise the text must parse as a JSON object, and a missing
                    // isOverBudget key writes null.
                    if(response !=null){
                        JSONObject responseJson=SerializationUtils.fromJsonString(response.toString(),JSONObject.class);
                        srcBill.set("isoverbudget", responseJson.getBoolean("isOverBudget"));
                    }
                } catch (KDBizException kdBizException) {
                    // Unlike the plain validator, only the exception message is logged here, not
                    // the stack trace.
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败1:" + kdBizException.getMessage());
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("星瀚费用单据进行EAS费用预算检查失败，请联系管理员。", "EM-W-831271", "fi-er-opplugin")));
                    continue;
                }
                catch(Exception exception){
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败2:" + exception.getMessage());
                    String detail=  ErExceptionServiceHelper.getStackTrace(exception);
                    // If any failure occurs in the call or in parsing the response, the stack
                    // trace is searched for the BgControlException marker. Its absence gives the
                    // generic shortage message, and its presence adds the extracted description.
                    int start=detail.lastIndexOf("BgControlException:");
                   if(start==-1) {
                       addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足，请联系管理员。", "EM-W-051134", "fi-er-opplugin")));
                       continue;
                   }
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足,请联系管理员!详细信息为:%s","BillCheckBudgetEASValidator_0", "fi-er-opplugin"), IscHelper.getExceptionDescription(detail)));
                    continue;
                }
            }
        }catch(Exception e){
            // This is reached only by exceptions thrown outside the per-bill catches. It logs them
            // at error level and rethrows, aborting the remaining bills.
            logger.error("EAS集成,苍穹单据进行EAS费用预算检查失败3:" , e);
            throw e;
        }
    }

}
