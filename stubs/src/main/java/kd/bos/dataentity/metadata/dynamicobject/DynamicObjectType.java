// Stand-in for the host platform's entity type (an entity or an entry row), built from metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private static final Set<String> SIMPLE = new HashSet<>(Arrays.asList("text", "boolean", "integer", "long", "decimal", "date"));
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty p) {
        properties.add(p);
    }

    /** Adds the fields of a metadata "fields" object (format in the team contract). */
    public void addFields(JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String field = e.getKey();
            Object spec = e.getValue();
            String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
            if (SIMPLE.contains(type)) {
                addProperty(new DynamicProperty(field, type, null, null));
            } else if ("ref".equals(type)) {
                addProperty(new DynamicProperty(field, type, ((JSONObject) spec).getString("entity"), null));
            } else if ("mulref".equals(type)) {
                DynamicObjectType row = new DynamicObjectType(field);
                row.addProperty(new DynamicProperty("id", "long", null, null));
                row.addProperty(new DynamicProperty("fbasedataid", "ref", ((JSONObject) spec).getString("entity"), null));
                addProperty(new DynamicProperty(field, type, ((JSONObject) spec).getString("entity"), row));
            } else if ("entry".equals(type)) {
                DynamicObjectType row = new DynamicObjectType(field);
                row.addProperty(new DynamicProperty("id", "long", null, null));
                row.addProperty(new DynamicProperty("seq", "integer", null, null));
                row.addFields(((JSONObject) spec).getJSONObject("fields"));
                addProperty(new DynamicProperty(field, type, null, row));
            } else {
                throw new IllegalArgumentException("unknown field type '" + type + "' of " + name + "." + field);
            }
        }
    }
}
