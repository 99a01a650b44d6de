// Stand-in for the host platform's query helper: reads the in-memory store.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    /** The matching records (whole records: selectFields is not applied), by pk. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(Store.load(entityName, filters));
        return rows;
    }

    /**
     * selectFields is ignored here as well, so the result is the whole stored record, where the
     * platform returns a row that holds only the selected fields.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    /** orderBy: comma-separated fields, each optionally followed by asc / desc. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // selectFields and algoKey are not used: each Row reads any field of the whole record,
        // where the platform's data set carries only the selected fields.
        List<DynamicObject> found = Store.load(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                final String field = words[0];
                Comparator<DynamicObject> c = (x, y) -> compare(x.get(field), y.get(field));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        return new DataSet() {
            private Iterator<DynamicObject> it = found.iterator();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                final DynamicObject obj = it.next();
                return obj::get;
            }

            @Override
            public void close() {
                // a closed result set holds no more rows
                it = Collections.emptyIterator();
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
