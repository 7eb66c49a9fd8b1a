// Stand-in for the host platform's database: one in-memory H2 database. A table that the SQL
// names is created from the DDL resource "ddl/<table>.sql" on first use. A DDL declares its table
// a view of an entity ("-- view: entity") or of an entry collection ("-- view: entity.entry",
// keys fid and fentryid, or those of a "-- keys:" line), and may map columns to properties
// ("-- map: fcreateorgid=createorg"); any other column f<name> is property <name>. Before a
// statement, the tables it names are filled from the store; after a statement that writes,
// their rows go back into the store.
package kd.bos.db.impl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.impl.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

public final class TableViews {
    private static final Pattern TABLE = Pattern.compile("\\b(t_[a-z0-9_]+)\\b", Pattern.CASE_INSENSITIVE);
    private static final Map<String, View> VIEWS = new HashMap<>();
    private static final Set<String> CREATED = new HashSet<>();
    private static Connection connection;

    /** A table kept as a view of an entity's headers or of an entry collection. */
    private static final class View {
        String table;
        String entity;
        String[] path = new String[0];
        List<String> keys = new ArrayList<>();
        Map<String, String> props = new LinkedHashMap<>();
        Map<String, Integer> types = new LinkedHashMap<>();
    }

    private TableViews() {
    }

    public static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }

    /** Creates and fills the tables that the SQL names; returns the views among them. */
    public static synchronized List<String> before(String sql) {
        List<String> views = new ArrayList<>();
        Matcher m = TABLE.matcher(sql);
        Set<String> tables = new LinkedHashSet<>();
        while (m.find()) {
            tables.add(m.group(1).toLowerCase(Locale.ROOT));
        }
        try {
            for (String table : tables) {
                create(table);
                if (VIEWS.containsKey(table)) {
                    // Each statement first empties the view's table and reloads it from the store.
                    // Rows written straight into it last only if after copies them back, unlike a
                    // real table.
                    fill(VIEWS.get(table));
                    views.add(table);
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
        return views;
    }

    /** Writes the rows of the given view tables back into the store. */
    public static synchronized void after(List<String> views) {
        try {
            for (String table : views) {
                store(VIEWS.get(table));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void create(String table) throws SQLException, IOException {
        if (!CREATED.add(table)) {
            return;
        }
        String ddl;
        try (InputStream in = TableViews.class.getResourceAsStream("/ddl/" + table + ".sql")) {
            // With no DDL resource the table is never created, and CREATED already holds its name,
            // so no later statement retries and H2 rejects any SQL that names it.
            if (in == null) {
                return;
            }
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = connection().createStatement()) {
            st.execute(ddl);
        }
        View view = null;
        for (String line : ddl.split("\n")) {
            line = line.trim();
            if (line.startsWith("-- view:")) {
                view = new View();
                view.table = table;
                String[] parts = line.substring(8).trim().split("\\.");
                view.entity = parts[0];
                view.path = java.util.Arrays.copyOfRange(parts, 1, parts.length);
                view.keys.add("fid");
                if (view.path.length > 0) {
                    view.keys.add("fentryid");
                }
            } else if (line.startsWith("-- keys:") && view != null) {
                view.keys.clear();
                for (String k : line.substring(8).split(",")) {
                    view.keys.add(k.trim().toLowerCase(Locale.ROOT));
                }
            } else if (line.startsWith("-- map:") && view != null) {
                for (String pair : line.substring(7).split(",")) {
                    String[] kv = pair.trim().split("=");
                    view.props.put(kv[0].trim().toLowerCase(Locale.ROOT), kv[1].trim());
                }
            }
        }
        if (view == null) {
            // A DDL without a "-- view:" line gives an ordinary H2 table. It is never filled from
            // or copied to the store, so it keeps its rows like a real table.
            return;
        }
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String col = md.getColumnName(i).toLowerCase(Locale.ROOT);
                view.types.put(col, md.getColumnType(i));
                if (!view.keys.contains(col)) {
                    view.props.putIfAbsent(col, col.startsWith("f") ? col.substring(1) : col);
                }
            }
        }
        VIEWS.put(table, view);
    }

    /** The objects a view's rows stand for: [header, entry, sub-entry, ...] chains. */
    private static List<DynamicObject[]> chains(View view) {
        List<DynamicObject[]> chains = new ArrayList<>();
        for (DynamicObject header : EntityStore.rows(view.entity)) {
            List<DynamicObject[]> level = new ArrayList<>();
            level.add(new DynamicObject[] {header});
            for (String coll : view.path) {
                List<DynamicObject[]> next = new ArrayList<>();
                for (DynamicObject[] chain : level) {
                    Object raw = chain[chain.length - 1].getRaw(coll);
                    if (raw instanceof DynamicObjectCollection) {
                        for (DynamicObject entry : (DynamicObjectCollection) raw) {
                            DynamicObject[] longer = java.util.Arrays.copyOf(chain, chain.length + 1);
                            longer[chain.length] = entry;
                            next.add(longer);
                        }
                    }
                }
                level = next;
            }
            chains.addAll(level);
        }
        return chains;
    }

    private static void fill(View view) throws SQLException {
        try (Statement st = connection().createStatement()) {
            st.execute("delete from " + view.table);
        }
        List<String> cols = new ArrayList<>(view.keys);
        cols.addAll(view.props.keySet());
        String sql = "insert into " + view.table + " (" + String.join(",", cols) + ") values ("
                + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (DynamicObject[] chain : chains(view)) {
                int i = 1;
                for (int k = 0; k < view.keys.size(); k++) {
                    // Key columns take the pk of the header, then the entry, and so on down the
                    // chain; with a "-- keys:" line longer than the chain, the extra keys are
                    // null.
                    ps.setObject(i++, k < chain.length ? DynamicObject.toLong(chain[k].getPkValue()) : null);
                }
                DynamicObject obj = chain[chain.length - 1];
                for (Map.Entry<String, String> col : view.props.entrySet()) {
                    ps.setObject(i++, toColumn(DynamicObject.idOf(obj.getRaw(col.getValue())), view.types.get(col.getKey())));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static Object toColumn(Object v, Integer type) {
        if (v == null || type == null) {
            return v;
        }
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
                return v instanceof Number || v instanceof String && !((String) v).isEmpty() ? DynamicObject.toLong(v) : null;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return v instanceof BigDecimal ? v : v instanceof Number ? new BigDecimal(v.toString()) : v;
            case Types.TIMESTAMP:
            case Types.DATE:
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
            case Types.BOOLEAN:
                return Expression.truthy(v);
            default:
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                        : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v instanceof Date ? v : v.toString();
        }
    }

    /** A column value as the store keeps it: CLOBs as text, timestamps as Dates. */
    public static Object read(ResultSet rs, int col) throws SQLException {
        Object v = rs.getObject(col);
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.temporal.TemporalAccessor) {
            return rs.getTimestamp(col) == null ? null : new Date(rs.getTimestamp(col).getTime());
        }
        return v;
    }

    private static void store(View view) throws SQLException {
        Map<Long, List<Map<String, Object>>> byHeader = new LinkedHashMap<>();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("select * from " + view.table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnName(i).toLowerCase(Locale.ROOT), read(rs, i));
                }
                // Rows are grouped by the first key column, the header id; a null or empty header
                // id groups under 0.
                byHeader.computeIfAbsent(DynamicObject.toLong(row.get(view.keys.get(0))), k -> new ArrayList<>()).add(row);
            }
        }
        List<Long> gone = new ArrayList<>();
        for (DynamicObject header : EntityStore.rows(view.entity)) {
            long id = DynamicObject.toLong(header.getPkValue());
            if (!byHeader.containsKey(id)) {
                // For a header view, saved headers with no row are passed to EntityStore.delete.
                // For an entry view, such a header gets an empty row list instead, so prune drops
                // its entries at the deepest level.
                if (view.path.length == 0) {
                    gone.add(id);
                } else {
                    byHeader.put(id, new ArrayList<>());
                }
            }
        }
        EntityStore.delete(view.entity, gone);
        for (Map.Entry<Long, List<Map<String, Object>>> e : byHeader.entrySet()) {
            DynamicObject header = EntityStore.find(view.entity, e.getKey());
            if (header == null) {
                header = new DynamicObject(new DynamicObjectType(view.entity));
                header.set("id", e.getKey());
            }
            if (view.path.length == 0) {
                apply(view, header, e.getValue().get(0));
            } else {
                Set<Long> kept = new HashSet<>();
                for (Map<String, Object> row : e.getValue()) {
                    DynamicObject obj = header;
                    for (int level = 0; level < view.path.length; level++) {
                        long id = DynamicObject.toLong(row.get(view.keys.get(level + 1)));
                        obj = entry(obj.getDynamicObjectCollection(view.path[level]), id);
                        kept.add(id);
                    }
                    apply(view, obj, row);
                }
                prune(header, view.path, 0, kept);
            }
            EntityStore.save(header);
        }
    }

    private static DynamicObject entry(DynamicObjectCollection coll, long id) {
        for (DynamicObject entry : coll) {
            if (DynamicObject.toLong(entry.getPkValue()) == id) {
                return entry;
            }
        }
        DynamicObject entry = coll.addNew();
        entry.set("id", id);
        return entry;
    }

    /** Drops the entries at the view's deepest level whose rows were deleted. */
    private static void prune(DynamicObject obj, String[] path, int level, Set<Long> kept) {
        DynamicObjectCollection coll = obj.getDynamicObjectCollection(path[level]);
        if (level == path.length - 1) {
            coll.removeIf(entry -> !kept.contains(DynamicObject.toLong(entry.getPkValue())));
        } else {
            coll.forEach(entry -> prune(entry, path, level + 1, kept));
        }
    }

    private static void apply(View view, DynamicObject obj, Map<String, Object> row) {
        for (Map.Entry<String, String> col : view.props.entrySet()) {
            Object v = row.get(col.getKey());
            String prop = col.getValue();
            Object old = obj.getRaw(prop);
            // A null column is skipped for a property that neither this object nor its type has
            // ever had, so a fill and store round trip adds no empty properties.
            if (v == null && !obj.containsProperty(prop)) {
                continue;
            }
            // Over a reference property, an unchanged id keeps the old object or Ref. Any other id
            // becomes a Ref with the old entity name, or null for id 0.
            if (old instanceof DynamicObject || old instanceof DynamicObject.Ref) {
                if (v != null && DynamicObject.toLong(v) == DynamicObject.toLong(old)) {
                    continue;
                }
                String entity = old instanceof DynamicObject ? ((DynamicObject) old).getDataEntityType().getName()
                        : ((DynamicObject.Ref) old).entity;
                v = v == null || DynamicObject.toLong(v) == 0L ? null : new DynamicObject.Ref(entity, DynamicObject.toLong(v));
            } else if (old instanceof Boolean && v instanceof String) {
                v = Expression.truthy(v);
            }
            obj.setRaw(prop, v);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = DynamicObject.idOf(params[i]);
            // Plain Dates are bound as Timestamps so H2 receives a JDBC timestamp, matching how
            // toColumn fills date columns.
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
    }
}
