/*
 * Stand-in for the master-data module's kd.bd.mpdm.common.utils.DynamicObjDataUtil: null-safe reads
 * of DynamicObject properties.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    /** The property as text ("" for a null object or value); a reference gives its id. */
    public static String getDynamicObjectStringData(DynamicObject obj, String property) {
        Object value = obj == null ? null : obj.get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }
}
