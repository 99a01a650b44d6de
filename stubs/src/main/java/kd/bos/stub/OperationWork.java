// Stub-only: the host's own work of an operation type (named by "work" in the entity metadata).
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface OperationWork {
    void execute(MainEntityType type, DynamicObject[] bills, OperateOption option);
}
