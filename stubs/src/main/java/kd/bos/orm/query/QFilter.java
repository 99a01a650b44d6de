// Stand-in for the host platform's query filter, evaluated against the in-memory store's records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

public class QFilter implements Serializable {
    /**
     * Compare types outside this set, such as is null, throw here, though the platform's QFilter
     * accepts them.
     */
    private static final Set<String> OPS = new HashSet<>(Arrays.asList(
            "=", "!=", "<>", "in", "not in", "like", "not like", ">", "<", ">=", "<="));
    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one, evaluated left to right: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        String op = compareType == null ? "" : compareType.trim().toLowerCase().replaceAll("\\s+", " ");
        if (!OPS.contains(op)) {
            throw new IllegalArgumentException("unsupported compare type: " + compareType);
        }
        this.property = property.trim();
        this.cp = op;
        this.value = value;
    }

    public static QFilter like(String property, String pattern) {
        return new QFilter(property, "like", pattern);
    }

    public QFilter and(String property, String compareType, Object value) {
        return and(new QFilter(property, compareType, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a record passes; a path through an entry matches when any row does. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> leaves = new ArrayList<>();
        collect(obj, property.split("\\."), 0, leaves);
        for (Object leaf : leaves) {
            if (matches(leaf)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object cur, String[] path, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(i == path.length && row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row, path, i, out);
            }
        } else if (i == path.length || cur == null) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
        } else if (cur instanceof DynamicObject) {
            collect(((DynamicObject) cur).get(path[i]), path, i + 1, out);
        } else {
            throw new IllegalArgumentException("filter path goes through a plain value: " + String.join(".", path));
        }
    }

    private boolean matches(Object leaf) {
        switch (cp) {
            case "=":
                return eq(leaf, value);
            case "!=":
            case "<>":
                return !eq(leaf, value);
            case "in":
                return in(leaf);
            case "not in":
                return !in(leaf);
            case "like":
                return like(leaf);
            case "not like":
                return !like(leaf);
            default:
                Integer c = compare(leaf, value);
                if (c == null) {
                    return false;
                }
                return ">".equals(cp) ? c > 0 : "<".equals(cp) ? c < 0 : ">=".equals(cp) ? c >= 0 : c <= 0;
        }
    }

    private boolean in(Object leaf) {
        for (Object v : values(value)) {
            if (eq(leaf, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object leaf) {
        if (leaf == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : value.toString().toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(leaf.toString()).matches();
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return v == null ? new ArrayList<>() : Arrays.asList(v);
    }

    private static Object norm(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return isEmpty(a) && isEmpty(b);
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || Boolean.FALSE.equals(v)
                || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    /** Compares booleans, numbers and dates by value (text is read as one), else text; null if incomparable. */
    private static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Store.toBoolean(a), Store.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Store.toDate(a).compareTo(Store.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return Store.toBigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp.toUpperCase()).append(' ').append(text(value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0].toString().toUpperCase()).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : values(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(text(item));
            }
            return sb.append(')').toString();
        }
        return v instanceof String ? "'" + v + "'" : v instanceof Date ? "'" + Store.formatDate((Date) v) + "'" : String.valueOf(v);
    }
}
