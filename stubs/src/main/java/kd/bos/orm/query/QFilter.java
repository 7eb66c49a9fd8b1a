// Stand-in for the host platform's query filter: "property cp value", with and/or nests that
// change the filter they are called on. The stand-in's ORM evaluates it on store rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

/**
 * Holds one property, comparison and value, with the comparison trimmed and lowercased, plus a
 * list of filters joined by and/or; both join methods skip null and return the same object, so
 * chained calls build one tree. getNests flattens that tree depth first, and toString renders it
 * with quoted strings and parenthesised lists for comparisons containing "in".
 */
public class QFilter {

    /** One filter joined to this one by "AND" or "OR". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    /** The joined filters; with {@code recursive}, those of the joined filters too. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (recursive) {
                all.addAll(nest.filter.getNests(true));
            }
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The values of an "in" operand, whatever collection or array holds them. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        String v;
        if (cp.contains("in")) {
            StringJoiner j = new StringJoiner(",", "(", ")");
            for (Object o : values(value)) {
                j.add(o instanceof String ? "'" + o + "'" : String.valueOf(o));
            }
            v = j.toString();
        } else {
            v = value instanceof String ? "'" + value + "'" : String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(v);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }
}
