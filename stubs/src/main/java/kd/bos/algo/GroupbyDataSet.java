/*
 * Stand-in for the host platform's group-by chain of kd.bos.algo (groupBy ... sum/max ... finish),
 * written from the callers in this repository. The result has the group fields, then one column per
 * aggregate named like its field; groups come in order of first appearance.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.impl.Expression;

/**
 * Collects sum and max aggregates, then finish() groups the source rows in one pass by their
 * normalised group-field values (JoinDataSet.keyValue), keeping groups in first-seen order. Sums
 * are added as BigDecimal and converted at the end to Long for integer columns, else BigDecimal;
 * max keeps the largest non-null value by Expression.compare.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    /** An aggregated field, summed or else its maximum taken. */
    private record Agg(String field, boolean sum) {
    }

    private final List<Agg> aggs = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(new Agg(field, true));
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new Agg(field, false));
        return this;
    }

    public DataSet finish() {
        RowMeta m = source.getRowMeta();
        int g = groupFields.length, n = g + aggs.size();
        int[] src = new int[n];
        Field[] out = new Field[n];
        for (int i = 0; i < n; i++) {
            src[i] = m.getFieldIndex(i < g ? groupFields[i] : aggs.get(i - g).field());
            Field f = m.getField(src[i]);
            if (i < g) {
                out[i] = new Field(f.getName(), f.getDataType());
            } else {
                DataType t = f.getDataType();
                if (aggs.get(i - g).sum()) {
                    t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
                }
                out[i] = new Field(aggs.get(i - g).field().trim(), t);
            }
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
                Object v = r[src[i]];
                if (v == null) {
                    continue;
                }
                if (aggs.get(i - g).sum()) {
                    BigDecimal d = (BigDecimal) DataType.BigDecimalType.convertValue(v);
                    acc[i] = acc[i] == null ? d : ((BigDecimal) acc[i]).add(d);
                } else if (acc[i] == null || Expression.compare(v, acc[i]) > 0) {
                    acc[i] = v;
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.values());
        for (Object[] r : rows) {
            for (int i = g; i < n; i++) {
                if (aggs.get(i - g).sum()) {
                    r[i] = out[i].getDataType().convertValue(r[i]);
                }
            }
        }
        return AbstractDataSet.of(new RowMeta(out), rows);
    }
}
