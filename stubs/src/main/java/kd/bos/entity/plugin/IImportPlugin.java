// Stand-in for the host platform's import plug-in interface.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

public interface IImportPlugin {

    /** Accepts a row (true) or rejects it (false, with a message in the log). */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /** Saves the row as a new bill of the imported entity and returns its pk. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        DynamicObject bill = Host.newRecord((String) option.get(Host.IMPORT_ENTITY), data);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        List<Object> pks = new ArrayList<>();
        pks.add(bill.getPkValue());
        return pks;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }
}
