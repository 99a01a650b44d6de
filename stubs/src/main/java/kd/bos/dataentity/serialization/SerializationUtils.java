// Stand-in for the host platform's JSON serialization (fastjson); a DynamicObject gives its field values.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        if (obj instanceof DynamicObject) {
            return Host.toJson((DynamicObject) obj, false).toJSONString();
        }
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}
