// Stand-in for the master-data module's data-stream input: a DataSet read as a stream source.
package kd.bd.mpdm.business.datastream;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;

public class DataStreamInput extends DataSetInput {

    private static final long serialVersionUID = 1L;

    public DataStreamInput(DataSet dataSet) {
        super(dataSet);
    }
}
