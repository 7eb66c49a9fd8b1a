// Stand-in for the planning module's distributed batch task: the events run in-process, one after
// the other, each on a new instance of the registered class; startTask returns when all are done
// and throws the first failure.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BatchTask {
    private final String calcId;
    private final List<Map<String, Object>> events = new ArrayList<>();
    private Class<?> bizClass;
    private long timeOut;

    private BatchTask(String name) {
        this.calcId = name + "-" + UUID.randomUUID();
    }

    public static BatchTask create(String name) {
        return new BatchTask(name);
    }

    public String getCalcId() {
        return calcId;
    }

    /** The events run in-process, on no queue. */
    public void setQueueName(String queueName) {
    }

    public void registBizClass(Class<?> bizClass) {
        this.bizClass = bizClass;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void addEvent(Map<String, Object> event) {
        events.add(event);
    }

    public void startTask() throws Exception {
        long deadline = System.currentTimeMillis() + (timeOut > 0 ? timeOut : Long.MAX_VALUE / 2);
        for (Map<String, Object> event : events) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("batch task " + calcId + " timed out");
            }
            ((IBatchTaskEvent) bizClass.getDeclaredConstructor().newInstance()).handle(event);
        }
        events.clear();
    }

    public void terminate() {
        events.clear();
    }
}
