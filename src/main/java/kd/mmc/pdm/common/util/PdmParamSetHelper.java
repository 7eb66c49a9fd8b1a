/*
 * The module's parameters: pdm_paramset objects {number, value}, read when audited (status C) and
 * enabled; without such a row, the preset value of pdm-paramset-preset.properties.
 */
package kd.mmc.pdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdmParamSetHelper {

    private static final Properties PRESETS = new Properties();

    static {
        try (InputStream in = PdmParamSetHelper.class.getResourceAsStream("/pdm-paramset-preset.properties")) {
            PRESETS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parameter's value; its preset value, or "", when it is not set. */
    public static String getStringParamValue(String number) {
        QFilter filter = new QFilter("number", "=", number).and("status", "=", "C").and("enable", "=", "1");
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value", filter.toArray());
        return param == null || param.getString("value") == null ? PRESETS.getProperty(number, "") : param.getString("value");
    }

    /** True when the value is "true" or "1". */
    public static boolean getBooleanParamValue(String number) {
        return ConvertUtils.toBoolean(getStringParamValue(number));
    }

    /** The value as an integer; 0 when neither it nor a preset value is set. */
    public static int getIntParamValue(String number) {
        Integer value = ConvertUtils.toInteger(getStringParamValue(number));
        return value == null ? 0 : value;
    }
}
