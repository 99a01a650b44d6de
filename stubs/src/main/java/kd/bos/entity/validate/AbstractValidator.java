// Stand-in for the host platform's validator base class.
package kd.bos.entity.validate;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private OperationResult validateResult;
    private Map<Object, Boolean> failedPks;

    protected AbstractValidator() {
    }

    /** Called by the host before validate(): the bills, the operation, where errors go. */
    public void initialize(ExtendedDataEntity[] entities, String operateKey, OperationResult result,
            Map<Object, Boolean> failed) {
        this.dataEntities = entities;
        this.operateKey = operateKey;
        this.validateResult = result;
        this.failedPks = failed;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The bill leaves the operation; the message goes into the operation result. */
    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        Object pk = entity.getDataEntity().getPkValue();
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), ErrorLevel.Error, pk);
        info.setMessage(message);
        validateResult.addErrorInfo(info);
        failedPks.put(entity.getDataEntity(), Boolean.TRUE);
    }
}
