// Stub-only: the host stand-in's controls for tests and the runner (reset, seed data, bindings, user, import).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.HttpClientUtils;

public final class Host {
    /** The import option key that names the entity being imported. */
    public static final String IMPORT_ENTITY = "entity";
    private static final List<String[]> BINDINGS = new ArrayList<>();

    private Host() {
    }

    /** Empties the store and the extra bindings, resets the user to 1 "admin", forgets outside systems. */
    public static synchronized void reset() {
        Store.reset();
        BINDINGS.clear();
        RequestContext.setCurrent(1L, "admin");
        HttpClientUtils.clear();
        DispatchServiceHelper.clear();
    }

    public static void seed(String json) {
        Store.seed(JSON.parseObject(json));
    }

    public static void seed(JSONObject json) {
        Store.seed(json);
    }

    /** An extra plug-in bound to an entity's operation, as a deployment would add it. */
    public static synchronized void bind(String entity, String opKey, String pluginClass) {
        BINDINGS.add(new String[]{entity, opKey, pluginClass});
    }

    public static synchronized List<String> bindings(String entity, String opKey) {
        List<String> classes = new ArrayList<>();
        for (String[] b : BINDINGS) {
            if (b[0].equals(entity) && b[1].equals(opKey)) {
                classes.add(b[2]);
            }
        }
        return classes;
    }

    public static void setUser(long id, String name) {
        RequestContext.setCurrent(id, name);
    }

    /** What an import gave: the new pks and the import log. */
    public static class ImportResult {
        private final List<Object> pks = new ArrayList<>();
        private final List<ImportLogger.ImportLog> logs = new ArrayList<>();

        public List<Object> getPks() {
            return pks;
        }

        public List<ImportLogger.ImportLog> getLogs() {
            return logs;
        }
    }

    /** Imports rows the way the platform does: beforeImportData per row, importData for accepted rows, afterImportData. */
    public static ImportResult importRows(String entity, String pluginClass, List<Map<String, Object>> rows) {
        ImportResult result = new ImportResult();
        IImportPlugin plugin;
        try {
            plugin = (IImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create import plug-in " + pluginClass, e);
        }
        if (plugin instanceof AbstractOperationServicePlugIn) {
            Map<String, Object> meta = new JSONObject();
            meta.put("key", "importdata");
            meta.put("type", "importdata");
            ((AbstractOperationServicePlugIn) plugin).initialize(EntityMetadataCache.getDataEntityType(entity), meta,
                    kd.bos.dataentity.OperateOption.create(), new OperationResult());
        }
        Map<String, Object> option = new JSONObject();
        option.put(IMPORT_ENTITY, entity);
        for (Map<String, Object> row : rows) {
            JSONObject data = (JSONObject) JSON.toJSON(row);
            List<ImportLogger.ImportLog> logs = result.getLogs();
            Object tx = null;
            try {
                if (!plugin.beforeImportData(data, option, logs)) {
                    continue;
                }
                tx = Store.beginTransaction();
                List<Object> pks = plugin.importData(data, option, logs);
                Store.commitTransaction(tx);
                if (pks != null) {
                    result.getPks().addAll(pks);
                }
            } catch (RuntimeException e) {
                if (tx != null) {
                    Store.rollbackTransaction(tx);
                }
                logs.add(new ImportLogger.ImportLog(e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        plugin.afterImportData(result.getPks(), result.getLogs());
        return result;
    }

    /** A new, unsaved record of the entity filled from an import row (refs by {"id":..}, {"number":..} or a number text). */
    public static DynamicObject newRecord(String entity, Map<String, Object> data) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, obj.getDataEntityType(), data);
        return obj;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null || "id".equals(e.getKey()) || v == null) {
                continue;
            }
            if ("ref".equals(p.getType())) {
                obj.set(p.getName(), findRef(p.getRefEntity(), v));
            } else if ("entry".equals(p.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object item : asList(v)) {
                    fill(rows.addNew(), p.getItemType(), (Map<String, Object>) JSON.toJSON(item));
                }
            } else if ("mulref".equals(p.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object item : asList(v)) {
                    rows.addNew().set("fbasedataid", findRef(p.getRefEntity(), item));
                }
            } else {
                obj.set(p.getName(), v);
            }
        }
    }

    private static Collection<?> asList(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof String) {
            return JSON.parseArray((String) v);
        }
        throw new KDBizException("not a list: " + v);
    }

    private static DynamicObject findRef(String entity, Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        QFilter filter;
        if (v instanceof Map && ((Map<?, ?>) v).get("id") != null) {
            filter = new QFilter("id", "=", Store.toLong(((Map<?, ?>) v).get("id")));
        } else if (v instanceof Map && ((Map<?, ?>) v).get("number") != null) {
            filter = new QFilter("number", "=", String.valueOf(((Map<?, ?>) v).get("number")));
        } else if (v instanceof Map) {
            return null;
        } else if (v instanceof Number) {
            filter = new QFilter("id", "=", ((Number) v).longValue());
        } else if (String.valueOf(v).trim().isEmpty()) {
            return null;
        } else {
            filter = new QFilter("number", "=", String.valueOf(v).trim());
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter});
        if (found.length == 0) {
            throw new KDBizException(entity + " " + JSON.toJSONString(v) + " not found.");
        }
        return found[0];
    }

    /**
     * A record's field values as JSON; entries as arrays of rows, multi-refs as arrays, dates as text.
     * A reference is shown by its number (if it has one and {@code refsByNumber}), else by its id.
     */
    public static JSONObject toJson(DynamicObject obj, boolean refsByNumber) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add("mulref".equals(p.getType()) ? refJson(row.getDynamicObject("fbasedataid"), refsByNumber)
                            : toJson(row, refsByNumber));
                }
                json.put(p.getName(), rows);
            } else if (v instanceof DynamicObject) {
                json.put(p.getName(), refJson((DynamicObject) v, refsByNumber));
            } else if (v instanceof Date) {
                json.put(p.getName(), Store.formatDate((Date) v));
            } else {
                json.put(p.getName(), v);
            }
        }
        return json;
    }

    private static Object refJson(DynamicObject ref, boolean refsByNumber) {
        if (ref == null) {
            return null;
        }
        if (refsByNumber && ref.getDataEntityType().getProperty("number") != null) {
            String number = ref.getString("number");
            if (number != null && !number.isEmpty()) {
                return number;
            }
        }
        return ref.getPkValue();
    }
}
