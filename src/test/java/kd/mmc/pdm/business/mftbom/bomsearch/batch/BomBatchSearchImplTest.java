/*
 * Runs BomBatchSearchImpl.exec with parameter maps for backward, forward and configuration-code
 * searches over BOMs built in the in-memory store. setUp saves the thread-local and thread-count
 * parameters, one BOM type, and an expansion config that maps purposes A, B and C to that type.
 * Each check reads the message and the result dataset from the returned JSON.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import static kd.mmc.pdm.business.TestData.*;
import static kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusinessTest.bom;
import static kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusinessTest.id;
import static kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusinessTest.material;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

class BomBatchSearchImplTest {

    private long type;
    private long config;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // Both search parameters are saved audited and enabled: thread-local back search on, and
        // four threads for forward search.
        save("pdm_paramset", "number", "bombacksearch-thread-local", "value", "true", "status", "C", "enable", "1");
        save("pdm_paramset", "number", "bomforwordsearch-thread-count", "value", "4", "status", "C", "enable", "1");
        type = id(save("mpdm_bomtype", "number", "T", "ispercent", false));
        DynamicObject cfg = save("mpdm_bomexpandconfig", "number", "EC", "status", "C", "enable", "1", "verconfig", "",
                "wbsrule", "", "replacenorule", "", "auxbomtype", 0L, "isallocatepercent", false);
        for (String purpose : new String[] {"A", "B", "C"}) {
            add(cfg, "entryentity", "purpose", purpose, "bomtype", type, "priority", 1);
        }
        save(cfg);
        config = id(cfg);
    }

    /**
     * The parameters every search needs; tests add or change entries for the configuration case.
     */
    private Map<String, Object> params(String queryType, long material) {
        Map<String, Object> map = new HashMap<>();
        Object[] kv = {"querytype", queryType, "uuid", "u1", "orgid", 1L, "materialid", material, "showtype", "A",
                "demandcount", new BigDecimal("2"), "searchdate", new Date(), "bomexpandConfigId", config, "levelcount", 30};
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    void execRunsForwardBackwardAndConfigurationSearchesFromTheParameterMap() {
        long p = material("P"), c = material("C"), r = material("R");
        bom(type, p, new Object[] {c, 2, 1});
        bom(type, c, new Object[] {r, 3, 2});
        JSONObject back = BomBatchSearchImpl.getInstance().exec(params("bombatchbacksearch", r));
        assertEquals("", back.get("message"));
        // From R with demand 2: C uses 3/2 of R, giving 3, and P uses 2/1 of C, giving 6. Both
        // rows carry R as their root material.
        assertEquals(List.of(c + " " + r + " 3 " + r, p + " " + c + " 6 " + r),
                rows((DataSet) back.get("dataset"), "materialId", "entrymaterialId", "commonused", "rootmaterialid"));
        JSONObject forward = BomBatchSearchImpl.getInstance().exec(params("bombatchforwardsearch", p));
        assertEquals("", forward.get("message"));
        // From P with demand 2: C is 2 × 2/1 = 4 and R is 4 × 3/2 = 6, both with root P.
        assertEquals(List.of(c + " 4 " + p, r + " 6 " + p),
                rows((DataSet) forward.get("dataset"), "entrymaterialId", "commonused", "rootmaterialid"));

        // a configuration code without a BOM of its own expands the configuration of the material
        long m = id(save("bd_material", "number", "M", "status", "C", "enable", "1", "configproperties", "2"));
        bom(type, m, new Object[] {c, 3, 1});
        save("pdm_proconfigscheme", "materielnum", m, "configtype", "2", "bomexpandconfig", config, "createorg", 1L,
                "status", "C", "enable", "1");
        save("pdm_productconfigure", "number", "PC1", "createorg", 1L, "prodorgid", 1L, "materielno", m,
                "masterconfigcode", 77L);
        Map<String, Object> byCode = params("bombatchforwardsearch", m);
        byCode.put("configurecodeid", 77L);
        byCode.put("configproperties", "2");
        JSONObject configured = BomBatchSearchImpl.getInstance().exec(byCode);
        assertEquals("", configured.get("message"));
        // Usage is 2 × 3/1 = 6, and the row records 77 as its root configuration code.
        assertEquals(List.of(m + " " + c + " 6 77"),
                rows((DataSet) configured.get("dataset"), "materialId", "entrymaterialId", "commonused", "rootconfigcode"));
    }
}
