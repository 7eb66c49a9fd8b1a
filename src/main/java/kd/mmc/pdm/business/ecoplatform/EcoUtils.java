/*
 * Helpers around the BOM change objects (pdm_ecobom) of engineering change orders: finding the
 * change orders (pdm_bom_eco) whose pentry rows carry given change-object ids, and refreshing the
 * base-data caches of an entity for one org after a direct save.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoUtils {

    private EcoUtils() {
    }

    /** The change orders owning the given BOM change objects (pentry.ecobomid). */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoBomIds) {
        return BusinessDataServiceHelper.load("pdm_bom_eco", "id,billno,org,pentry.ecobomid",
                new QFilter[] {new QFilter("pentry.ecobomid", "in", ecoBomIds)});
    }

    /** Clears the entity's base-data filter cache and use range for the org. */
    public static void refreshBaseDataCache(String entityNumber, Long orgId) {
        new BaseDataService().clearBaseDataFilterCache(entityNumber, orgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(entityNumber, Collections.singletonList(orgId));
    }

    /**
     * Gives the act time of the given change BOM entries to the other entries with the same
     * implementation number (entryrefno), logs that with the remark and returns those other entries.
     * The source names the operation that changed the act times.
     */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoBomEntryIds, String source, String logRemark) {
        Map<String, Date> actTimes = new HashMap<>(16);
        for (DynamicObject entry : QueryServiceHelper.query("pdm_ecobom_entryf7", "entryrefno, acttime",
                new QFilter("entryid", "in", ecoBomEntryIds).toArray())) {
            if (!StringUtils.isEmpty(entry.getString("entryrefno")) && entry.getDate("acttime") != null) {
                actTimes.put(entry.getString("entryrefno"), entry.getDate("acttime"));
            }
        }
        List<DynamicObject> others = new ArrayList<>(16);
        if (actTimes.isEmpty()) {
            return others;
        }
        DynamicObject[] ecoBoms = BusinessDataServiceHelper.load("pdm_ecobom",
                "id, entry.id, entry.entryrefno, entry.acttime, entry.entrymode, entry.bomentry",
                new QFilter("entry.entryrefno", "in", actTimes.keySet()).toArray());
        Map<String, DynamicObject> logMap = new HashMap<>(16);
        List<DynamicObject> logs = new ArrayList<>(16);
        for (DynamicObject ecoBom : ecoBoms) {
            for (DynamicObject entry : ecoBom.getDynamicObjectCollection("entry")) {
                Date actTime = actTimes.get(entry.getString("entryrefno"));
                if (actTime != null && !ecoBomEntryIds.contains(entry.getLong("id"))
                        && PlatformUtils.isDiffDate(entry.getDate("acttime"), actTime)) {
                    AddEcoLogUtils.genEcoLogEntry(AddEcoLogUtils.getLog(entry.getLong("id"), null,
                            entry.getString("entrymode"), logMap, logs), "acttime",
                            CaptionUtils.getFieldCaption("pdm_ecobom", "acttime"), entry.getDate("acttime"), actTime, logRemark);
                    entry.set("acttime", actTime);
                    others.add(entry);
                }
            }
        }
        SaveServiceHelper.save(ecoBoms);
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        return others;
    }

    /**
     * Makes the manufacturing BOM entries (bomentry) of the change BOM entries valid from their act
     * time (added or after-change entries, modes A and C) or invalid from it (modes B and E).
     */
    public static void updateMftBomData(List<DynamicObject> ecoBomEntries, String source) {
        Map<Long, DynamicObject> byBomEntry = new HashMap<>(16);
        for (DynamicObject entry : ecoBomEntries) {
            if (entry.getLong("bomentry") != 0L && entry.getDate("acttime") != null) {
                byBomEntry.put(entry.getLong("bomentry"), entry);
            }
        }
        if (byBomEntry.isEmpty()) {
            return;
        }
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom",
                "id, entry.id, entry.entryvaliddate, entry.entryinvaliddate",
                new QFilter("entry.id", "in", byBomEntry.keySet()).toArray());
        for (DynamicObject bom : boms) {
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                DynamicObject change = byBomEntry.get(bomEntry.getLong("id"));
                if (change != null) {
                    String mode = change.getString("entrymode");
                    bomEntry.set("A".equals(mode) || "C".equals(mode) ? "entryvaliddate" : "entryinvaliddate",
                            change.getDate("acttime"));
                }
            }
        }
        SaveServiceHelper.save(boms);
    }
}
