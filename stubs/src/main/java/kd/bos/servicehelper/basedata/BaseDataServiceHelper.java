// Stand-in for the host platform's base data helper (usable base data of an org).
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Keeps the enabled records (enable = "1"); null when the entity has no enable field. No org sharing rules. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entityName).getProperty("enable") == null) {
            return null;
        }
        return new QFilter("enable", "=", "1");
    }
}
