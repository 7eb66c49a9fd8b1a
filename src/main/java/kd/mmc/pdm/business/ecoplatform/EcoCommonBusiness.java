/*
 * Shared helpers of the engineering-change business.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoCommonBusiness {

    private EcoCommonBusiness() {
    }

    /** The error and validation messages of an operation; "" when it has none. */
    public static String getErrorMsg(OperationResult result) {
        return PlatformUtils.getErrorMsg(result);
    }
}
