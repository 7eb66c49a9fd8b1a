/*
 * Change-log records of change BOM entries (pdm_ecochangelog): one record per entry
 * (ecobomentryid), one row in its entryentity per changed field with the field's caption and key,
 * the old and new value as text, the remark, the user and the time. The entry's saved record, else
 * a new one, goes into the caller's list and map (keyed by entry id), for the caller to save.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class AddEcoLogUtils {

    private AddEcoLogUtils() {
    }

    /** Logs one field change of a change BOM entry (a pdm_ecobom_entryf7 row) of the change bill's entry. */
    public static void addEcoLogByField(DynamicObject ecoBomEntry, Object oldValue, Object newValue, String fieldKey,
        String fieldCaption, DynamicObject ecoBill, DynamicObject ecoBillEntry, Map<String, DynamicObject> cacheMap,
        List<DynamicObject> logList, String remark) {
        DynamicObject log = getLog(ecoBomEntry.getLong("entryid"), ecoBill.getString("billno"),
            ecoBomEntry.getString("entrymode"), cacheMap, logList);
        log.set("ecobomid", ecoBomEntry.getLong("ecobomid"));
        log.set("org", ecoBill.getLong("org"));
        log.set("bom", ecoBillEntry.getLong("pentrybom"));
        log.set("entrymaterial", ecoBomEntry.getLong("entrymaterial"));
        genEcoLogEntry(log, fieldKey, fieldCaption, oldValue, newValue, remark);
    }

    /** Logs the act time and estimate status that an estimate result changes on its entry. */
    public static void addEcoLogByEstimate(DynamicObject result, Map<String, DynamicObject> logMap,
        List<DynamicObject> logList, String remark, Date oldActTime, String oldStatus, Date newActTime,
        String newStatus) {
        DynamicObject log = getLog(result.getLong("ecobomentryid"), result.getString("billno"),
            result.getString("entrymode"), logMap, logList);
        if (PlatformUtils.isDiffDate(oldActTime, newActTime)) {
            genEcoLogEntry(log, "acttime", CaptionUtils.getFieldCaption("pdm_ecobom", "acttime"), oldActTime,
                newActTime, remark);
        }
        if (PlatformUtils.isDiffString(oldStatus, newStatus)) {
            genEcoLogEntry(log, "estimatestatus", CaptionUtils.getFieldCaption("pdm_ecobom", "estimatestatus"),
                oldStatus, newStatus, remark);
        }
    }

    /** Appends one changed field to a log record. */
    public static void genEcoLogEntry(DynamicObject logRecord, String fieldKey, String fieldCaption, Object oldValue,
        Object newValue, String remark) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection rows = logRecord.getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        row.set("changeuser", userId);
        row.set("fieldname", fieldCaption);
        row.set("fieldnumber", fieldKey);
        row.set("oldvalue", text(oldValue));
        row.set("newvalue", text(newValue));
        row.set("entryremark", remark);
        row.set("changedate", now);
        logRecord.set("modifier", userId);
        logRecord.set("modifytime", now);
    }

    /** The entry's record among those of this run, else its saved record or a new one, added to them. */
    static DynamicObject getLog(long ecoBomEntryId, String billNo, String entryMode, Map<String, DynamicObject> logMap,
        List<DynamicObject> logList) {
        return logMap.computeIfAbsent(String.valueOf(ecoBomEntryId), key -> {
            DynamicObject saved = QueryServiceHelper.queryOne("pdm_ecochangelog", "id",
                new QFilter("ecobomentryid", "=", ecoBomEntryId).toArray());
            DynamicObject log;
            if (saved != null) {
                log = BusinessDataServiceHelper.loadSingle(saved.get("id"), "pdm_ecochangelog");
            } else {
                log = BusinessDataServiceHelper.newDynamicObject("pdm_ecochangelog");
                log.set("ecobomentryid", ecoBomEntryId);
                log.set("billno", billNo);
                log.set("entrymode", entryMode);
            }
            logList.add(log);
            return log;
        });
    }

    private static String text(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
            : value == null ? "" : value.toString();
    }
}
