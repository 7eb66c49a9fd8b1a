/*
 * Stand-in for the host platform's kd.bos.algo.Input, written from the callers in this repository:
 * a source of rows (OrmInput, DataSetInput) for Algo.createDataSet and the data streams.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}
