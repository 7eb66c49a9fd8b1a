/*
 * Stand-in for the master-data module's org query helper (kd.bd.mpdm.common.query.helper.OrgQueryHelper):
 * reads bos_org objects from the entity store.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {

    public static DynamicObject getDataCacheByID(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }
}
