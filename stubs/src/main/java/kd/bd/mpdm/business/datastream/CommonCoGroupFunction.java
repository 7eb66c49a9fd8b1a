// Stand-in for the master-data module's co-group function: called once per key with the left and right rows of that key (either side may be empty).
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algox.ResultAwarable;

public abstract class CommonCoGroupFunction implements ResultAwarable, Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract void coGroup(Iterator<Object[]> left, Iterator<Object[]> right, RowCollector collector);
}
