/*
 * The module's parameters: pdm_paramset objects {number, value}, read when audited (status C) and
 * enabled.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdmParamSetHelper {

    /** The parameter's value; "" when it is not set. */
    public static String getStringParamValue(String number) {
        QFilter filter = new QFilter("number", "=", number).and("status", "=", "C").and("enable", "=", "1");
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value", filter.toArray());
        return param == null || param.getString("value") == null ? "" : param.getString("value");
    }

    /** True when the value is "true" or "1". */
    public static boolean getBooleanParamValue(String number) {
        return ConvertUtils.toBoolean(getStringParamValue(number));
    }

    /** The value as an integer; 0 when it is not set. */
    public static int getIntParamValue(String number) {
        Integer value = ConvertUtils.toInteger(getStringParamValue(number));
        return value == null ? 0 : value;
    }
}
