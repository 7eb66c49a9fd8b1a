// Stand-in for the master-data module's data-stream execution environment, on the in-memory DataSet
// engine: a stream is computed when it is declared; the outputs run at commit, in the order they
// were declared, and commit returns when all of them are done.
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.dataset.AbstractDataSet;

public class ExecutionEnvironment {

    private final String jobName;
    private final List<Runnable> outputs = new ArrayList<>();
    private final Map<String, DataSet> results = new HashMap<>();
    private int resultCount;

    ExecutionEnvironment(String jobName) {
        this.jobName = jobName;
    }

    /** The union of the inputs' rows (ORM queries or DataSets). */
    public DataStream fromInputs(Input[] inputs) {
        return new DataStream(Algo.create(jobName).createDataSet(inputs));
    }

    /** At commit: open, write every row, close. */
    public void output(DataStream stream, CustomizedOutput output) {
        outputs.add(() -> {
            output.open();
            for (Object[] row : AbstractDataSet.rowsOf(stream.dataSet())) {
                output.write(row.clone());
            }
            output.close();
        });
    }

    /** At commit the stream's rows are kept under the returned id, for readDataSet. */
    public String output(DataStream stream) {
        String id = jobName + "#" + resultCount++;
        outputs.add(() -> results.put(id, stream.dataSet()));
        return id;
    }

    public DataSet readDataSet(String cacheId) {
        return results.get(cacheId).copy();
    }

    public void commit(long timeout, TimeUnit unit) {
        List<Runnable> run = new ArrayList<>(outputs);
        outputs.clear();
        run.forEach(Runnable::run);
    }
}
