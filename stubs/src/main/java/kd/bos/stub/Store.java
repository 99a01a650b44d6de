// Stub-only: the in-memory database behind the host stand-in (records per entity by Long pk, transactions).
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final long FIRST_PK = 100000L;
    private static Map<String, TreeMap<Long, DynamicObject>> data = new HashMap<>();
    private static long nextPk = FIRST_PK;
    private static final Deque<Tx> TXS = new ArrayDeque<>();

    /** A transaction: the state at its begin, the saves made in it, and the saves that must survive its rollback. */
    private static final class Tx {
        final Map<String, TreeMap<Long, DynamicObject>> snapshot = snapshot();
        final boolean requiresNew;
        final List<Object[]> journal = new ArrayList<>();
        final List<Object[]> survivors = new ArrayList<>();

        Tx(boolean requiresNew) {
            this.requiresNew = requiresNew;
        }
    }

    private Store() {
    }

    public static synchronized void reset() {
        data = new HashMap<>();
        nextPk = FIRST_PK;
        TXS.clear();
    }

    /** {"entity": [ {field: value, ref: id, mulref: [ids], entry: [ {row} ]} ]}; records keep the ids given. */
    public static synchronized void seed(JSONObject dataByEntity) {
        for (String entity : dataByEntity.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray records = dataByEntity.getJSONArray(entity);
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                objs.add(fromJson(type, records.getJSONObject(i)));
            }
            save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String field : json.keySet()) {
            DynamicProperty p = type.getProperty(field);
            if (p != null && "entry".equals(p.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
                JSONArray array = json.getJSONArray(field);
                for (int i = 0; i < array.size(); i++) {
                    DynamicObject row = fromJson(p.getItemType(), array.getJSONObject(i));
                    if (!array.getJSONObject(i).containsKey("seq")) {
                        row.set("seq", i + 1);
                    }
                    rows.add(row);
                }
            } else {
                obj.set(field, json.get(field));
            }
        }
        return obj;
    }

    /** Saves whole records: gives pks to new records and new rows, stores a copy and returns the objects. */
    public static synchronized Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (!(obj.getDataEntityType() instanceof MainEntityType)) {
                throw new KDException("only records of an entity can be saved, not rows of " + obj.getDataEntityType().getName());
            }
            assignPks(obj);
            String entity = obj.getDataEntityType().getName();
            Long pk = (Long) obj.getPkValue();
            DynamicObject stored = obj.copy();
            stored.getDataEntityState().setFromDatabase(true);
            put(entity, pk, stored);
            if (!TXS.isEmpty()) {
                TXS.peek().journal.add(new Object[]{entity, pk, stored});
            }
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objs;
    }

    private static void assignPks(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || toLong(pk) == 0L) {
            obj.set("id", nextPk++);
        } else {
            long id = toLong(pk);
            obj.set("id", id);
            nextPk = Math.max(nextPk, id + 1);
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p.isCollection()) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignPks(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    private static void put(String entity, Long pk, DynamicObject stored) {
        TreeMap<Long, DynamicObject> records = data.get(entity);
        if (records == null) {
            records = new TreeMap<>();
            data.put(entity, records);
        }
        records.put(pk, stored);
    }

    /** Copies of the records of an entity that pass all filters (null filters are skipped), by pk. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        TreeMap<Long, DynamicObject> records = data.get(entity);
        if (records == null) {
            return result;
        }
        for (DynamicObject stored : new ArrayList<>(records.values())) {
            DynamicObject obj = stored.copy();
            boolean ok = true;
            for (int i = 0; filters != null && i < filters.length && ok; i++) {
                ok = filters[i] == null || filters[i].test(obj);
            }
            if (ok) {
                result.add(obj);
            }
        }
        return result;
    }

    /** A copy of one record, or null. */
    public static synchronized DynamicObject loadOne(String entity, Object pk) {
        TreeMap<Long, DynamicObject> records = data.get(entity);
        if (records == null || pk == null) {
            return null;
        }
        DynamicObject stored = records.get(toLong(pk));
        return stored == null ? null : stored.copy();
    }

    public static synchronized Object beginTransaction() {
        Tx tx = new Tx(false);
        TXS.push(tx);
        return tx;
    }

    /** A new transaction whose committed saves survive the rollback of the transactions around it. */
    public static synchronized Object beginRequiresNew() {
        Tx tx = new Tx(true);
        TXS.push(tx);
        return tx;
    }

    public static synchronized void commitTransaction(Object token) {
        Tx tx = (Tx) token;
        if (!TXS.remove(tx)) {
            return;
        }
        Tx outer = TXS.peek();
        if (outer != null) {
            (tx.requiresNew ? outer.survivors : outer.journal).addAll(tx.journal);
            outer.survivors.addAll(tx.survivors);
        }
    }

    public static synchronized void rollbackTransaction(Object token) {
        Tx tx = (Tx) token;
        if (!TXS.remove(tx)) {
            return;
        }
        data = tx.snapshot;
        for (Object[] save : tx.survivors) {
            put((String) save[0], (Long) save[1], (DynamicObject) save[2]);
        }
        Tx outer = TXS.peek();
        if (outer != null) {
            outer.survivors.addAll(tx.survivors);
        }
    }

    private static Map<String, TreeMap<Long, DynamicObject>> snapshot() {
        Map<String, TreeMap<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, TreeMap<Long, DynamicObject>> e : data.entrySet()) {
            copy.put(e.getKey(), new TreeMap<>(e.getValue()));
        }
        return copy;
    }

    // Value conversions shared by DynamicObject and QFilter.

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** A Date from a Date, epoch millis, or text "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss". */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new KDException("not a date: " + s);
        }
    }

    public static String formatDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = f.format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }
}
