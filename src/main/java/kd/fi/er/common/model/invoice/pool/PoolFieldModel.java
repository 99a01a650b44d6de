package kd.fi.er.common.model.invoice.pool;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A part of a billing pool record: the values set on it, keyed by the er_billingpool field they go to.
 */
public abstract class PoolFieldModel {

    /**
     * Insertion order is kept. Setting the same field again replaces its value but keeps its first
     * position.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected void put(String field, Object value) {
        values.put(field, value);
    }

    /** A reference id; null or 0 means no reference. */
    protected void putId(String field, Long id) {
        // An id of 0 is stored as null, so the pool record gets no reference rather than id 0.
        values.put(field, id == null || id == 0L ? null : id);
    }

    protected Object get(String field) {
        return values.get(field);
    }

    public Map<String, Object> getValues() {
        // This returns the live map, so changes made through it change the model.
        return values;
    }
}
