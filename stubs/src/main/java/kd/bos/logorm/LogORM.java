// Stand-in for the host platform's log ORM: log rows are saved into the in-memory store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> rows) {
        return SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
