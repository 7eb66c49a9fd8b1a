// Stand-in for the BOM module's cost sync: records that a BOM's cost data must be synchronised,
// as an fmm_bomcostsync object {org, bom, optype, synctime}.
package kd.mmc.fmm.business.bom;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BomSyncCostUtils {

    public static void syncCost(Long orgId, Long bomId, String opType) {
        DynamicObject sync = BusinessDataServiceHelper.newDynamicObject("fmm_bomcostsync");
        sync.set("org_id", orgId);
        sync.set("bom_id", bomId);
        sync.set("optype", opType);
        sync.set("synctime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {sync});
    }
}
