/*
 * Checks where-used search. BomBackwardSearchBusiness climbs from a component through stored BOMs
 * to the materials that use it and multiplies the quantity along the way. setUp stores one BOM
 * type and an audited expansion config that lists it under purpose "A". The helpers build audited
 * materials and BOMs whose entries are valid from yesterday to tomorrow, so the filters built on
 * NOW always match them. Each search is given a demand of 2. Mode "A" lists every level, and mode
 * "C" keeps only the top users.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BomBackwardSearchBusinessTest {

    private static final Date NOW = new Date();
    private long type;
    private DynamicObject config;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // The type and config are rebuilt after each clear, because the BOMs and searches of every
        // test refer to them.
        type = id(save("mpdm_bomtype", "number", "T", "ispercent", false));
        config = save("mpdm_bomexpandconfig", "number", "EC", "status", "C", "enable", "1", "verconfig", "",
                "wbsrule", "", "replacenorule", "", "auxbomtype", 0L, "isallocatepercent", false);
        add(config, "entryentity", "purpose", "A", "bomtype", type, "priority", 1);
        save(config);
    }

    public static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    public static long material(String number) {
        return id(save("bd_material", "number", number, "status", "C", "enable", "1", "configproperties", "1"));
    }

    /** A BOM of the material with entries {child material, numerator, denominator}. */
    public static DynamicObject bom(long type, long materialId, Object[]... entries) {
        // Header references are set to 0, so the BOM has no version, aux property, WBS or replace
        // number.
        DynamicObject bom = obj("pdm_mftbom", "number", "B" + materialId, "status", "C", "enable", "1", "createorg", 1L, "type", type,
                "materialid", materialId, "material", 0L, "configuredcode", 0L, "version", 0L, "auxproperty", 0L,
                "newreplaceno", 0L, "replaceno", 0L, "wbs", 0L, "headoutputpercent", BigDecimal.ZERO);
        int seq = 0;
        for (Object[] e : entries) {
            // Entries are numbered from 1 in the given order, and each quantity is
            // numerator/denominator from the entry's second and third values.
            add(bom, "entry", "seq", ++seq, "entrytype", "A", "entrymaterialid", e[0], "entrymaterial", 0L,
                    "featuretype", 0L, "entryqtynumerator", new BigDecimal(e[1].toString()),
                    "entryqtydenominator", new BigDecimal(e[2].toString()), "entryqtytype", "A",
                    "entryfixscrap", BigDecimal.ZERO, "entryscraprate", BigDecimal.ZERO,
                    "entryvaliddate", new Date(NOW.getTime() - 86_400_000L), "entryinvaliddate", new Date(NOW.getTime() + 86_400_000L),
                    "entryversion", 0L, "entryauxproperty", 0L, "entryconfiguredcode", 0L, "entryunit", 0L, "entryisreplace", false, "entryisjumplevel", false);
        }
        return save(bom);
    }

    private BomBackwardSearchBusiness search() {
        // A fresh instance is built per search, because an instance keeps results of its last run,
        // as getLastIds shows.
        return new BomBackwardSearchBusiness("false", new BigDecimal("2"), false, 30, config);
    }

    /**
     * Selects audited, enabled BOMs with an entry valid at NOW.
     */
    private static QFilter[] allFilter() {
        return new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                new QFilter("entry.entryvaliddate", "<=", NOW), new QFilter("entry.entryinvaliddate", ">=", NOW)};
    }

    /**
     * Narrows those BOMs to the ones with an entry using the given material.
     */
    private static QFilter[] usedFilter(long material) {
        List<QFilter> list = new ArrayList<>(List.of(allFilter()));
        list.add(new QFilter("entry.entrymaterialid", "in", Set.of(material)));
        return list.toArray(new QFilter[0]);
    }

    @Test
    void whereUsedClimbsToTheTopWithTheUsedQuantities() throws Exception {
        long p = material("P"), c = material("C"), r = material("R");
        bom(type, p, new Object[] {c, 2, 1});
        bom(type, c, new Object[] {r, 3, 2});
        // With demand 2, C needs 2 × 3/2 = 3 of R and P needs 3 × 2/1 = 6 of C. pcommonused is the
        // quantity fed into each step, first 2 and then 3.
        DataSet ds = search().getDataSet(allFilter(), usedFilter(r), null, "A", false, NOW, 0L, "", false, null, 0L, 0L);
        assertEquals(List.of("1 " + c + " " + r + " 3 2", "--2 " + p + " " + c + " 6 3"),
                rows(ds, "level", "materialId", "entrymaterialId", "commonused", "pcommonused"));

        BomBackwardSearchBusiness summary = search();
        // Summary mode keeps only P, the top user, at 6, and getLastIds then holds P's id followed
        // by "0".
        assertEquals(List.of(p + " 6"), rows(summary.getDataSet(allFilter(), usedFilter(r), null, "C", false, NOW, 0L, "",
                false, null, 0L, 0L), "materialId", "commonused"));
        assertEquals(Set.of(p + "0"), summary.getLastIds());

        // Stored under the default config id, the config is found by the two-argument constructor,
        // which lists C at 3 and P at 6 without levels.
        config.set("id", BOMExpandConfigBusiness.DEF_EXPANDCONFIGID);
        save(config);
        assertEquals(List.of(c + " 3", p + " 6"), rows(new BomBackwardSearchBusiness("false", new BigDecimal("2")).getDataSet(allFilter(),
                usedFilter(r), null, "A", false, NOW, 0L, "", false, null, 0L, 0L), "materialId", "commonused"));
    }

    @Test
    void theSummaryCountsEachTopUserOnce() throws Exception {
        long r = material("R"), c1 = material("C1"), c2 = material("C2"), p1 = material("P1"), p2 = material("P2"), p3 = material("P3");
        bom(type, c1, new Object[] {r, 3, 2});
        bom(type, c2, new Object[] {r, 1, 1});
        bom(type, p3, new Object[] {r, 1, 1});
        bom(type, p1, new Object[] {c1, 2, 1}, new Object[] {c2, 4, 1});
        bom(type, p2, new Object[] {c1, 1, 2});
        // Q's entries carry aux property 7, so the climb stops at P1 and P2 and Q never appears
        // among the top users.
        DynamicObject otherAux = bom(type, material("Q"), new Object[] {p1, 1, 1}, new Object[] {p2, 1, 1});
        otherAux.getDynamicObjectCollection("entry").forEach(e -> e.set("entryauxproperty", 7L));
        save(otherAux);
        List<String> top = rows(search().getDataSet(allFilter(), usedFilter(r), null, "C", false, NOW, 0L, "", false, null, 0L, 0L),
                "materialId", "commonused");
        // Sorted because the order of the top users is not fixed.
        top.sort(null);
        // P1 through C1 needs 2 × 3/2 × 2 = 6, and through C2 it needs 2 × 1 × 4 = 8. P2 needs 2 ×
        // 3/2 × 1/2 = 1.5, and P3 needs 2 × 1 = 2.
        assertEquals(List.of(p1 + " 6", p1 + " 8", p2 + " 1.5", p3 + " 2"), top);
    }

    @Test
    void aCycleInTheBomsIsReported() {
        long p = material("P"), c = material("C"), r = material("R");
        bom(type, p, new Object[] {c, 1, 1});
        // C uses both R and P while P uses C, so climbing from R reaches C a second time; the
        // error names C.
        bom(type, c, new Object[] {r, 1, 1}, new Object[] {p, 1, 1});
        KDBizException e = assertThrows(KDBizException.class, () -> search().getDataSet(allFilter(), usedFilter(r), null, "A", false, NOW, 0L,
                "", false, null, 0L, 0L));
        assertEquals("目标在节点“C”处出现死循环。", e.getMessage());
    }

    @Test
    void featureTypeEntriesAndLadderRangesGiveTheUsedQuantities() throws Exception {
        long p = material("P"), c = material("C"), r = material("R");
        // The configuration scheme gives material R feature type 55, which is how P's feature-type
        // entry is matched to R.
        DynamicObject scheme = obj("pdm_proconfigscheme", "materielnum", r);
        add(scheme, "featureinfo", "featuretype", 55L);
        save(scheme);
        // P's only entry has material 0 and becomes a feature-type entry for type 55 with quantity
        // 3/1, so P needs 2 × 3 = 6.
        DynamicObject byFeature = bom(type, p, new Object[] {0L, 3, 1});
        byFeature.getDynamicObjectCollection("entry").get(0).set("entrytype", "B");
        byFeature.getDynamicObjectCollection("entry").get(0).set("featuretype", 55L);
        DynamicObject byLadder = bom(type, c, new Object[] {r, 1, 1});
        DynamicObject entry = byLadder.getDynamicObjectCollection("entry").get(0);
        entry.set("entryqtytype", "C");
        // Ladder ranges {start, end, numerator} are 0–3 at 5 and 3–100 at 7, each with a fixed
        // scrap of 1. A demand of 2 falls in the first range, so C needs 2 × 5 = 10 with fixed
        // scrap 1.
        for (int[] q : new int[][] {{0, 3, 5}, {3, 100, 7}}) {
            add(entry, "qtyentry", "batchstartqty", new BigDecimal(q[0]), "batchendqty", new BigDecimal(q[1]), "isstepfix", false,
                    "qtynumerator", new BigDecimal(q[2]), "qtydenominator", BigDecimal.ONE, "fixscrap", BigDecimal.ONE,
                    "scraprate", BigDecimal.ZERO);
        }
        // Both BOMs were already saved by the helper, so they must be saved again for the entry
        // changes to reach the store.
        SaveServiceHelper.save(new DynamicObject[] {byFeature, byLadder});
        List<QFilter> feature = new ArrayList<>(List.of(allFilter()));
        feature.add(new QFilter("entry.featuretype", "in", Set.of(55L)));
        List<String> found = rows(search().getDataSet(allFilter(), usedFilter(r), feature.toArray(new QFilter[0]), "A", false,
                NOW, 0L, "", true, Set.of(r), 0L, 0L), "materialId", "entrymaterialId", "commonused", "entryfixscrap");
        found.sort(null);
        assertEquals(List.of(p + " " + r + " 6 0", c + " " + r + " 10 1"), found);
    }
}
