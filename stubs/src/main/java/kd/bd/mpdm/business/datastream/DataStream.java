// Stand-in for the master-data module's data stream: a DataSet of the in-memory engine with the
// stream operations the callers chain. Functions get copies of the rows; groups come in the order
// their keys first appear, keys compared as the engine's joins compare them.
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.Tuple;

public class DataStream {

    private final DataSet dataSet;

    DataStream(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    DataSet dataSet() {
        return dataSet;
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    public DataStream copy() {
        return new DataStream(dataSet.copy());
    }

    public JoinDataStream join(DataStream right) {
        return new JoinDataStream(dataSet.join(right.dataSet), getRowMeta().getFieldCount());
    }

    public JoinDataStream leftJoin(DataStream right) {
        return new JoinDataStream(dataSet.leftJoin(right.dataSet), getRowMeta().getFieldCount());
    }

    public DataStream reduceGroup(String[] keys, CommonGroupReduceFunction fn) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups(dataSet, keys).values()) {
            fn.reduce(group.iterator(), out::add);
        }
        return new DataStream(AbstractDataSet.of(fn.getResultRowMeta(), out));
    }

    /** Calls the function once for every key found on either side; the stand-in does not use the flag. */
    public DataStream coGroup(DataStream right, List<Tuple<String, String>> on, CommonCoGroupFunction fn, boolean flag) {
        String[] leftKeys = on.stream().map(t -> t.item1).toArray(String[]::new);
        String[] rightKeys = on.stream().map(t -> t.item2).toArray(String[]::new);
        Map<List<Object>, List<Object[]>> left = groups(dataSet, leftKeys);
        Map<List<Object>, List<Object[]>> rights = groups(right.dataSet, rightKeys);
        Set<List<Object>> keys = new LinkedHashSet<>(left.keySet());
        keys.addAll(rights.keySet());
        List<Object[]> out = new ArrayList<>();
        for (List<Object> key : keys) {
            fn.coGroup(left.getOrDefault(key, List.of()).iterator(), rights.getOrDefault(key, List.of()).iterator(), out::add);
        }
        return new DataStream(AbstractDataSet.of(fn.getResultRowMeta(), out));
    }

    private static Map<List<Object>, List<Object[]>> groups(DataSet ds, String[] keys) {
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = ds.getRowMeta().getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : AbstractDataSet.rowsOf(ds)) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                key.add(JoinDataSet.keyValue(row[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row.clone());
        }
        return groups;
    }
}
