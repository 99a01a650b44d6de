// Stand-in for the host platform's save helper: writes whole records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    /** Gives pks to new records and rows, stores the records and returns them. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }
}
