/*
 * Stand-in for the host platform's kd.bos.algo.MapFunction, written from the callers in this
 * repository: turns each row of DataSet.map into a new row laid out as getResultRowMeta().
 */
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algox.ResultAwarable;

public abstract class MapFunction implements ResultAwarable, Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);
}
