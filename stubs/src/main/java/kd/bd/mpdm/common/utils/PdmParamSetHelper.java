/*
 * Stand-in for the master-data module's parameter helper (kd.bd.mpdm.common.utils.PdmParamSetHelper):
 * reads a parameter from the audited, enabled pdm_paramset objects {number, value}, as the BOM
 * search reads its own parameters.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdmParamSetHelper {

    /** True when the parameter's value is "true" or "1"; false when it is absent. */
    public static boolean getBooleanParamValue(String number) {
        QFilter filter = new QFilter("number", "=", number).and("status", "=", "C").and("enable", "=", "1");
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value", filter.toArray());
        return param != null && param.getBoolean("value");
    }
}
