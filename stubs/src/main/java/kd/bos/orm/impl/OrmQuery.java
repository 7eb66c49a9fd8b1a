// Stand-in for the host platform's ORM query engine: runs select lists, QFilters and order-bys
// on the in-memory entity store. A path into an entry collection gives one row per entry (a
// header without entries gives one row with empty entry fields); paths into two collections
// give their cross product per header. A path that ends at a reference gives its id.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.impl.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Runs select lists, QFilters and order-bys in memory over the rows held by EntityStore, whereas
 * the platform's query engine turns them into SQL and runs that on its database.
 */
public final class OrmQuery {

    /** One row: the header and the current entry of each expanded collection path. */
    public static final class Row {
        final DynamicObject header;
        final Map<String, DynamicObject> entries = new HashMap<>();

        Row(DynamicObject header) {
            this.header = header;
        }

        public DynamicObject getHeader() {
            return header;
        }

        /** The value of a property path in this row. */
        public Object value(String path) {
            String p = path.trim();
            if (p.matches("\\d+")) {
                return Long.valueOf(p); // a number as property is the constant, as in "1 = 1"
            }
            String lower = p.toLowerCase(Locale.ROOT);
            DynamicObject start = header;
            String rest = p;
            int best = -1;
            for (Map.Entry<String, DynamicObject> e : entries.entrySet()) {
                String c = e.getKey();
                if ((lower.startsWith(c + ".") || lower.equals(c)) && c.length() > best) {
                    best = c.length();
                    start = e.getValue();
                    rest = lower.equals(c) ? "id" : p.substring(c.length() + 1);
                }
            }
            return navigate(start, rest);
        }
    }

    private OrmQuery() {
    }

    static Object navigate(DynamicObject obj, String path) {
        String[] segs = path.split("\\.");
        Object cur = obj;
        for (int i = 0; i < segs.length; i++) {
            if (cur == null) {
                return null;
            }
            DynamicObject d = (DynamicObject) DynamicObject.resolve(cur);
            if (d == null) {
                return null;
            }
            cur = d.get(segs[i]);
            if (cur instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) cur;
                cur = coll.isEmpty() ? null : coll.get(0);
            }
        }
        return cur instanceof DynamicObject || cur instanceof DynamicObject.Ref ? DynamicObject.idOf(cur) : cur;
    }

    /** The rows of an entity that pass all filters, expanded over the collections that the paths name. */
    public static List<Row> rows(String entity, Set<String> paths, QFilter[] filters) {
        Set<String> all = new LinkedHashSet<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, all);
            }
        }
        List<Row> result = new ArrayList<>();
        for (DynamicObject header : EntityStore.rows(entity)) {
            List<String> colls = collections(header, all);
            List<Row> rows = new ArrayList<>();
            expand(new Row(header), colls, 0, rows);
            for (Row r : rows) {
                if (matches(r, filters)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    private static void collect(QFilter f, Set<String> paths) {
        if (f == null) {
            return;
        }
        paths.add(f.getProperty());
        for (QFilter.QFilterNest n : f.getNests(true)) {
            paths.add(n.getFilter().getProperty());
        }
    }

    /** The collection paths (lower case, outer first) that the given paths go through. */
    private static List<String> collections(DynamicObject header, Set<String> paths) {
        Set<String> colls = new LinkedHashSet<>();
        for (String path : paths) {
            String[] segs = path.trim().toLowerCase(Locale.ROOT).split("\\.");
            DynamicObject cur = header;
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < segs.length - 1 && cur != null; i++) {
                prefix.append(i == 0 ? "" : ".").append(segs[i]);
                Object raw = cur.getRaw(segs[i]);
                if (raw instanceof DynamicObjectCollection) {
                    colls.add(prefix.toString());
                    DynamicObjectCollection c = (DynamicObjectCollection) raw;
                    cur = c.isEmpty() ? null : c.get(0);
                } else {
                    break;
                }
            }
        }
        List<String> list = new ArrayList<>(colls);
        list.sort(Comparator.comparingInt(String::length));
        return list;
    }

    private static void expand(Row row, List<String> colls, int i, List<Row> out) {
        if (i == colls.size()) {
            out.add(row);
            return;
        }
        String c = colls.get(i);
        int dot = c.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? row.header : row.entries.get(c.substring(0, dot));
        Object raw = owner == null ? null : owner.getRaw(c.substring(dot + 1));
        List<DynamicObject> entries = raw instanceof DynamicObjectCollection ? (DynamicObjectCollection) raw : List.of();
        if (entries.isEmpty()) {
            Row r = copy(row);
            r.entries.put(c, null);
            expand(r, colls, i + 1, out);
        }
        for (DynamicObject entry : entries) {
            Row r = copy(row);
            r.entries.put(c, entry);
            expand(r, colls, i + 1, out);
        }
    }

    private static Row copy(Row row) {
        Row r = new Row(row.header);
        r.entries.putAll(row.entries);
        return r;
    }

    public static boolean matches(Row row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(Row row, QFilter f) {
        boolean ok = compare(row.value(f.getProperty()), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            ok = "OR".equals(n.getOp()) ? ok || matches(row, n.getFilter()) : ok && matches(row, n.getFilter());
        }
        return ok;
    }

    /** Compares a field value with a filter value; an empty field equals 0 or "" as the database would. */
    public static boolean compare(Object field, String cp, Object value) {
        value = DynamicObject.idOf(value);
        switch (cp) {
            case "in":
            case "not in":
                boolean in = false;
                for (Object v : QFilter.values(value)) {
                    in |= equal(field, DynamicObject.idOf(v));
                }
                return in == "in".equals(cp);
            case "=":
                return equal(field, value);
            case "!=":
            case "<>":
                return !equal(field, value);
            case "is null":
                return field == null || "".equals(field) || Long.valueOf(0L).equals(field);
            case "is not null":
                return !compare(field, "is null", null);
            case "like":
            case "not like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return (field != null && String.valueOf(field).matches(regex)) == "like".equals(cp);
            default:
                if (field == null || value == null) {
                    return false;
                }
                int c = Expression.compare(field, value);
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("QFilter operator " + cp);
                }
        }
    }

    private static boolean equal(Object field, Object value) {
        if (field == null) {
            return value == null || "".equals(value) || value instanceof Number && ((Number) value).doubleValue() == 0;
        }
        if (value == null) {
            return "".equals(field);
        }
        return Expression.compare(field, value) == 0;
    }

    /** A select query: one result object per row, fields named by alias, else by the expression text. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> items = Expression.splitSelect(selectFields == null ? "" : selectFields);
        Set<String> paths = new LinkedHashSet<>();
        List<Expression> exprs = new ArrayList<>();
        for (String[] item : items) {
            Expression e = Expression.parse(item[0]);
            exprs.add(e);
            paths.addAll(e.fieldNames());
        }
        List<String[]> order = orderBy(orderBys);
        for (String[] o : order) {
            paths.addAll(Expression.parse(o[0]).fieldNames());
        }
        List<Row> rows = rows(entity, paths, filters);
        sort(rows, order);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (Row row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
            for (int i = 0; i < items.size(); i++) {
                o.setRaw(fieldName(items.get(i)), exprs.get(i).eval(row::value));
            }
            result.add(o);
        }
        return result;
    }

    /** A select item's field name: its alias, else its expression text. */
    public static String fieldName(String[] item) {
        return item[1] == null ? item[0].trim() : item[1];
    }

    /** Sorts rows by the {field or expression, "desc" or null} pairs of {@link #orderBy}. */
    public static void sort(List<Row> rows, List<String[]> order) {
        rows.sort((a, b) -> {
            for (String[] o : order) {
                Object x = Expression.parse(o[0]).eval(a::value);
                Object y = Expression.parse(o[0]).eval(b::value);
                int c = Expression.compare(x, y);
                if (c != 0) {
                    return o[1] == null ? c : -c;
                }
            }
            return 0;
        });
    }

    /** "a desc, b" as {field, "desc" or null} pairs. */
    public static List<String[]> orderBy(String orderBys) {
        List<String[]> list = new ArrayList<>();
        if (orderBys != null) {
            for (String part : orderBys.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    list.add(new String[] {w[0], w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? "desc" : null});
                }
            }
        }
        return list;
    }
}
