/*
 * Org and naming helpers of the preset-data initialisation. The root org is the bos_org without a
 * parent (the smallest id when the store holds several); with no org in the store it is
 * InitConsts.DEFROOTORGID, the org the shipped scripts are written for.
 */
package kd.mmc.pdm.business.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.init.InitConsts;
import kd.mmc.pdm.common.util.ConvertUtils;

public class InitDataUtils {

    private InitDataUtils() {
    }

    public static boolean isRootOrg(Long orgId) {
        return orgId != null && orgId.equals(getRootOrg());
    }

    public static Long getRootOrg() {
        Long rootOrgId = null;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0])) {
            if (PlatformUtils.isNullLong(ConvertUtils.toLong(org.get("parent")))) {
                long id = org.getLong("id");
                if (rootOrgId == null || id < rootOrgId) {
                    rootOrgId = id;
                }
            }
        }
        return rootOrgId == null ? InitConsts.DEFROOTORGID : rootOrgId;
    }

    public static String getYsBizPlanEstimateName() {
        return ResManager.loadKDString("工程变更预估", "InitDataUtils_1", "mmc-pdm-business", new Object[0]);
    }

    public static String getYsBizPlanEffectRangeName() {
        return ResManager.loadKDString("工程变更影响范围分析", "InitDataUtils_2", "mmc-pdm-business", new Object[0]);
    }

    public static String getYsBizPlanCalcPendingQtyName() {
        return ResManager.loadKDString("工程变更待消耗数量计算", "InitDataUtils_3", "mmc-pdm-business", new Object[0]);
    }
}
