/*
 * Stand-in for the host platform's kd.bos.algo.DataSetBuilder, written from the callers in this
 * repository: collects rows (stored as given, padded or cut to the RowMeta) and builds a DataSet of
 * the rows appended so far. Safe to share between threads.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public synchronized DataSetBuilder append(Object[] values) {
        rows.add(Arrays.copyOf(values, meta.getFieldCount()));
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(row.values());
    }

    public synchronized DataSet build() {
        return AbstractDataSet.of(meta, new ArrayList<>(rows));
    }
}
