/*
 * Tests ExpandBomByMulType.expandBom on two levels: P's BOM holds 2 of C, and C's BOM holds 3/2 of
 * R. setUp saves what the expansion reads: a thread-count parameter, a non-percent BOM type, an
 * expansion config that lists that type for purpose "A", and a transaction type that uses the
 * config. The test calls expandBom twice with one shared map and empties the store in between. It
 * then expects the same C>R row with numerator 1.5 from both calls.
 */
package kd.mmc.pdm.business.ecoplatform;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

class ExpandBomByMulTypeTest {

    private static final Date NOW = new Date();
    private long type;
    private long transactionType;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // Every BOM below has createorg 1, which matches this request org.
        RequestContext.get().setOrgId(1L);
        // Status C and enable "1" meet PdmParamSetHelper's filter, so the parameter reads as 8
        // instead of its preset value.
        save("pdm_paramset", "number", "bomforwordsearch-thread-count", "value", "8", "status", "C", "enable", "1");
        type = id(save("mpdm_bomtype", "ispercent", false));
        DynamicObject config = obj("mpdm_bomexpandconfig", "number", "EC", "status", "C", "enable", "1", "verconfig", "",
                "wbsrule", "", "replacenorule", "", "auxbomtype", 0L, "isallocatepercent", false);
        // Purpose "A" with priority 1 is the only config entry, so the BOM type chosen is always
        // this one.
        add(config, "entryentity", "purpose", "A", "bomtype", type, "priority", 1);
        // The transaction type reaches the config only through "bomexpandconfig"; its id is passed
        // to expandBom.
        transactionType = id(save("mpdm_transactproduct", "number", "T1", "bomexpandconfig", save(config)));
    }

    private static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /** An audited BOM of the material with one child {material, numerator, denominator}. */
    private long bom(long materialId, long child, int numerator, int denominator) {
        // An audited, enabled header; the zero ids leave material, configured code, version, aux
        // property, replacement number and WBS empty.
        DynamicObject bom = obj("pdm_mftbom", "number", "B" + materialId, "status", "C", "enable", "1", "createorg", 1L,
                "type", type, "materialid", materialId, "material", 0L, "configuredcode", 0L, "version", 0L, "auxproperty", 0L,
                "newreplaceno", 0L, "wbs", 0L, "headoutputpercent", BigDecimal.ZERO);
        // The child is valid from one day before NOW to one day after, so an expansion at NOW
        // includes it.
        bom.getDynamicObjectCollection("entry").add(obj("pdm_mftbom_entry", "seq", 1, "entrytype", "A", "entrymaterialid", child,
                "entrymaterial", 0L, "entryqtynumerator", new BigDecimal(numerator), "entryqtydenominator", new BigDecimal(denominator),
                "entryqtytype", "A", "entryfixscrap", BigDecimal.ZERO, "entryscraprate", BigDecimal.ZERO,
                "entryvaliddate", new Date(NOW.getTime() - 86_400_000L), "entryinvaliddate", new Date(NOW.getTime() + 86_400_000L),
                "entryisjumplevel", false, "entrymaterialattr", "10030", "entryversion", 0L, "entryauxproperty", 0L,
                "entryconfiguredcode", 0L, "configproperties", "1", "entryunit", 0L, "entryisreplace", false, "entryreplacegroup", ""));
        return id(save(bom));
    }

    @Test
    void rowsUnderTheChildAreScaledAndTheSecondCallUsesTheMap() {
        long p = id(save("bd_material", "number", "P")), c = id(save("bd_material", "number", "C"));
        long r = id(save("bd_material", "number", "R"));
        long pBom = bom(p, c, 2, 1);
        bom(c, r, 3, 2);
        // The same map goes to both calls; the second call has only this map to work from.
        Map<String, String> map = new HashMap<>();
        ExpandBomByMulType expander = new ExpandBomByMulType();
        List<String> rows = new ArrayList<>();
        for (int call = 0; call < 2; call++) {
            for (BomBaseData bbd : expander.expandBom(pBom, 1L, BigDecimal.ONE, NOW, "A", 0L, p, 0L, transactionType, c, map)) {
                rows.add(bbd.getPMaterialid() + ">" + bbd.getMaterilID() + " " + bbd.getQtynumerator().stripTrailingZeros().toPlainString());
            }
            // With the store empty, the second call can only repeat the rows if it takes them from
            // the map.
            EntityStore.clear();
        }
        // C's entry is 3/2 per unit, which strips to 1.5; P's 2 does not multiply it, and both
        // calls give the same row.
        assertEquals(List.of(c + ">" + r + " 1.5", c + ">" + r + " 1.5"), rows);
    }
}
