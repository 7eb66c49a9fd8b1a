/*
 * Stand-in for the host platform's kd.bos.algo.Algo, written from the callers in this repository:
 * the entry point of the in-memory DataSet engine (builders, DataSets from inputs, cached DataSets,
 * contexts).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** Reads every input (an ORM query or a DataSet) and returns the union of their rows. */
    public DataSet createDataSet(Input... inputs) {
        List<DataSet> sets = new ArrayList<>();
        for (Input in : inputs) {
            if (in instanceof OrmInput) {
                OrmInput o = (OrmInput) in;
                sets.add(QueryServiceHelper.queryDataSet(o.getAlgoKey() == null ? algoKey : o.getAlgoKey(),
                        o.getEntityName(), o.getSelectFields(), o.getFilters(), null));
            } else if (in instanceof DataSetInput) {
                sets.add(((DataSetInput) in).getDataSet());
            } else {
                throw new IllegalArgumentException("unsupported input " + (in == null ? null : in.getClass().getName()));
            }
        }
        if (sets.isEmpty()) {
            throw new IllegalArgumentException("createDataSet needs at least one input");
        }
        return sets.get(0).union(sets.subList(1, sets.size()).toArray(new DataSet[0]));
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
