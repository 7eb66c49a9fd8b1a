/*
 * Tests forward BOM expansion against an in-memory entity store. Each test saves materials and
 * BOMs, runs a BomForwardSearchBusiness, and compares the result rows with expected strings, each
 * row being the chosen fields joined by blanks. setUp runs before every test: it clears the store,
 * sets org 1, and saves one BOM type and one expansion config. The bom, search and global helpers
 * read the type and config fields, so they only work after setUp has filled them.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.DataSetMap.ProcessingBomBackDataSet;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;

class BomForwardSearchBusinessTest {

    /**
     * BEFORE and AFTER lie one day either side of NOW. Every entry built by bom is therefore valid
     * at NOW and passes the date conditions in allFilter.
     */
    private static final Date NOW = new Date();
    private static final Date BEFORE = new Date(NOW.getTime() - 86_400_000L);
    private static final Date AFTER = new Date(NOW.getTime() + 86_400_000L);
    /**
     * Id of the non-percent BOM type saved in setUp. Every BOM uses it, the config's only entry
     * uses it, and global filters on it.
     */
    private long type;
    /**
     * Expansion config whose single entry maps purpose A to type with priority 1. Some tests
     * change fields on it and save it again before searching.
     */
    private DynamicObject config;

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps BOMs, materials and config changes from one test out of
        // the next.
        EntityStore.clear();
        RequestContext.get().setOrgId(1L);
        type = id(save("mpdm_bomtype", "ispercent", false));
        config = obj("mpdm_bomexpandconfig", "number", "EC", "status", "C", "enable", "1", "verconfig", "", "wbsrule", "",
                "replacenorule", "", "auxbomtype", 0L, "isallocatepercent", false);
        add(config, "entryentity", "purpose", "A", "bomtype", type, "priority", 1);
        save(config);
    }

    /**
     * Props are alternating name and value pairs. An odd count makes props[i + 1] run past the
     * array, and a non-String name fails the cast.
     */
    private static DynamicObject set(DynamicObject o, Object... props) {
        for (int i = 0; i < props.length; i += 2) {
            o.set((String) props[i], props[i + 1]);
        }
        return o;
    }

    private static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    private static long material(String number) {
        return id(save("bd_material", "number", number, "isvariant", false));
    }

    /**
     * Going through toString turns both Integer 2 and String "0.5" into exact decimals.
     */
    private static BigDecimal dec(Object value) {
        return new BigDecimal(value.toString());
    }

    /** A BOM of the material with entries {child material, numerator, denominator, quantity type[, seq]}. */
    private DynamicObject bom(long materialId, Object[]... entries) {
        // Audited, enabled header in org 1 with output percent zero. Tests that need a co-product
        // share set headoutputpercent afterwards.
        DynamicObject bom = obj("pdm_mftbom", "number", "B" + materialId, "status", "C", "enable", "1", "createorg", 1L,
                "type", type, "materialid", materialId, "material", 0L, "configuredcode", 0L, "version", 0L, "auxproperty", 0L,
                "newreplaceno", 0L, "wbs", 0L, "headoutputpercent", BigDecimal.ZERO);
        for (Object[] e : entries) {
            // Seq is the optional fifth element, otherwise the next position. Two entries get 1
            // and 2, while {c, 2, 1, "A", 10} gets 10 and so shows up as bomlevel 1.10.
            add(bom, "entry", "seq", e.length > 4 ? e[4] : bom.getDynamicObjectCollection("entry").size() + 1,
                    "entrytype", "A", "entrymaterialid", e[0], "entrymaterial", 0L, "entryqtynumerator", dec(e[1]),
                    "entryqtydenominator", dec(e[2]), "entryqtytype", e[3], "entryfixscrap", BigDecimal.ZERO, "entryscraprate",
                    BigDecimal.ZERO, "entryvaliddate", BEFORE, "entryinvaliddate", AFTER, "entryisjumplevel", false,
                    "entrymaterialattr", "10030", "entryversion", 0L, "entryauxproperty", 0L, "entryconfiguredcode", 0L,
                    "configproperties", "1", "entryunit", 0L, "entryisreplace", false, "entryreplacegroup", "");
        }
        return save(bom);
    }

    /**
     * Parameters for the top material in org 1 with the given demand and the shared config.
     */
    private BomForwardSearchBusiness search(long topMaterial, BigDecimal demand) {
        BomForwardSearchBusinessParam param = new BomForwardSearchBusinessParam();
        param.setTopOrgId(1L);
        param.setDemandCount(demand);
        param.setBomExpandConfig(config);
        param.setMaterialId(topMaterial);
        return new BomForwardSearchBusiness(param);
    }

    /**
     * Audited status C, enabled, and an entry whose valid range covers NOW.
     */
    private static QFilter[] allFilter() {
        return new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                new QFilter("entry.entryvaliddate", "<=", NOW), new QFilter("entry.entryinvaliddate", ">=", NOW)};
    }

    /** The rows of a forward expansion of the top material, as the given fields joined by blanks. */
    private List<String> expand(BomForwardSearchBusiness search, long top, String showType, boolean last, String... fields)
            throws Exception {
        // Runs getDataSet with fixed arguments apart from showType and the last flag.
        // TestData.rows then renders each row as the requested fields.
        return rows(search.getDataSet(allFilter(), global(top), showType, last, NOW, 0L, "", "A", 0L, 0L, true), fields);
    }

    /**
     * Adds the shared type and the top material to the date and status conditions.
     */
    private QFilter[] global(long top) {
        List<QFilter> global = new ArrayList<>(List.of(allFilter()));
        global.add(new QFilter("type", "in", Set.of(type)));
        global.add(new QFilter("materialid", "=", top));
        return global.toArray(new QFilter[0]);
    }

    @Test
    void treeExpansionComputesUsageLevelByLevel() throws Exception {
        long p = material("P"), c = material("C1"), r = material("R1");
        bom(p, new Object[] {c, 2, 1, "A"});
        bom(c, new Object[] {r, 3, 2, "A"});
        // Demand 2 through P's 2/1 gives C a usage of 4, with the parent usage 2. C's 3/2 then
        // gives R 4 × 3 / 2 = 6, with the parent usage 4. The deeper row's level carries a "--"
        // prefix.
        assertEquals(List.of("1 1.1 " + c + " 4 2", "--2 1.1.1 " + r + " 6 4"),
                expand(search(p, dec(2)), p, "A", false, "level", "bomlevel", "entrymaterialId", "commonused", "pcommonused"));
        // Only the first level is returned. The expected usage 4 is the same as in C's tree row.
        Map<String, Object> one = search(p, dec(2)).getOneLevelSearch(new QFilter[] {new QFilter("materialid", "=", p)}, BigDecimal.ONE).get(0);
        assertEquals(c + " 1.1 4", one.get("entrymaterialId") + " " + one.get("bomlevel") + " " + dec(one.get("commonused")).stripTrailingZeros());
    }

    @Test
    void summaryGroupsUsageAndLastLevelKeepsTheLeaves() throws Exception {
        long p = material("P"), c = material("C1"), r = material("R1"), s = material("S1");
        bom(p, new Object[] {c, 2, 1, "A"}, new Object[] {r, 1, 1, "A"});
        bom(c, new Object[] {r, 3, 2, "A"}, new Object[] {s, 1, 4, "B"});
        // The summary adds usage per material. R is 2 × 1/1 directly plus 6 through C, which gives
        // 8. S has quantity type B and comes out as 1/4 = 0.25, not scaled by the demand.
        assertEquals(List.of(c + " 4", r + " 8", s + " 0.25"), expand(search(p, dec(2)), p, "B", false, "entrymaterialId", "commonused"));
        BomForwardSearchBusiness last = search(p, dec(2));
        List<String> leaves = expand(last, p, "B", true, "entrymaterialId", "commonused");
        // The rows are sorted because the assertion does not depend on their order.
        leaves.sort(null);
        assertEquals(List.of(r + " 8", s + " 0.25"), leaves);
        // Each leaf id comes back with "00" appended.
        assertEquals(Set.of(r + "00", s + "00"), last.getLastIds());
    }

    @Test
    void quantityRangesAndWorkstationsGiveTheChildRows() throws Exception {
        long p = material("P"), c = material("C1"), r = material("R1");
        // The config is saved under BOMExpandConfigBusiness.DEF_EXPANDCONFIGID; the search built
        // below is not given a config.
        save(set(config, "id", BOMExpandConfigBusiness.DEF_EXPANDCONFIGID));
        bom(p, new Object[] {c, 2, 1, "A"});
        DynamicObject child = bom(c, new Object[] {r, 3, 2, "C"});
        DynamicObject entry = child.getDynamicObjectCollection("entry").get(0);
        // Quantity ranges {start, end, numerator} are 0 to 4 with numerator 5 and 4 to 100 with
        // numerator 7, each with fixed scrap 0.5. C's usage of 4 gives R 28 = 4 × 7, so the range
        // starting at 4 is the one applied.
        for (int[] q : new int[][] {{0, 4, 5}, {4, 100, 7}}) {
            add(entry, "qtyentry", "batchstartqty", dec(q[0]), "batchendqty", dec(q[1]), "isstepfix", false,
                    "qtynumerator", dec(q[2]), "qtydenominator", BigDecimal.ONE, "fixscrap", dec("0.5"), "scraprate", BigDecimal.ZERO);
        }
        // Rows {work center, station, quantity}. The search keeps center 11 with stations 21 and
        // 22 only, so station 23 of center 12 yields no row, and quantities 1 and 2 come out as 2
        // and 4.
        for (long[] w : new long[][] {{11, 21, 1}, {11, 22, 2}, {12, 23, 5}}) {
            add(entry, "workentry", "workcenter", w[0], "workstation", w[1], "workentryqty", dec(w[2]));
        }
        save(child);
        BomForwardSearchBusiness search = new BomForwardSearchBusiness("false", dec(2), Set.of(11L), true, Map.of(11L, Set.of(21L, 22L)));
        assertEquals(List.of(c + " 4 0 0 0 0", r + " 28 0.5 11 21 2", r + " 28 0.5 11 22 4"), expand(search, p, "A", false,
                "entrymaterialId", "commonused", "entryfixscrap", "workcenter", "workstation", "workentryqty"));
    }

    @Test
    void coProductsShareTheOutputByPercent() throws Exception {
        long p = material("P"), c = material("C1"), r = material("R1"), x = material("X1");
        // Makes the shared type a percent type and tells the config to allocate by percent.
        save(set(BusinessDataServiceHelper.loadSingle(type, "mpdm_bomtype"), "ispercent", true));
        save(set(config, "isallocatepercent", true));
        bom(p, new Object[] {c, 2, 1, "A", 10});
        // The head output share is 80, and co-product X takes 20 percent at quantity 0.5.
        DynamicObject child = set(bom(c, new Object[] {r, 3, 2, "A"}), "headoutputpercent", dec(80));
        add(child, "copentry", "seq", 1, "copentrytype", "10720", "copentrymaterialid", x,
                "copentrymaterial", 0L, "copentryqty", dec("0.5"), "outputpercent", dec(20), "copentryversion", 0L, "copentryunit", 0L,
                "copentryauxproperty", 0L, "copentryvaliddate", BEFORE, "copentryinvaliddate", AFTER);
        save(child);
        BomForwardSearchBusiness search = new BomForwardSearchBusiness("false", dec(2), false, config, true, "A", 30, true, true, false);
        // R's numerator 3 divided by the head share 0.8 is 3.75, and its usage is 4 × 3.75 / 2 =
        // 7.5. The co-product row sits at level 1.10-1, and its usage 1 is 4 × 0.25.
        assertEquals(List.of("1.10 " + c + " 4 2", "1.10-1 " + x + " 1 0.25", "1.10.1 " + r + " 7.5 3.75"),
                expand(search, p, "A", false, "bomlevel", "entrymaterialId", "commonused", "entryqtynumerator"));
        // One level of C with showType D lists R and then X.
        List<Map<String, Object>> notJump = search.getBomLevelSearch(allFilter(), global(c), "D", false, NOW, 0L, "", "A", 0L, 0L);
        assertEquals(List.of(r, x), notJump.stream().map(m -> m.get("entrymaterialId")).collect(Collectors.toList()));
    }

    @Test
    void delegatedRowsRestoreOnlyTheVariantsOwnMaterial() {
        // variant 500 stands for material 1234; component 234 only shares its last digits
        Field[] fields = {new Field("materialId", DataType.LongType), new Field("entrymaterialId", DataType.LongType),
                new Field("entryvarmaterialId", DataType.LongType)};
        DataSetBuilder rows = Algo.create("test").createDataSetBuilder(new RowMeta(fields));
        rows.append(new Object[] {1234L, 234L, 0L});
        DataSet set = rows.build();
        // Map values follow the form material&&code, as in the query helper test. Only materialId,
        // which matches 1234, is replaced, becoming 500.
        assertEquals(List.of("500 234 0"), rows(set.map(new ProcessingBomBackDataSet(set.getRowMeta(), Map.of(500L, "1234&&7"), true)),
                "materialId", "entrymaterialId", "entryvarmaterialId"));
    }
}
