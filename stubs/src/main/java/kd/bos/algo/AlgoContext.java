/*
 * Stand-in for the host platform's kd.bos.algo.AlgoContext, written from the callers in this
 * repository: opened by Algo.newContext() for the current thread; closing it closes every DataSet
 * created in the thread while it was open.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class AlgoContext implements AutoCloseable {

    private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

    private final AlgoContext parent = CURRENT.get();
    private final List<DataSet> dataSets = new ArrayList<>();

    AlgoContext() {
        CURRENT.set(this);
    }

    /** Called for every new DataSet: it belongs to the thread's open context, if any. */
    public static void track(DataSet dataSet) {
        AlgoContext c = CURRENT.get();
        if (c != null) {
            c.dataSets.add(dataSet);
        }
    }

    @Override
    public void close() {
        for (DataSet ds : dataSets) {
            ds.close();
        }
        dataSets.clear();
        if (CURRENT.get() == this) {
            if (parent == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(parent);
            }
        }
    }
}
