/*
 * Stand-in for the manufacturing-data module's BOM helper (kd.mmc.fmm.common.util.BOMUniqueUtil):
 * the replacement validity mode of an org, kept as the org's parameter "repvalidemode" of the app
 * numbered "fmm" (app parameters: see SystemParamServiceHelper).
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BOMUniqueUtil {

    /** True when the org checks the validity of replacement groups ("true" or "1"); false when unset. */
    public static boolean getRepValideMode(Long orgId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter("number", "=", "fmm").toArray());
        if (app == null) {
            return false;
        }
        AppParam param = new AppParam();
        param.setAppId(app.getString("id"));
        param.setOrgId(orgId);
        param.setActBookId(0L);
        Object mode = SystemParamServiceHelper.loadAppParameterFromCache(param).get("repvalidemode");
        return mode != null && ("true".equalsIgnoreCase(mode.toString()) || "1".equals(mode.toString()));
    }
}
