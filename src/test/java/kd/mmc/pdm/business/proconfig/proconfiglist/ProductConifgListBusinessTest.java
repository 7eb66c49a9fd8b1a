/*
 * Runs ProductConifgListBusiness.getProdConfigListByFeature end to end on the in-memory
 * EntityStore. Each test starts from an empty store, usually builds the fixture with
 * configuration(), may edit it, sends a JSON request from request() and reads the result under
 * data for each configuration code. tree() and rows() reduce the returned treeentryentity rows to
 * maps keyed by entryseq, so a whole expansion compares in one assertion. The cases are a code
 * without a plan, operation and check rules, a feature entry resolved to a material in its base
 * unit, jump-level rows, routes, a BOM loop, expansion from a route's distribution rows, and
 * getReplaceNo on no rows.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ProductConifgListBusinessTest {

    /**
     * Configuration codes are plain numbers, but the result's data object is keyed by their text,
     * so entries are read with String.valueOf.
     */
    static final long ORG = 100L, CC = 7_000_000_001L, CC_NO_PLAN = 7_000_000_002L;
    /**
     * Shared by the fixture and the request's searchTime. BOM entries and distribution rows are
     * valid from a day before it to a day after, so the search falls inside them.
     */
    static final Date NOW = new Date();

    /** Ids of the data that {@link #configuration()} saves. */
    static final Map<String, Long> IDS = new LinkedHashMap<>();

    /**
     * Without this, a BOM saved by one test, such as the loop through 11, would still be in the
     * store for the next test's expansion.
     */
    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    /**
     * Applies name/value pairs in order. An odd count fails with ArrayIndexOutOfBoundsException,
     * and a name that is not a String fails with ClassCastException.
     */
    static DynamicObject set(DynamicObject o, Object... props) {
        for (int i = 0; i < props.length; i += 2) {
            o.set((String) props[i], props[i + 1]);
        }
        return o;
    }

    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /**
     * Saves a BOM of type 30, the type both purposes of the fixture's expand configuration ask
     * for. Each entry's own pairs go in first and the shared defaults after, so an entry cannot
     * override a default such as entryisjumplevel false; the jump-level test sets it on the saved
     * row instead.
     */
    static DynamicObject bom(long material, Object[]... entries) {
        DynamicObject bom = obj("pdm_mftbom", "number", "BOM-" + material,
                "materialid", material, "material", material + 1, "createorg", ORG, "status", "C", "enable", "1",
                "type", 30L, "auxproperty", 0L, "configuredcode", 0L, "version", 0L, "replaceno", 0L, "newreplaceno", 0L,
                "wbs", 0L, "createtime", NOW, "modifytime", NOW, "headoutputpercent", new BigDecimal(100));
        for (Object[] e : entries) {
            set(add(bom, "entry", e), "entryvaliddate", new Date(NOW.getTime() - 86_400_000L),
                    "entryinvaliddate", new Date(NOW.getTime() + 86_400_000L), "entryqtytype", "A", "entryunit", 1L,
                    "entryqtydenominator", BigDecimal.ONE, "entryversion", 0L, "entryauxproperty", 0L,
                    "configproperties", "1", "entryisjumplevel", false, "entryreplacegroup", "", "entryisreplace", false);
        }
        return save(bom);
    }

    /**
     * Configuration CC of material M (plan of config type "2", expand configuration with BOM type 30
     * for both purposes) chooses COLOR = red. M's BOM: entry 1 (material C1, 2 per, operation rule
     * QTY = 5), entry 2 (feature type FT, 3 per, unit 1), entry 3 (material C3, check rule COLOR ==
     * 'blue'). C1's BOM: entry of material C4, 3 per. The scheme of FT for COLOR = red gives
     * material MR, whose base unit 2 is 1000 of unit 1. CC_NO_PLAN is a configuration of a material
     * without a plan.
     */
    static void configuration() {
        // IDS is static and shared by all tests, so it is emptied before the new ids go in.
        IDS.clear();
        long m = id(save("bd_material", "number", "M", "configproperties", "2", "status", "C", "enable", "1"));
        long mr = id(save("bd_material", "number", "MR", "baseunit", 2L, "status", "C", "enable", "1"));
        long c1 = id(save("bd_material", "number", "C1", "status", "C", "enable", "1"));
        // Only MR has production info, and its materialattr 10030 is what row 1.2 reports as
        // entrymaterialattr.
        save("bd_materialmftinfo", "masterid", mr, "createorg", ORG, "materialattr", "10030");
        // Turns entry 2's 3 of unit 1 into 3000 of MR's base unit 2, with a convertrate of 1000.
        save("bd_unitconvert", "fromunit", 1L, "tounit", 2L, "numerator", new BigDecimal(1000), "denominator", BigDecimal.ONE);
        long color = id(save("pdm_featuredefinition", "number", "COLOR", "featuretype", "A"));
        // QTY names the field entryqtynumerator, so the operation rule QTY = 5 replaces entry 1's
        // numerator of 2 with 5.
        save("pdm_featuredefinition", "number", "QTY", "featuretype", "B", "fieldname", "entryqtynumerator");
        // Type 2 marks a check rule and type 3 an operation rule, the same codes runFormula takes.
        // With red chosen, COLOR == 'blue' is false and drops entry 3.
        long check = id(save("pdm_chararule", "type", "2", "formula", "COLOR == 'blue'"));
        long op = id(save("pdm_chararule", "type", "3", "formula", "QTY = 5"));

        DynamicObject cfg = obj("mpdm_bomexpandconfig", "number", "CFG", "status", "C", "enable", "1", "auxbomtype", 0L,
                "verconfig", "A", "wbsrule", "B", "replacenorule", "B", "isallocatepercent", false);
        add(cfg, "entryentity", "purpose", "A", "bomtype", 30L, "priority", 1);
        add(cfg, "entryentity", "purpose", "B", "bomtype", 30L, "priority", 1);
        save(cfg);
        save("pdm_proconfigscheme", "materielnum", m, "configtype", "2", "bomexpandconfig", id(cfg), "createorg", ORG,
                "status", "C", "enable", "1");
        // Feature type 55 with COLOR = red selects MR, so BOM entry 2, which names only feature
        // type 55, resolves to MR for CC.
        DynamicObject scheme = obj("pdm_proconfigscheme", "materielnum", mr, "status", "C", "enable", "1", "createorg", ORG);
        DynamicObject info = add(scheme, "featureinfo", "featuretype", 55L);
        add(info, "subentryentity", "featureid", color, "featurevalue", "red");
        save(scheme);

        DynamicObject top = bom(m, new Object[] {"seq", 1, "entrymaterialid", c1, "entrymaterial", c1 + 1, "entrytype", "A",
                "entryqtynumerator", new BigDecimal(2)}, new Object[] {"seq", 2, "entrytype", "B", "featuretype", 55L,
                "entryqtynumerator", new BigDecimal(3)}, new Object[] {"seq", 3, "entrymaterialid", 9L, "entrytype", "A",
                "entryqtynumerator", BigDecimal.ONE});
        add(top.getDynamicObjectCollection("entry").get(0), "ruleentry", "chararule", op);
        add(top.getDynamicObjectCollection("entry").get(2), "ruleentry", "chararule", check);
        save(top);
        // The BOM id and entry 1's id are kept for the tests that edit entry rows or spread entry
        // 1 over operations.
        IDS.put("BOM", id(top));
        IDS.put("E1", id(top.getDynamicObjectCollection("entry").get(0)));
        // C1's child 11 has no bd_material record but still appears by id. At 3 per C1 it gives
        // row 1.1.1 as 5 x 3 = 15.
        bom(c1, new Object[] {"seq", 1, "entrymaterialid", 11L, "entrytype", "A", "entryqtynumerator", new BigDecimal(3)});

        // PC1 ties code CC to M, and its feature tree entry picks red for COLOR, the value that
        // the scheme and rules are matched against.
        DynamicObject pc = obj("pdm_productconfigure", "number", "PC1", "createorg", ORG, "prodorgid", ORG, "materielno", m,
                "masterconfigcode", CC);
        add(pc, "entryentity", "featureid", color, "itemselector", "1");
        add(pc, "featuretreeentryentity", "featuredefno", color, "entryvalue", "red");
        save(pc);
        long other = id(save("bd_material", "number", "M2", "status", "C", "enable", "1"));
        // M2 has no product configuration scheme, which is what makes CC_NO_PLAN fail.
        save("pdm_productconfigure", "number", "PC2", "createorg", ORG, "prodorgid", ORG, "materielno", other,
                "masterconfigcode", CC_NO_PLAN);
        IDS.put("M", m);
        IDS.put("MR", mr);
        IDS.put("C1", c1);
        IDS.put("PC", id(pc));
    }

    /**
     * Extra pairs are put after the defaults and so replace them, as the tests do with model and
     * isNeedProRoute. Both codes are always requested, so every result holds an entry for each.
     */
    static String request(Object... extra) {
        JSONObject params = new JSONObject();
        params.put("searchTime", NOW);
        params.put("isNeedProRoute", false);
        params.put("model", "model_pdm");
        params.put("org", ORG);
        params.put("configCodeList", new long[] {CC, CC_NO_PLAN});
        for (int i = 0; i < extra.length; i += 2) {
            params.put((String) extra[i], extra[i + 1]);
        }
        return params.toJSONString();
    }

    /** The tree's rows keyed by entryseq. */
    static Map<String, JSONObject> rows(JSONArray tree) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        tree.forEach(r -> rows.put(String.valueOf(((JSONObject) r).get("entryseq")), (JSONObject) r));
        return rows;
    }

    /** entryseq -> material x quantity of an expanded configuration, with its status. */
    static Map<String, String> tree(JSONObject entry) {
        Map<String, String> tree = new TreeMap<>(Map.of("status", entry.getString("status")));
        JSONArray rows = entry.getJSONArray("treeentryentity");
        // Each value prints as material id, x and quantity, for example 11x15, or x0.5 for the
        // half in the route-BOM test.
        rows(rows == null ? new JSONArray() : rows).forEach((seq, r) -> tree.put(seq, r.get("entrymaterial_id") + "x" + r.get("entryqty")));
        return tree;
    }

    @Test
    void expandsTheConfigurationBomWithFeatureMaterialsAndRules() {
        configuration();
        JSONObject data = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(request()).getJSONObject("data");

        // M2 has no scheme, so its code fails with this message while CC still expands.
        assertEquals("failed", data.getJSONObject(String.valueOf(CC_NO_PLAN)).getString("status"));
        assertEquals("不存在审核且可用的产品配置方案。", data.getJSONObject(String.valueOf(CC_NO_PLAN)).getString("errorMsg"));
        JSONObject entry = data.getJSONObject(String.valueOf(CC));
        // entry 1 takes quantity 5 from its operation rule, its child 5 x 3; entry 3 fails its check rule
        assertEquals(Map.of("status", "success", "1", IDS.get("M") + "x0", "1.1", IDS.get("C1") + "x5", "1.1.1", "11x15",
                "1.2", IDS.get("MR") + "x3000"), tree(entry));
        Map<String, JSONObject> rows = rows(entry.getJSONArray("treeentryentity"));
        // The root row carries the configuration code, and pid links each child to its parent's
        // id.
        assertEquals(CC, rows.get("1").getLongValue("configcode"));
        assertEquals(rows.get("1").get("id"), rows.get("1.2").get("pid"));
        assertEquals(rows.get("1.1").get("id"), rows.get("1.1.1").get("pid"));
        // the feature's material in its base unit 2: 3 x 1000 of unit 1
        assertEquals(List.of(2L, new BigDecimal(1000), "10030"), List.of(rows.get("1.2").getLongValue("entryunit"),
                rows.get("1.2").getBigDecimal("convertrate"), rows.get("1.2").getString("entrymaterialattr")));
    }

    @Test
    void aRowThatIsNotExpandedGetsNoChildrenFromAnotherRowOfItsMaterial() {
        configuration();
        // entry 3 becomes a second row of C1, expanded level by level; entry 1 (C1) is not
        DynamicObject top = EntityStore.find("pdm_mftbom", IDS.get("BOM"));
        DynamicObject e3 = top.getDynamicObjectCollection("entry").get(2);
        set(e3, "entrymaterialid", IDS.get("C1"), "entryisjumplevel", true);
        // Removing the check rule keeps entry 3, which COLOR == 'blue' would otherwise drop.
        e3.getDynamicObjectCollection("ruleentry").clear();
        save(top);
        JSONObject data = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(request("model", "model_mrp"))
                .getJSONObject("data");
        // Row 1.1 keeps its quantity of 5 but has no child, while row 1.3 at 1 per has child 11 at
        // 1 x 3 = 3.
        assertEquals(Map.of("status", "success", "1", IDS.get("M") + "x0", "1.1", IDS.get("C1") + "x5", "1.2", IDS.get("MR") + "x3000",
                "1.3", IDS.get("C1") + "x1", "1.3.1", "11x3"), tree(data.getJSONObject(String.valueOf(CC))));
    }

    @Test
    void aFeatureEntrysMaterialTakesItsRoute() {
        configuration();
        // A route for MR with config code 0. With isNeedProRoute true, row 1.2 (entry 2 resolved
        // to MR) carries its id.
        long route = id(save("pdm_route", "material", IDS.get("MR"), "createorg", ORG, "configcode", 0L, "status", "C",
                "enable", "1", "audittime", NOW));
        JSONObject entry = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(request("isNeedProRoute", true))
                .getJSONObject("data").getJSONObject(String.valueOf(CC));
        assertEquals(route, rows(entry.getJSONArray("treeentryentity")).get("1.2").getLongValue("routeId"));
    }

    @Test
    void replaceNoOfABomSetWithoutRowsIsZero() {
        // Without configuration() the cleared store holds no BOM, so this query yields no rows and
        // the replace number falls back to 0.
        DataSet noBom = QueryServiceHelper.queryDataSet("test", "pdm_mftbom", "newreplaceno", null, null);
        assertEquals(0L, ProductConifgListBusiness.getInstance().getReplaceNo(noBom));
    }

    @Test
    void aLoopInTheBomFailsTheConfigurationNamingTheMaterial() {
        configuration();
        // C1 -> 11 -> C1
        bom(11L, new Object[] {"seq", 1, "entrymaterialid", IDS.get("C1"), "entrytype", "A", "entryqtynumerator", BigDecimal.ONE});
        JSONObject entry = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(request()).getJSONObject("data")
                .getJSONObject(String.valueOf(CC));
        // The message names the material by its number C1, not by its id.
        assertEquals("目标在节点“C1”处出现死循环。", entry.getString("errorMsg"));
    }

    @Test
    void routeBomModeBuildsTheFirstLevelFromTheRoutesDistributionRows() {
        configuration();
        Date yesterday = new Date(NOW.getTime() - 86_400_000L), tomorrow = new Date(NOW.getTime() + 86_400_000L);
        DynamicObject dtb = obj("pdm_promaterdtb", "bom", IDS.get("BOM"), "processroute", 5L, "createorg", ORG, "status", "C",
                "enable", "1", "effectdate", yesterday, "invaliddate", tomorrow);
        // entry 1 (material C1) split over operations 10 and 20: 4/2 and 1/2 per
        for (Object[] d : new Object[][] {{1, 4, "10"}, {2, 1, "20"}}) {
            // Each tuple gives seq, allocated numerator and operation number. Both rows point at
            // entry 1, and the denominator is 2.
            add(dtb, "dtbmaterentry", "seq", d[0], "dtballocatbomentryid", IDS.get("E1"), "dtballocatqty", new BigDecimal((Integer) d[1]),
                    "dtballocatqtydeno", new BigDecimal(2), "dtballocatoperationno", d[2], "dtballocavaliddate", yesterday,
                    "dtballocainvaliddate", tomorrow);
        }
        save(dtb);
        JSONArray tree = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(request("isExpandByRouteBom", true,
                "routeId", 5L)).getJSONObject("data").getJSONObject(String.valueOf(CC)).getJSONArray("treeentryentity");
        List<String> firstLevel = new ArrayList<>();
        tree.forEach(r -> {
            JSONObject row = (JSONObject) r;
            // First-level rows are those whose pid is the root's id; the root is taken to be the
            // first row.
            if (row.get("pid").equals(tree.getJSONObject(0).get("id")))
                firstLevel.add(row.get("entrymaterial_id") + "x" + row.get("entryqty") + "@" + row.get("operationno"));
        });
        // The quantities are the allocated fractions 4/2 = 2 and 1/2 = 0.5, not entry 1's
        // numerator or the rule's 5. Entry 2 has no distribution row, so it gives no first-level
        // row.
        assertEquals(List.of(IDS.get("C1") + "x2@10", IDS.get("C1") + "x0.5@20"), firstLevel);
        // the rebuilt rows are numbered under the root, C1's child under each of them
        assertEquals(List.of("1", "1.1", "1.1.1", "1.2", "1.2.1"), tree.stream().map(r -> ((JSONObject) r).getString("entryseq")).toList());
    }
}
