// Stand-in for the master-data module's group-reduce function: called once per group of rows, emits rows laid out as getResultRowMeta().
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algox.ResultAwarable;

public abstract class CommonGroupReduceFunction implements ResultAwarable, Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract void reduce(Iterator<Object[]> values, RowCollector collector);
}
