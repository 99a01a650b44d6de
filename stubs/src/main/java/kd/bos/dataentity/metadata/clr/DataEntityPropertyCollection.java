// Stand-in for the host platform's property collection of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    @Override
    public boolean add(DynamicProperty p) {
        byName.put(p.getName(), p);
        return super.add(p);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public DynamicProperty get(String name) {
        return byName.get(name);
    }
}
