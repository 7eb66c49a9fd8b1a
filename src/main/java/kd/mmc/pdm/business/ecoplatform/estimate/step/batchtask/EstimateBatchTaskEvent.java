/*
 * One event of the write-back batch task: writes the estimate results of one batch (their ids)
 * into the change entries through WriteECNAndBomExecImpl, which adds its error count and the
 * entry ids of following orders to the run's cache.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.WriteECNAndBomExecImpl;
import kd.mpscmm.msplan.mservice.service.batchtask.IBatchTaskEvent;

public class EstimateBatchTaskEvent implements IBatchTaskEvent {

    @SuppressWarnings("unchecked")
    @Override
    public void handle(Map<String, Object> event) {
        WriteECNAndBomExecImpl.getInstance().exec(null, (DynamicObject) event.get("runLog"),
            (Map<String, String>) event.get("envCacheMap"), (Set<Long>) event.get("resultidset"), null, true);
    }
}
