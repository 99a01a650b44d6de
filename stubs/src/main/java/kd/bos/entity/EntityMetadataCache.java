// Stand-in for the host platform's metadata cache: reads metadata/<entity>.json from the classpath.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = read(entityNumber);
            CACHE.put(entityNumber, type);
        }
        return type;
    }

    private static MainEntityType read(String entity) {
        String path = "metadata/" + entity + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(path);
        if (in == null) {
            in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            throw new KDException("entity metadata not found: " + entity);
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONObject meta = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            if (!entity.equals(meta.getString("name"))) {
                throw new KDException("metadata " + path + " names entity " + meta.getString("name"));
            }
            return new MainEntityType(meta);
        } catch (IOException e) {
            throw new KDException("cannot read " + path + ": " + e.getMessage());
        }
    }
}
