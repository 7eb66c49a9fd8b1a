/*
 * Tests the three estimate steps of a change order, run as doWork steps 0, 1 and 2 on one
 * ExecutionEnv. The pending-quantity step sums pom_mftstock quantities per material, found through
 * a resource register and its field transfer, into each change BOM entry's tranqty. The ref-key
 * step flags an entry per material and updates the cached supply JSON. The write step applies the
 * saved estimate results to the change BOM. Each change is written to pdm_ecochangelog, and the
 * tests check the entries' fields and those log records.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/** Change BOM 600 has entries 501 (material 1001) and 502 (material 1002), both of implementation number R1. */
class EcoEstimateStepsTest {

    /**
     * The tests change plan fields after setUp and expect the steps to read the new values through
     * the run log.
     */
    private DynamicObject plan;
    private ExecutionEnv env;
    /**
     * Used only for its cache key names and to read cache values back.
     */
    private EcoEstimateBaseStep keys;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        DynamicObject transfer = obj("mrp_billfieldtransfer");
        // Maps the stock row's "entryentity.material" onto the supply field "material", which is
        // how stock rows are matched to entries.
        add(transfer, "entryentity", "sourcefieldflag", "entryentity.material", "destfieldflag", "material");
        save(transfer);
        DynamicObject supplyModel = obj("mrp_resourceregister_cf", "relativeresource_id", 7001L, "relativetransfer_id",
                transfer.getPkValue(), "businessentity", "pdm_ecnsupply");
        // Pending quantity type "B" is the one that makes the first step estimate; "A" makes it
        // stop.
        plan = obj("pdm_planprogram_eco", "pendingqtytype", "B", "supplymodel", supplyModel);
        DynamicObject runLog = save("pdm_ecocallog", "planprogram", plan);
        // The context id is the run log id, which the saved estimate results carry as
        // ecocallog_id.
        env = new ExecutionEnv(runLog.getLong("id"), new HashMap<>(), runLog);
        keys = new EcoEstimateBaseStep();
        keys.init(runLog);

        // Links material 1001 to change BOM entry 501.
        save("pdm_ecnsupply", "material_id", 1001L, "ecobomentryid", 501L);
        save("msplan_resource_dataconf", "cgnumber", 7001L, "sourceentity", "pom_mftstock",
                "selectfields", "entryentity.material, entryentity.qty");
        DynamicObject stock = obj("pom_mftstock");
        // Material 1001 has 3 + 4 = 7 in stock; the 9 of 1003 matches no entry.
        for (Object[] row : new Object[][] {{1001L, "3"}, {1001L, "4"}, {1003L, "9"}}) {
            add(stock, "entryentity", "material_id", row[0], "qty", new BigDecimal((String) row[1]));
        }
        save(stock);
        // Ref key type "A" decides how one material's entries are ranked.
        save("pdm_ecotype", "id", 9L, "refkeytype", "A", "autoupdateorder", true);
        DynamicObject eco = obj("pdm_bom_eco", "billno", "ECN-1", "org_id", 100L);
        add(eco, "pentry", "ecobomid", 600L);
        save(eco);
        // Change BOM 600 starts with tranqty 10 for entry 501 and 20 for entry 502.
        ecoBom(10, 20);

        JSONArray supply = new JSONArray();
        for (long id : new long[] {501L, 502L}) {
            // material id + 500 gives 1001 and 1002; qty 0 and refkey false are the values the
            // steps overwrite.
            supply.add(new JSONObject(Map.of("ecobomentryid", id, "ecotypeid", 9, "entryrefno", "R1",
                    "material", id + 500, "qty", 0, "refkey", false)));
        }
        // The request-supply list names a single key, K1, and the supply array is stored under K1.
        EstimateUtils.putCache(keys.getReqSupCacheString(), "[K1]");
        EstimateUtils.putCache(keys.getSupplyCacheString("K1"), supply.toJSONString());
    }

    private static void ecoBom(int tranQty501, int tranQty502) {
        DynamicObject ecoBom = obj("pdm_ecobom", "id", 600L);
        // Each row is {entry id, tranqty, numerator, material}; both entries have mode E, status A
        // and refno R1.
        for (Object[] e : new Object[][] {{501L, tranQty501, 2, 1001L}, {502L, tranQty502, 3, 1002L}}) {
            add(ecoBom, "entry", "id", e[0], "tranqty", new BigDecimal((Integer) e[1]),
                    "entryqtynumerator", new BigDecimal((Integer) e[2]), "entryqtydenominator", BigDecimal.ONE,
                    "entrymaterialid_id", e[3], "entryrefno", "R1", "entrymode", "E", "estimatestatus", "A", "refkey", false);
        }
        save(ecoBom);
    }

    /** Entry id to "tranqty/refkey/acttime/usedqty/estimatestatus", as the change BOM now holds them. */
    private static Map<Long, String> entries() {
        // One string per entry, so a whole change BOM compares as one map; "-" marks an unset date
        // or used quantity.
        Map<Long, String> out = new TreeMap<>();
        for (DynamicObject e : QueryServiceHelper.query("pdm_ecobom_entryf7",
                "entryid, tranqty, refkey, acttime, usedqty, estimatestatus", null)) {
            out.put(e.getLong("entryid"), e.getBigDecimal("tranqty").stripTrailingZeros().toPlainString() + "/"
                    + e.getBoolean("refkey") + "/" + (e.getDate("acttime") == null ? "-" : new SimpleDateFormat("yyyy-MM-dd").format(e.getDate("acttime")))
                    + "/" + (e.get("usedqty") == null ? "-" : e.getBigDecimal("usedqty").stripTrailingZeros().toPlainString())
                    + "/" + e.getString("estimatestatus"));
        }
        return out;
    }

    /** Entry id to its logged changes "field:old>new", in log order. */
    private static Map<Long, String> logs() {
        Map<Long, String> out = new TreeMap<>();
        for (DynamicObject log : BusinessDataServiceHelper.load("pdm_ecochangelog", "id", null)) {
            StringBuilder text = new StringBuilder();
            log.getDynamicObjectCollection("entryentity").forEach(row -> text.append(row.getString("fieldnumber"))
                    .append(':').append(row.getString("oldvalue")).append('>').append(row.getString("newvalue")).append(' '));
            // Log records for the same entry are joined in load order, so a second record would
            // show up appended.
            out.merge(log.getLong("ecobomentryid"), text.toString().trim(), (a, b) -> a + " " + b);
        }
        return out;
    }

    @Test
    void pendingQtyStepWritesTheSumOfTheMatchingResourceRows() {
        assertEquals("", new EcoEstimateCalcPendingQtyStep().doWork(env, 0));
        // 501 gets 3 + 4 = 7; 502 has no stock row for 1002 and gets 0.
        assertEquals(Map.of(501L, "7/false/-/-/A", 502L, "0/false/-/-/A"), entries());
    }

    @Test
    void pendingQtyStepStopsWhenThePlanDoesNotEstimate() {
        plan.set("pendingqtytype", "A");
        assertEquals("pdm_planprogram_eco中pendingqtytype不为评估计算。", new EcoEstimateCalcPendingQtyStep().doWork(env, 0));
        // Once the step stops, tranqty keeps its value of 10.
        assertEquals("10", entries().get(501L).split("/")[0]);
    }

    @Test
    void refKeyStepMarksTheLargestPendingQtyPerUnitAndLogsTheFlags() {
        ecoBom(7, 0);
        assertEquals("", new EcoEstimateCalcRefKeyStep().doWork(env, 1));
        // 7 / 2 = 3.5 per unit for 501 against 0 / 3 = 0 for 502, so only 501 is flagged.
        assertEquals(Map.of(501L, "7/true/-/-/A", 502L, "0/false/-/-/A"), entries());
        // Only the flag that changed is logged; 502's entry changed nothing and has no log record.
        assertEquals(Map.of(501L, "refkey:false>true"), logs());
        JSONArray supply = JSONArray.parseArray(keys.getCacheValue(keys.getSupplyCacheString("K1")));
        // The cached supply now carries each entry's tranqty (7 and 0) and its new flag.
        assertEquals("501:7:true 502:0:false", supply.stream().map(o -> (JSONObject) o).map(o -> o.get("ecobomentryid")
                + ":" + o.getBigDecimal("qty").stripTrailingZeros().toPlainString() + ":" + o.get("refkey"))
                .reduce((a, b) -> a + " " + b).get());
    }

    @Test
    void refKeyStepOfTypeAKeepsTheLargestUnitQtyAmongEntriesOfOneMaterial() {
        DynamicObject ecoBom = obj("pdm_ecobom", "id", 600L);
        for (long id : new long[] {801L, 802L}) {
            // Both entries have material 1001 and tranqty 10; numerators are 804 - 801 = 3 and 804
            // - 802 = 2.
            add(ecoBom, "entry", "id", id, "tranqty", BigDecimal.TEN, "entryqtynumerator", new BigDecimal(804 - id),
                    "entryqtydenominator", BigDecimal.ONE, "entrymaterialid_id", 1001L, "entryrefno", "R1", "entrymode", "E",
                    "estimatestatus", "A", "refkey", false);
        }
        save(ecoBom);
        assertEquals("", new EcoEstimateCalcRefKeyStep().doWork(env, 1));
        // Under type A, 801, with the larger unit quantity of 3, is flagged.
        assertEquals(Map.of(801L, "10/true/-/-/A", 802L, "10/false/-/-/A"), entries());
    }

    @Test
    void writeDataStepWritesTheResultsDirectlyAndAsABatchTask() throws Exception {
        for (boolean task : new boolean[] {false, true}) {
            // setUp runs again so the second pass, as a batch task, starts from a fresh store and
            // cache.
            setUp();
            plan.set("batchcompute", task);
            plan.set("writeecnbatchcount", 1);
            Date actTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 08:00:00");
            // One result for 501: status A to B, activation time 2024-05-01 08:00 and used
            // quantity 5.
            save("pdm_ecoestimate_result", "ecocallog_id", env.getCtxId(), "exceptiontype", "A", "entryrefno", "R1",
                    "billno", "ECN-1", "ecobomentryid", 501L, "estimatestatus", "B", "oldestimatestatus", "A",
                    "afteracttime", actTime, "afteruseqty", new BigDecimal(5), "entrymode", "E", "ecotype_id", 9L);

            String message = new EcoEstimateWriteData().doWork(env, 2);

            // The summary counts one result, one batch and no write errors.
            assertTrue(message.startsWith("评估结果共“1”条，分“1”个批次进行运算，反写ECN单据发生错误“0”条"), message);
            // 502 shares refno R1 and gets the same activation time, but keeps status A and no
            // used quantity.
            assertEquals(Map.of(501L, "10/false/2024-05-01/5/B", 502L, "20/false/2024-05-01/-/A"), entries());
            assertEquals(Map.of(501L, "acttime:>2024-05-01 08:00:00 estimatestatus:A>B", 502L,
                    "acttime:>2024-05-01 08:00:00"), logs());
            // The effect-order cache lists the one entry with a result.
            assertEquals("[501]", keys.getCacheValue(keys.getEffectOrderIdCacheString()));
        }
    }

    @Test
    void theThreeStepsInOrderPassTheirResultsOn() {
        assertEquals("", new EcoEstimateCalcPendingQtyStep().doWork(env, 0));
        assertEquals("", new EcoEstimateCalcRefKeyStep().doWork(env, 1));
        // A type B result for 502 carries only a used quantity of 2.
        save("pdm_ecoestimate_result", "ecocallog_id", env.getCtxId(), "exceptiontype", "B", "entryrefno", "R1",
                "billno", "ECN-1", "ecobomentryid", 502L, "estimatestatus", "A", "oldestimatestatus", "A",
                "afteruseqty", new BigDecimal(2), "entrymode", "E", "ecotype_id", 9L);
        new EcoEstimateWriteData().doWork(env, 2);

        // The steps' tranqty 7 and 0 and 501's flag survive the write; 502 gains only usedqty 2.
        assertEquals(Map.of(501L, "7/true/-/-/A", 502L, "0/false/-/2/A"), entries());
        // Each entry's changes from all three steps end up in one log record.
        assertEquals(Map.of(501L, "tranqty:10>7 refkey:false>true", 502L, "tranqty:20>0"), logs());
    }

    @Test
    void twoEstimatesOfOneChangeInARowKeepOneLogRecordPerEntry() throws Exception {
        save("pdm_ecoestimate_result", "ecocallog_id", env.getCtxId(), "exceptiontype", "A", "entryrefno", "R1",
                "billno", "ECN-1", "ecobomentryid", 501L, "estimatestatus", "B", "oldestimatestatus", "A",
                "afteracttime", new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"), "entrymode", "E", "ecotype_id", 9L);
        DynamicObject stock = obj("pom_mftstock");
        for (int run = 0; run < 2; run++) {
            // Each run adds one more stock row of 1, so 1001 totals 8 in the first run and 9 in
            // the second.
            add(stock, "entryentity", "material_id", 1001L, "qty", BigDecimal.ONE);
            save(stock);
            assertEquals("", new EcoEstimateCalcPendingQtyStep().doWork(env, 0));
            assertEquals("", new EcoEstimateCalcRefKeyStep().doWork(env, 1));
            new EcoEstimateWriteData().doWork(env, 2);
        }
        // One record per entry across both runs, not one per run.
        assertEquals(2, BusinessDataServiceHelper.load("pdm_ecochangelog", "id", null).length);
        // The second run adds only "tranqty:8>9"; the flag and activation time did not change, so
        // they are not logged again.
        assertEquals(Map.of(501L, "tranqty:10>8 refkey:false>true acttime:>2024-05-01 00:00:00 estimatestatus:A>B tranqty:8>9",
                502L, "tranqty:20>0 acttime:>2024-05-01 00:00:00"), logs());
    }
}
