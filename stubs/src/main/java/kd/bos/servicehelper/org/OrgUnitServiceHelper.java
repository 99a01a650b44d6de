// Stand-in for the host platform's org unit helper, reading bos_org records of the in-memory store.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {
    /** The org itself or its nearest parent that is a company (id, number, name); an empty map when none. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        DynamicObject org = orgId == null ? null : Store.loadOne("bos_org", orgId);
        Set<Object> seen = new HashSet<>();
        while (org != null && seen.add(org.getPkValue())) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = org.getDynamicObject("parent");
        }
        return new HashMap<>();
    }
}
