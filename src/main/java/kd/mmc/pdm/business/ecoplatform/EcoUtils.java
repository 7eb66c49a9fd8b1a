/*
 * Helpers around the BOM change objects (pdm_ecobom) of engineering change orders: finding the
 * change orders (pdm_bom_eco) whose pentry rows carry given change-object ids, and refreshing the
 * base-data caches of an entity for one org after a direct save.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class EcoUtils {

    private EcoUtils() {
    }

    /** The change orders owning the given BOM change objects (pentry.ecobomid). */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoBomIds) {
        return BusinessDataServiceHelper.load("pdm_bom_eco", "id,billno,org,pentry.ecobomid",
                new QFilter[] {new QFilter("pentry.ecobomid", "in", ecoBomIds)});
    }

    /** Clears the entity's base-data filter cache and use range for the org. */
    public static void refreshBaseDataCache(String entityNumber, Long orgId) {
        new BaseDataService().clearBaseDataFilterCache(entityNumber, orgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(entityNumber, Collections.singletonList(orgId));
    }
}
