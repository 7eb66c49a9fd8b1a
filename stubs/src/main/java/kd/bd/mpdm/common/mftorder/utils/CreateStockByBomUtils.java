/*
 * Stand-in for the master-data module's kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils:
 * turns a row of a forward BOM search (as JSON) into a BomBaseData, and gives the text key of a
 * multi-type expansion's parameters.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;

public class CreateStockByBomUtils {

    /** The row's entry id, child material, quantity fraction, jump-level flag and parent material. */
    public static BomBaseData getBomBaseData(JSONObject row) {
        BomBaseData bbd = new BomBaseData();
        bbd.setBomEntryId(row.getLong("entry_Id"));
        bbd.setMaterilID(row.getLong("entrymaterialId"));
        bbd.setQtynumerator(row.getBigDecimal("entryqtynumerator"));
        bbd.setQtydenominator(row.getBigDecimal("entryqtydenominator"));
        bbd.setIsJump(row.getBooleanValue("entryisjumplevel"));
        bbd.setPMaterialid(row.getLong("materialId"));
        return bbd;
    }

    /**
     * "key=value;" for the non-null parameters in key order, with dates as milliseconds and numbers
     * without trailing zeros, so the parameters give the same key before and after a JSON round trip.
     */
    public static String getMulBomFilterStr(JSONObject param) {
        StringBuilder key = new StringBuilder();
        for (String name : new TreeSet<>(param.keySet())) {
            Object value = param.get(name);
            if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            if (value instanceof Number) {
                value = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            }
            if (value != null) {
                key.append(name).append('=').append(value).append(';');
            }
        }
        return key.toString();
    }
}
