/*
 * Checks that LogUtils writes the numbers it looks up into log text, and that
 * EffectRangeProcessLogger saves process records, working against an in-memory EntityStore. The
 * changeBill helper stores a change bill, its material and two change-object entries, and two of
 * the three tests start from it. In the logger test the calls must run in order: set the mode,
 * initRecord, addEntryRecord, then saveRecord. The same logger is then switched from BOM to route
 * mode and run again. Records from the first run stay in the store, so the second run's load
 * filters on changeobject to separate them.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LogTest {

    /**
     * The store is static, so without this a record saved in one test would be counted in
     * another's loads, such as the two records expected per change bill.
     */
    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    /** A change bill whose entry changes BOM 800 through change object 700, with entries 701 and 702. */
    private static void changeBill() {
        DynamicObject eco = obj("pdm_bom_eco", "id", 500L, "billno", "ECO-1", "org_id", 1L);
        add(eco, "pentry", "ecobomid", 700L, "pentrybom_id", 800L, "proentrymaterialid_id", 1001L);
        save(eco);
        save("bd_material", "id", 1001L, "number", "MAT-1");
        // Both entries point at change object 700, so initRecord later resolves each of them to
        // bill ECO-1 and BOM 800.
        for (long entryId : new long[] {701L, 702L}) {
            save("pdm_ecobom_entryf7", "id", entryId, "entryid", entryId, "ecobomid", 700L, "entrymode", "A",
                    "entrymaterial", 1001L, "acttime", new Date());
        }
    }

    @Test
    void logTextCarriesTheNumbersItLooksUp() {
        changeBill();
        DynamicObject ecoBomEntry = obj("pdm_ecobom_entry", "entryid", 701L, "entrymode", "B", "ecobomid", 700L);
        StringBuilder sf = new StringBuilder();

        // Only the sets and maps in the arguments name the entry, BOM and material; "ECO-1" and
        // "MAT-1" can reach the text only by lookups in the stored bill and material.
        LogUtils.genLogs1(sf, Map.of(701L, ecoBomEntry), Set.of(701L), Set.of(11L), Set.of(1001L), null, null, null);
        LogUtils.genLogs2(sf, List.of(Map.of("billno", "PMS-9", "stockentry.seq", 3, "stockentry.materielmasterid", 1001L)),
                new QFilter("id", "in", Set.of(9L)), "pom_mftstock");

        String text = sf.toString();
        assertTrue(text.contains("ECO-1") && text.contains("MAT-1") && text.contains("PMS-9"), text);
        // genLogs2 writes the filter it was given in its text form, so a set of one id appears as
        // "id in (9)".
        assertTrue(text.contains("id in (9)"), text);
    }

    @Test
    void bomEntryWithoutMaterialIsNamedByItsFeatureTypeOncePerLine() {
        DynamicObject bom = obj("pdm_mftbom", "number", "BOM-1");
        // The entry has a feature type but no material, so the log names it by the feature type's
        // number, "FT-1".
        add(bom, "entry", "featuretype", save("mpdm_featuretype", "number", "FT-1").getPkValue());
        save(bom);
        // The same row serves as both the before and the after entry, with valid and invalid dates
        // both at the present moment.
        DynamicObject entry = obj("pdm_mftbom", "bomid", bom.getPkValue(), "entryid",
                bom.getDynamicObjectCollection("entry").get(0).getPkValue(), "entryvaliddate", new Date(), "entryinvaliddate", new Date());
        StringBuilder sf = new StringBuilder();
        LogUtils.genLogs51(sf, entry, entry, bom);
        assertTrue(sf.toString().contains("修改后物料编码：特征编码 FT-1"), sf.toString());

        StringBuilder sf36 = new StringBuilder();
        LogUtils.genLogs36(sf36, null, entry, null, new Date());
        // Splitting on CRLF must give exactly two pieces, so the feature-type line is written only
        // once.
        assertEquals(2, sf36.toString().split("\r\n").length, sf36.toString());
    }

    @Test
    void effectRangeLoggerSavesOneRecordPerChangeEntryWithItsRows() {
        changeBill();
        EffectRangeProcessLogger logger = EffectRangeProcessLogger.get();
        // In BOM mode each record takes its BOM from the change bill's pentrybom_id, which is 800
        // here.
        logger.setBomChange(true);
        // One record is prepared for each change entry id given, so two records are prepared for
        // 701 and 702.
        logger.initRecord(Set.of(500L), Set.of(701L, 702L));
        DynamicObject entry = obj("pdm_ecobom_entryf7", "entryid", 702L);
        DynamicObject matchDef = save("pdm_ecorequirefilter", "number", "pom_mftstock");

        // The row is attached only to the record of entry 702, the entryid of the passed entry;
        // its seq starts at 1.
        DynamicObject row = logger.addEntryRecord(Map.of("id", 2000L, "billno", "PMS-1", "stockentry", 2001L,
                "stockentry.seq", 1, "stockentry.materielmasterid", 1001L, "orderno", "MO-1"), entry, matchDef, "A");
        logger.saveRecord();

        assertEquals(1, row.getInt("seq"));
        Set<Object> ids = new HashSet<>(logger.getProcessRecordIds());
        DynamicObject[] records = BusinessDataServiceHelper.load("pdm_er_processrecord", "id",
                new QFilter("id", "in", ids).toArray());
        assertEquals(2, records.length);
        for (DynamicObject record : records) {
            assertEquals("ECO-1", record.getString("econo"));
            assertEquals(800L, record.getLong("bom_id"));
            int rows = record.getDynamicObjectCollection("entryentity").size();
            // Entry 702 has the one added row and entry 701 has none.
            assertEquals(record.getLong("changeobjectentryid") == 702L ? 1 : 0, rows);
        }

        DynamicObject eco = obj("pdm_bom_eco", "id", 501L, "billno", "ECO-2");
        add(eco, "pentry", "ecorouteid", 900L, "pentryroute_id", 901L);
        save(eco);
        DynamicObject route = obj("pdm_ecoroute", "id", 900L);
        add(route, "entry", "entrymode", "A", "operationno", 20L, "operationdesc", "Cut");
        save(route);
        // In route mode the record carries the route from pentryroute_id (901) and the operation
        // number and description of the changed route entry.
        logger.setBomChange(false);
        logger.initRecord(Set.of(501L), Set.of(route.getDynamicObjectCollection("entry").get(0).getLong("id")));
        logger.saveRecord();
        // Only route-mode records have changeobject "B", so the two BOM records saved earlier are
        // left out.
        DynamicObject[] routeRecords = BusinessDataServiceHelper.load("pdm_er_processrecord", "id",
                new QFilter("changeobject", "=", "B").toArray());
        assertEquals(1, routeRecords.length);
        assertEquals("ECO-2 901 20 Cut", routeRecords[0].getString("econo") + " " + routeRecords[0].getLong("route_id") + " "
                + routeRecords[0].getLong("processno") + " " + routeRecords[0].getString("processdesc"));
    }
}
