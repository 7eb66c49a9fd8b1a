/*
 * Stand-in for the host platform's kd.bos.algo.input.DataSetInput, written from the callers in this
 * repository: a DataSet used as an input of Algo.createDataSet or of a data stream.
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {

    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
