// Stand-in for the host platform's DynamicObject: field values by name, refs, entries and dotted paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** Set on a reference not yet read from the store: it is read on first use of a field other than id. */
    private Object unresolvedPk;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), defaultValue(p));
        }
    }

    /** A reference to the record pk of an entity, read from the store when first used. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.values.put("id", pk);
        ref.unresolvedPk = pk;
        return ref;
    }

    private Object defaultValue(DynamicProperty p) {
        switch (p.getType()) {
            case "entry":
            case "mulref":
                return new DynamicObjectCollection(p.getItemType());
            case "text":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    private void resolve() {
        if (unresolvedPk != null) {
            Object pk = unresolvedPk;
            unresolvedPk = null;
            DynamicObject stored = Store.loadOne(type.getName(), pk);
            if (stored != null) {
                copyValues(stored, this);
                getDataEntityState().setFromDatabase(true);
            }
        }
    }

    /** A deep copy; references in it are new references by pk. */
    public DynamicObject copy() {
        resolve();
        DynamicObject c = new DynamicObject(type);
        copyValues(this, c);
        c.getDataEntityState().setFromDatabase(getDataEntityState().getFromDatabase());
        return c;
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (DynamicProperty p : from.type.getProperties()) {
            Object v = from.values.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                Object pk = ((DynamicObject) v).getPkValue();
                v = isEmptyPk(pk) ? null : reference(p.getRefEntity(), pk);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            to.values.put(p.getName(), v);
        }
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String prop) {
        return type.getProperty(prop) != null;
    }

    public Object get(String prop) {
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (!(head instanceof DynamicObject)) {
                throw new KDException("'" + prop.substring(0, dot) + "' of " + type.getName() + " is not a reference: " + prop);
            }
            return ((DynamicObject) head).get(prop.substring(dot + 1));
        }
        DynamicProperty p = property(prop);
        if (p == null) {
            DynamicObject ref = (DynamicObject) values.get(prop.substring(0, prop.length() - 3));
            return ref == null ? Long.valueOf(0L) : ref.getPkValue();
        }
        if (!"id".equals(prop)) {
            resolve();
        }
        return values.get(prop);
    }

    /** The declared property, or null for a ref's "x_id"; throws for an undeclared name. */
    private DynamicProperty property(String prop) {
        DynamicProperty p = type.getProperty(prop);
        if (p != null) {
            return p;
        }
        if (prop.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(prop.substring(0, prop.length() - 3));
            if (ref != null && ref.isRef()) {
                resolve();
                return null;
            }
        }
        throw new KDException("property '" + prop + "' is not declared in entity " + type.getName());
    }

    public void set(String prop, Object value) {
        int dot = prop.lastIndexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            if (!(head instanceof DynamicObject)) {
                throw new KDException("cannot set " + prop + " of " + type.getName() + ": no object at " + prop.substring(0, dot));
            }
            ((DynamicObject) head).set(prop.substring(dot + 1), value);
            return;
        }
        DynamicProperty p = property(prop);
        if (p == null) {
            p = type.getProperty(prop.substring(0, prop.length() - 3));
        } else if (!"id".equals(prop)) {
            resolve();
        }
        values.put(p.getName(), convert(p, value));
    }

    private Object convert(DynamicProperty p, Object value) {
        switch (p.getType()) {
            case "text":
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                return value == null ? null : value.toString();
            case "boolean":
                return Store.toBoolean(value);
            case "integer":
                return value == null ? null : (Integer) (int) Store.toLong(value);
            case "long":
                return value == null ? null : (Long) Store.toLong(value);
            case "decimal":
                return value == null ? null : Store.toBigDecimal(value);
            case "date":
                return Store.toDate(value);
            case "ref":
                return toRef(p, value);
            case "mulref":
            case "entry":
                return toRows(p, value);
            default:
                return value;
        }
    }

    private static DynamicObject toRef(DynamicProperty p, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Object pk = value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
        if (isEmptyPk(pk)) {
            return null;
        }
        if (!(pk instanceof Number) && !pk.toString().trim().matches("\\d+")) {
            throw new KDException(p.getName() + " takes a DynamicObject or a pk, not: " + value);
        }
        return reference(p.getRefEntity(), Store.toLong(pk));
    }

    private DynamicObjectCollection toRows(DynamicProperty p, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject && ((DynamicObject) item).type == p.getItemType()) {
                    rows.add((DynamicObject) item);
                } else if ("mulref".equals(p.getType())) {
                    rows.addNew().set("fbasedataid", item);
                } else {
                    throw new KDException("an entry row must be a DynamicObject of " + p.getName() + ": " + item);
                }
            }
        } else if (value != null) {
            throw new KDException("not a collection for " + p.getName() + ": " + value);
        }
        return rows;
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public boolean getBoolean(String prop) {
        return Store.toBoolean(get(prop));
    }

    public long getLong(String prop) {
        return Store.toLong(get(prop));
    }

    public int getInt(String prop) {
        return (int) Store.toLong(get(prop));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        return v == null ? BigDecimal.ZERO : Store.toBigDecimal(v);
    }

    public Date getDate(String prop) {
        return Store.toDate(get(prop));
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) get(prop);
    }

    @Override
    public String toString() {
        resolve();
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (DynamicProperty p : type.getProperties()) {
            Object v = values.get(p.getName());
            if (sb.charAt(sb.length() - 1) != '{') {
                sb.append(", ");
            }
            sb.append(p.getName()).append('=');
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                sb.append(ref.getPkValue());
                if (ref.containsProperty("number")) {
                    sb.append('/').append(ref.get("number"));
                }
            } else {
                sb.append(v instanceof Date ? Store.formatDate((Date) v) : v);
            }
        }
        return sb.append('}').toString();
    }
}
