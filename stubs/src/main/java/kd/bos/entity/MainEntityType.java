// Stand-in for the host platform's main entity type (fields and operations from metadata/<entity>.json).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject operations;

    public MainEntityType(JSONObject meta) {
        super(meta.getString("name"));
        addProperty(new DynamicProperty("id", "long", null, null));
        addFields(meta.getJSONObject("fields"));
        JSONObject ops = meta.getJSONObject("operations");
        this.operations = ops == null ? new JSONObject() : ops;
    }

    /** The raw operation JSON ({"type":..,"plugins":[..],"set":{..},"work":..}) or null. */
    public JSONObject getOperation(String key) {
        return operations.getJSONObject(key);
    }
}
