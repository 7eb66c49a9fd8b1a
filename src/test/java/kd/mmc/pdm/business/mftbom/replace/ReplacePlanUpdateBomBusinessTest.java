/*
 * Tests ReplacePlanUpdateBomBusiness.updateBom on BOM 100, whose row 101 uses M1 and row 102 uses
 * M2. Replacement plans are matched through production info ids, which are the material id plus
 * 10. The tests cover adding a plan, changing to another plan, removing it, refusing a plan whose
 * main material does not match, and advanced mode. After each call, rows reads the saved BOM back
 * and renders its rows in order.
 */
package kd.mmc.pdm.business.mftbom.replace;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ReplacePlanUpdateBomBusinessTest {
    private static final String PLAN = "pdm_materialreplaceplan";

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
        for (long id = 10; id <= 14; id++) { // 10 product, 11 M1, 12 M2, 13 R1, 14 R2; production info id + 10
            save("bd_material", "id", id, "number", "MAT" + id, "configproperties", "1");
            save("bd_materialmftinfo", "id", id + 10, "masterid_id", id, "status", "C", "enable", "1");
        }
    }

    /** BOM 100 of product 10 with rows 101 (M1, 1.5/1) and 102 (M2, 2/1). */
    private static void bom(String status) {
        // The inline type has purpose B and config type B; status is passed in so one test can
        // start from audited status C.
        DynamicObject bom = obj("pdm_mftbom", "id", 100L, "number", "BOM-1", "status", status, "enable", "1",
                "org_id", 1L, "materialid_id", 10L, "type", obj("pdm_bomtype", "purpose", "B", "configtype", "B"));
        add(bom, "entry", "id", 101L, "entrymaterialid_id", 11L, "entrymaterial_id", 21L,
                "entryqtynumerator", new BigDecimal("1.5"), "entryqtydenominator", BigDecimal.ONE);
        add(bom, "entry", "id", 102L, "entrymaterialid_id", 12L, "entrymaterial_id", 22L,
                "entryqtynumerator", new BigDecimal(2), "entryqtydenominator", BigDecimal.ONE);
        save(bom);
    }

    /** A plan: main material production info and numerator/denominator, then {rep info, num, den, isrep}... */
    private static long plan(long id, long mainMft, int mole, Object... reps) {
        // The main entry takes production info mainMft at mole/1. The reps come in groups of four,
        // so their count must be a multiple of four.
        DynamicObject plan = obj(PLAN, "id", id, "number", "PLAN" + id, "status", "C", "enable", "1",
                "replacemethod", "A");
        add(plan, "mainmaterentry", "material_id", mainMft, "priority", 1, "mole", new BigDecimal(mole),
                "deno", BigDecimal.ONE);
        for (int i = 0; i < reps.length; i += 4) {
            add(plan, "repmaterentry", "repmaterial_id", reps[i], "reppriority", 1, "repqtynumerator",
                    new BigDecimal(reps[i + 1].toString()), "repqtydenominator", new BigDecimal(reps[i + 2].toString()),
                    "isrep", reps[i + 3]);
        }
        save(plan);
        return id;
    }

    private static JSONObject update(long planId, String type) {
        // Always acts on row 101 of BOM 100 with replace group G1. The tests use type A to add, B
        // to change and E to remove.
        return new ReplacePlanUpdateBomBusiness().updateBom(100L, Set.of(101L), "G1", planId, type);
    }

    /** Rows of the saved BOM as "material:numerator/denominator[:R when a replacement row]". */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject e : BusinessDataServiceHelper.loadSingle(100L, "pdm_mftbom").getDynamicObjectCollection("entry")) {
            rows.add(e.getLong("entrymaterialid") + ":" + e.getBigDecimal("entryqtynumerator").stripTrailingZeros().toPlainString()
                    + "/" + e.getBigDecimal("entryqtydenominator").stripTrailingZeros().toPlainString()
                    + (e.getBoolean("entryisreplace") ? ":R" : ""));
        }
        return rows;
    }

    @Test
    void addMarksTheRowAndInsertsReplacementsWithPlanQuantities() {
        bom("A");
        // 2 M1 = 1.5 R1 = 1 R2: 1.5 M1 takes 9/8 R1 and 3/4 R2
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(plan(200L, 21L, 2, 23L, 3, 2, true, 24L, 1, 1, false), PLAN);
        // A batch range is put on the first replacement; the inserted R1 row must carry a copy of
        // it.
        add(plan.getDynamicObjectCollection("repmaterentry").get(0), "qtyentry", "batchstartqty", BigDecimal.TEN, "remark", "x");
        save(plan);
        JSONObject result = update(200L, "A");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The replacement rows go right after row 101 and before M2's row. The main row itself
        // keeps 1.5/1.
        assertEquals(List.of("11:1.5/1", "13:9/8:R", "14:3/4:R", "12:2/1"), rows());
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(100L, "pdm_mftbom").getDynamicObjectCollection("entry");
        // The main row records the plan id and its main-material flag.
        assertEquals(200L, entries.get(0).getLong("entryreplaceplan"));
        assertTrue(entries.get(0).getBoolean("entryisreplaceplanmm"));
        assertEquals("G1", entries.get(1).getString("entryreplacegroup"));
        // 1.125 is 9/8 as a decimal. Seq 2 places the row right after the main row.
        assertEquals(0, new BigDecimal("1.125").compareTo(entries.get(1).getBigDecimal("entryqty")));
        assertEquals(2, entries.get(1).getInt("seq"));
        DynamicObject qtyEntry = entries.get(1).getDynamicObjectCollection("qtyentry").get(0);
        assertEquals(BigDecimal.TEN, qtyEntry.getBigDecimal("batchstartqty"));
    }

    @Test
    void changeReplacesTheOldPlanAndKeepsTheReplacementRowId() {
        bom("A");
        // Plan 300 at 1 M1 = 1 R1 replaces plan 200. The R2 row goes away, and R1 becomes 1.5 ×
        // 1/1 = 3/2.
        update(plan(200L, 21L, 2, 23L, 3, 2, true, 24L, 1, 1, false), "A");
        long oldR1Id = BusinessDataServiceHelper.loadSingle(100L, "pdm_mftbom").getDynamicObjectCollection("entry").get(1).getLong("id");
        assertTrue(update(plan(300L, 21L, 1, 23L, 1, 1, true), "B").getBooleanValue("success"));
        assertEquals(List.of("11:1.5/1", "13:3/2:R", "12:2/1"), rows());
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(100L, "pdm_mftbom").getDynamicObjectCollection("entry");
        assertEquals(300L, entries.get(0).getLong("entryreplaceplan"));
        // The R1 row keeps its id from plan 200.
        assertEquals(oldR1Id, entries.get(1).getLong("id"));
    }

    @Test
    void removeTakesThePlanOffAndAnAuditedBomSyncsCost() {
        bom("C");
        update(plan(200L, 21L, 2, 23L, 3, 2, true), "A");
        // Removing takes both replacement rows out and sets the plan reference back to 0. Because
        // the BOM is audited, a fmm_bomcostsync record for BOM 100 is also written.
        assertTrue(update(200L, "E").getBooleanValue("success"));
        assertEquals(List.of("11:1.5/1", "12:2/1"), rows());
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(100L, "pdm_mftbom").getDynamicObjectCollection("entry").get(0).getLong("entryreplaceplan"));
        assertTrue(QueryServiceHelper.exists("fmm_bomcostsync", new QFilter("bom", "=", 100L).toArray()));
    }

    @Test
    void planOfOtherMainMaterialsIsRefusedAndNothingIsSaved() {
        bom("A");
        // Plan 200 names M2's info 22 as its main material while row 101 uses 21, so it is
        // refused.
        JSONObject add = update(plan(200L, 22L, 1, 23L, 1, 1, true), "A");
        assertFalse(add.getBooleanValue("success"));
        assertEquals("BOM组件分录上的替代主料与本方案的不匹配，无法新增替代。", add.getString("msg"));
        update(plan(300L, 21L, 1, 23L, 1, 1, true), "A");
        JSONObject change = update(200L, "B");
        assertEquals("BOM组件分录上的主物料与本替代方案的主物料不匹配，不进行更新处理。", change.getString("msg"));
        // The refused change leaves plan 300's rows as they were.
        assertEquals(List.of("11:1.5/1", "13:3/2:R", "12:2/1"), rows());
    }

    @Test
    void advancedModeReplacesWithTheOtherPriorityGroup() {
        bom("A");
        // With advanced replacement on, the plan's two main entries form priority groups 1 and 2.
        // Row 101 of M1 (group 1) gets the group-2 material R1, at 1.5 × 3/2 = 9/4, with that
        // entry's method B and priority 2.
        save("pdm_bomrepconfig", "isadvrep", true, "iscalculate", true, "ismultiply", true, "isgcd", true);
        DynamicObject plan = obj(PLAN, "id", 400L, "number", "PLAN400", "status", "C", "enable", "1");
        add(plan, "mainmaterentry", "material_id", 21L, "priority", 1, "mole", new BigDecimal(2), "deno", BigDecimal.ONE,
                "isreplace", true);
        add(plan, "mainmaterentry", "material_id", 23L, "priority", 2, "mole", new BigDecimal(3), "deno", BigDecimal.ONE,
                "isreplace", true, "entryreplacemethod", "B");
        save(plan);
        assertTrue(update(400L, "A").getBooleanValue("success"));
        assertEquals(List.of("11:1.5/1", "13:9/4:R", "12:2/1"), rows());
        DynamicObject rep = BusinessDataServiceHelper.loadSingle(100L, "pdm_mftbom").getDynamicObjectCollection("entry").get(1);
        assertEquals("B", rep.getString("entryreplacemethod"));
        assertEquals(2, rep.getInt("reppriority"));
    }
}
