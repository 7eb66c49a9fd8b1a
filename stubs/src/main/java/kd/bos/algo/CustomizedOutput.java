/*
 * Stand-in for the host platform's kd.bos.algo.CustomizedOutput, written from the callers in this
 * repository: a row sink that is opened, given every row with write, and closed.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface CustomizedOutput extends Serializable {

    void open();

    void write(Object[] values);

    void close();

    RowMeta getRowMeta();

    boolean isSingleParallel();
}
