// Stand-in for the planning module's batch-task callback: the registered class handles one event.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

public interface IBatchTaskEvent {

    void handle(Map<String, Object> event) throws Exception;
}
