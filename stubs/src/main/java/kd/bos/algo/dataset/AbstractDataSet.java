/*
 * Stand-in for the host platform's kd.bos.algo.dataset.AbstractDataSet, written from the callers in
 * this repository: the in-memory DataSet of the engine. It holds an unchanging list of value arrays
 * and a RowMeta plus a read cursor; every operation builds a new DataSet from all the rows.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expression;

/**
 * Keeps a RowMeta and a row list, with a cursor that only next() moves; transformations read the
 * whole list through rows(), which throws once close() has been called, and most wrap their result
 * with of() as a new DataSet. filter, select, addFields and orderBy evaluate Expression trees per
 * row through resolver(), which looks columns up by name in this DataSet's RowMeta. project copies
 * plain columns with their type and types computed columns from their values via typeOf, falling
 * back to evaluating on sample values when all are null. groupBy, join and leftJoin only check
 * that the DataSet is open before handing it to the builder classes, which read rows later through
 * rowsOf. Copied, filtered, ordered, unioned and top results reuse the same row arrays rather than
 * copying them.
 */
public abstract class AbstractDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;
    private volatile boolean closed;

    protected AbstractDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
        AlgoContext.track(this);
    }

    /** A DataSet over these rows; the list must not change afterwards. */
    public static AbstractDataSet of(RowMeta meta, List<Object[]> rows) {
        return new AbstractDataSet(meta, rows) {
        };
    }

    /** All rows of a DataSet as value arrays, without moving its cursor; every DataSet is one of these. */
    public static List<Object[]> rowsOf(DataSet ds) {
        return ((AbstractDataSet) ds).rows();
    }

    private List<Object[]> rows() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public synchronized boolean hasNext() {
        return cursor < rows().size();
    }

    @Override
    public synchronized Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no more rows");
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return rows().isEmpty();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public DataSet copy() {
        return of(meta, rows());
    }

    @Override
    public DataSet select(String fields) {
        return project(Expression.splitSelect(fields));
    }

    @Override
    public DataSet filter(String expr) {
        Expression e = Expression.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (Expression.truthy(e.eval(resolver(r)))) {
                out.add(r);
            }
        }
        return of(meta, out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        List<String[]> items = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            items.add(new String[] {name, null});
        }
        for (int i = 0; i < exprs.length; i++) {
            if (meta.getFieldIndex(aliases[i], false) >= 0) {
                throw new IllegalArgumentException("field '" + aliases[i] + "' already exists");
            }
            items.add(new String[] {exprs[i], aliases[i]});
        }
        return project(items);
    }

    /** Columns from {expression, alias} pairs; a plain field keeps its type, a computed one gets the type of its values. */
    private DataSet project(List<String[]> items) {
        List<Object[]> src = rows();
        int n = items.size();
        int[] plain = new int[n];
        Expression[] exprs = new Expression[n];
        for (int i = 0; i < n; i++) {
            plain[i] = meta.getFieldIndex(items.get(i)[0], false);
            exprs[i] = plain[i] >= 0 ? null : Expression.parse(items.get(i)[0]);
        }
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] r : src) {
            Object[] v = new Object[n];
            Function<String, Object> res = resolver(r);
            for (int i = 0; i < n; i++) {
                v[i] = plain[i] >= 0 ? r[plain[i]] : exprs[i].eval(res);
            }
            out.add(v);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String name = items.get(i)[1] != null ? items.get(i)[1] : items.get(i)[0];
            DataType t = plain[i] >= 0 ? meta.getField(plain[i]).getDataType() : typeOf(out, i, exprs[i]);
            fields[i] = new Field(name.trim(), t);
            if (plain[i] < 0) {
                for (Object[] v : out) {
                    v[i] = t.convertValue(v[i]);
                }
            }
        }
        return of(new RowMeta(fields), out);
    }

    /** The common type of a computed column's values; for no values, of the expression on sample values. */
    private DataType typeOf(List<Object[]> values, int col, Expression e) {
        DataType t = null;
        for (Object[] v : values) {
            if (v[col] != null) {
                DataType d = DataType.of(v[col].getClass());
                if (t == null || t == d) {
                    t = d;
                } else if (t.isNumber() && d.isNumber()) {
                    boolean integral = (t == DataType.LongType || t == DataType.IntegerType)
                            && (d == DataType.LongType || d == DataType.IntegerType);
                    t = integral ? DataType.LongType : DataType.BigDecimalType;
                } else {
                    return DataType.AnyType;
                }
            }
        }
        if (t != null) {
            return t;
        }
        try {
            Object v = e.eval(name -> sample(meta.getField(name).getDataType()));
            return v == null ? DataType.AnyType : DataType.of(v.getClass());
        } catch (RuntimeException notTypable) {
            return DataType.AnyType;
        }
    }

    private static Object sample(DataType t) {
        if (t == DataType.StringType) {
            return "1";
        }
        if (t == DataType.BooleanType) {
            return Boolean.TRUE;
        }
        if (t == DataType.DateType || t == DataType.TimestampType) {
            return t.convertValue(new Date(0));
        }
        return t.isNumber() ? t.convertValue(1) : null;
    }

    private Function<String, Object> resolver(Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Expression> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String f : fields) {
            for (String[] item : Expression.splitSelect(f)) {
                keys.add(Expression.parse(item[0]));
                desc.add(item[1] != null && item[1].equalsIgnoreCase("desc"));
            }
        }
        List<Object[][]> keyed = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] k = new Object[keys.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = keys.get(i).eval(resolver(r));
            }
            keyed.add(new Object[][] {k, r});
        }
        Comparator<Object[][]> cmp = (a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                int c = Expression.compare(a[0][i], b[0][i]);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        };
        keyed.sort(cmp);
        List<Object[]> out = new ArrayList<>(keyed.size());
        for (Object[][] k : keyed) {
            out.add(k[1]);
        }
        return of(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        rows();
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        rows();
        return new JoinDataSet(this, right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        rows();
        return new JoinDataSet(this, right, true);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows());
        for (DataSet o : others) {
            if (o.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of DataSets with different columns: " + meta + " and "
                        + o.getRowMeta());
            }
            out.addAll(rowsOf(o));
        }
        return of(meta, out);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> all = rows();
        return of(meta, new ArrayList<>(all.subList(0, Math.min(Math.max(n, 0), all.size()))));
    }

    @Override
    public DataSet map(MapFunction fn) {
        RowMeta out = fn.getResultRowMeta();
        List<Object[]> mapped = new ArrayList<>();
        for (Object[] r : rows()) {
            mapped.add(Arrays.copyOf(fn.map(new Row(meta, r)), out.getFieldCount()));
        }
        return of(out, mapped);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(meta, rows(), hint);
    }
}
