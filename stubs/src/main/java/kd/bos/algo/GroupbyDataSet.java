/*
 * Stand-in for the host platform's group-by chain of kd.bos.algo (groupBy ... sum/max/min/count ...
 * finish), written from the callers in this repository. The result has the group fields, then one
 * column per aggregate named like its field; groups come in order of first appearance.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.impl.Expression;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggs = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(new String[] {"sum", field, field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new String[] {"max", field, field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggs.add(new String[] {"min", field, field});
        return this;
    }

    public GroupbyDataSet count() {
        aggs.add(new String[] {"count", null, "count"});
        return this;
    }

    public DataSet finish() {
        RowMeta m = source.getRowMeta();
        int g = groupFields.length, n = g + aggs.size();
        int[] src = new int[n];
        Field[] out = new Field[n];
        for (int i = 0; i < n; i++) {
            String[] a = i < g ? null : aggs.get(i - g);
            String f = i < g ? groupFields[i].trim() : a[1];
            src[i] = f == null ? -1 : m.getFieldIndex(f);
            DataType t = src[i] < 0 ? DataType.LongType : m.getField(src[i]).getDataType();
            if (a != null && a[0].equals("sum")) {
                t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
            }
            out[i] = new Field(i < g ? m.getField(src[i]).getName() : a[2].trim(), t);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : AbstractDataSet.rowsOf(source)) {
            List<Object> k = new ArrayList<>(g);
            for (int i = 0; i < g; i++) {
                k.add(JoinDataSet.keyValue(r[src[i]]));
            }
            Object[] acc = groups.get(k);
            if (acc == null) {
                acc = new Object[n];
                for (int i = 0; i < g; i++) {
                    acc[i] = r[src[i]];
                }
                groups.put(k, acc);
            }
            for (int i = g; i < n; i++) {
                String kind = aggs.get(i - g)[0];
                Object v = src[i] < 0 ? null : r[src[i]];
                if (kind.equals("count")) {
                    acc[i] = acc[i] == null ? 1L : (Long) acc[i] + 1;
                } else if (v != null) {
                    if (kind.equals("sum")) {
                        BigDecimal d = (BigDecimal) DataType.BigDecimalType.convertValue(v);
                        acc[i] = acc[i] == null ? d : ((BigDecimal) acc[i]).add(d);
                    } else {
                        int c = acc[i] == null ? 0 : Expression.compare(v, acc[i]);
                        if (acc[i] == null || (kind.equals("max") ? c > 0 : c < 0)) {
                            acc[i] = v;
                        }
                    }
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.values());
        for (Object[] r : rows) {
            for (int i = g; i < n; i++) {
                if (aggs.get(i - g)[0].equals("sum")) {
                    r[i] = out[i].getDataType().convertValue(r[i]);
                }
            }
        }
        return AbstractDataSet.of(new RowMeta(out), rows);
    }
}
