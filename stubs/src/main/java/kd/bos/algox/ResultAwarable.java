/*
 * Stand-in for the host platform's kd.bos.algox.ResultAwarable, written from the callers in this
 * repository: a row function that declares the RowMeta of the rows it produces.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public interface ResultAwarable {

    RowMeta getResultRowMeta();
}
