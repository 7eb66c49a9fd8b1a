/*
 * Checks three lookups of BOMSearchQueryHelper against records saved in the in-memory store. It
 * checks finding the configured material and master code of a variant material in an org. It
 * checks rewriting a search's filters from the variant to that configured material. It checks
 * reading the pdm app's unauditexpandmode parameter per org.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.Helper;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

class BOMSearchQueryHelperTest {

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    @Test
    void lookUpsReturnTheConfiguredMaterialTheRewrittenFiltersAndTheOrgsParameter() {
        save("bd_material", "id", 11L, "isvariant", true);
        save("bd_material", "id", 55L, "configproperties", "2");
        // Only the record for org 1 matches; the record for org 2 with material 66 and code 8 is
        // ignored.
        save("pdm_productconfigure", "varmaterial", 11L, "prodorgid", 1L, "materielno", 55L, "masterconfigcode", 9L);
        save("pdm_productconfigure", "varmaterial", 11L, "prodorgid", 2L, "materielno", 66L, "masterconfigcode", 8L);
        // The value is the configured material and the master code joined by "&&".
        assertEquals(Map.of(11L, "55&&9"), BOMSearchQueryHelper.getVarmatAndConfigMat(Set.of(11L), 1L));

        Map<String, TreeMap<Integer, Object>> config = new HashMap<>();
        // Purpose maps to priority, which maps to BOM type, so purpose C gives type 7 at priority
        // 1.
        config.put("C", new TreeMap<>(Map.of(1, 7L)));
        List<QFilter> filters = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        Map<Long, String> res = BOMSearchQueryHelper.ChangeVarmatToConfigMat(new QFilter[] {
                new QFilter("materialid", "=", 11L), new QFilter("type", "=", 3L), new QFilter("status", "=", "C")},
                1L, filters, config, params);
        assertEquals(Map.of(11L, "55&&9"), res);
        assertEquals("C", params.get("purpose"));
        // The variant 11 becomes 55, the given type is replaced by the types of purpose C, status
        // stays as it is, and configuredcode = 9 is appended. The chosen purpose is returned
        // through params.
        assertEquals("[materialid = 55, type in (7), status = 'C', configuredcode = 9]", filters.toString());

        DynamicObject app = save("bos_devportal_bizapp", "number", "pdm", "orgfunc", "01");
        save("bos_appparameter", "appid", app.getString("id"), "org", 1L, "number", "unauditexpandmode", "value", "B");
        assertEquals("B", BOMSearchQueryHelper.getChkUnAuditExpandModeParam(1L));
        // Org 2 has no stored value and gets the empty string.
        assertEquals("", BOMSearchQueryHelper.getChkUnAuditExpandModeParam(2L));
    }
}
