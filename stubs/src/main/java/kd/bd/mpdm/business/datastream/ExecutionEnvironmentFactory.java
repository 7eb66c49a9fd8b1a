// Stand-in for the master-data module's execution-environment factory: every job runs in-process.
package kd.bd.mpdm.business.datastream;

public class ExecutionEnvironmentFactory {

    private ExecutionEnvironmentFactory() {
    }

    public static ExecutionEnvironment getExecutionEnvironment(DataStreamInput mainInput, String jobName) {
        return new ExecutionEnvironment(jobName);
    }
}
