/*
 * Stand-in for the master-data module's material production-info query helper
 * (kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper): reads bd_materialmftinfo objects from the
 * entity store.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMftQueryHelper {

    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_materialmftinfo");
    }
}
