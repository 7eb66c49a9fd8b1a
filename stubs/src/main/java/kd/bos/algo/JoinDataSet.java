/*
 * Stand-in for the host platform's join chain of kd.bos.algo (join/leftJoin ... on ... select ...
 * finish), written from the callers in this repository. Several on() pairs must all match; null keys
 * never match. A left join keeps unmatched left rows with null right columns.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Records equality key pairs through on() and the output columns through select(), then finish()
 * indexes the right rows in a hash map by their normalised key values and probes it with each left
 * row. Keys are normalised by keyValue, so numbers match by value and dates by time; a row with
 * any null key part matches nothing.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** The output columns: these left fields, then these right fields (all fields when null). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        String[] lf = leftFields == null ? lm.getFieldNames() : leftFields;
        String[] rf = rightFields == null ? rm.getFieldNames() : rightFields;
        int[] lk = new int[on.size()], rk = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        Field[] out = new Field[lf.length + rf.length];
        int[] src = new int[out.length];
        for (int i = 0; i < out.length; i++) {
            RowMeta m = i < lf.length ? lm : rm;
            String[] item = kd.bos.algo.impl.Expression.splitSelect(i < lf.length ? lf[i] : rf[i - lf.length]).get(0);
            src[i] = m.getFieldIndex(item[0]);
            out[i] = new Field(item[1] != null ? item[1] : m.getField(src[i]).getName(), m.getField(src[i]).getDataType());
        }
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] r : AbstractDataSet.rowsOf(right)) {
            List<Object> k = key(r, rk);
            if (k != null) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : AbstractDataSet.rowsOf(left)) {
            List<Object> k = key(l, lk);
            List<Object[]> matches = k == null ? null : byKey.get(k);
            if (matches == null && leftJoin) {
                matches = Arrays.asList(new Object[][] {null});
            }
            for (Object[] r : matches == null ? List.<Object[]>of() : matches) {
                Object[] v = new Object[out.length];
                for (int i = 0; i < out.length; i++) {
                    v[i] = i < lf.length ? l[src[i]] : r == null ? null : r[src[i]];
                }
                rows.add(v);
            }
        }
        return AbstractDataSet.of(new RowMeta(out), rows);
    }

    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = keyValue(row[i]);
            if (v == null) {
                return null;
            }
            k.add(v);
        }
        return k;
    }

    /** A value normalised for grouping and joining: numbers by value, dates by time. */
    public static Object keyValue(Object v) {
        if (v instanceof Number) {
            BigDecimal d = (BigDecimal) DataType.BigDecimalType.convertValue(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }
}
