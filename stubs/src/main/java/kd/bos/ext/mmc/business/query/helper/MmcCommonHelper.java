// Stand-in for the manufacturing extension's common helper: whether BOM expansions are cached per
// instant rather than per day, kept as the PDM parameter "IsBomExpandTime" (pdm_paramset).
package kd.bos.ext.mmc.business.query.helper;

import kd.bd.mpdm.common.utils.PdmParamSetHelper;

public class MmcCommonHelper {

    public static boolean IsBomExpandTime() {
        return PdmParamSetHelper.getBooleanParamValue("IsBomExpandTime");
    }
}
