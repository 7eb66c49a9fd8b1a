// Stand-in for the master-data module's join function: turns a left row and its matching right row into one row laid out as getResultRowMeta().
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algox.ResultAwarable;

public abstract class CommonJoinFunction implements ResultAwarable, Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract Object[] join(Object[] left, Object[] right);
}
