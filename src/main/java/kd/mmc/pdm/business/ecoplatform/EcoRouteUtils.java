/*
 * Helpers around the route change objects (pdm_ecoroute) of engineering change orders.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcoRouteUtils {

    private EcoRouteUtils() {
    }

    /** The change orders owning the given route change objects (pentry.ecorouteid). */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoRouteIds) {
        return BusinessDataServiceHelper.load("pdm_bom_eco", "id,billno,org,pentry.ecorouteid",
                new QFilter[] {new QFilter("pentry.ecorouteid", "in", ecoRouteIds)});
    }
}
