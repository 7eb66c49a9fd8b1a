// Stand-in for the planning module's calculation environment: a plain holder of the context id
// (the calculation log's id), the run's parameters and its run log.
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExecutionEnv {

    private final Long ctxId;
    private final Map<String, String> params;
    private final DynamicObject runLog;

    public ExecutionEnv(Long ctxId, Map<String, String> params, DynamicObject runLog) {
        this.ctxId = ctxId;
        this.params = params;
        this.runLog = runLog;
    }

    public Long getCtxId() {
        return ctxId;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public DynamicObject getRunLog() {
        return runLog;
    }
}
