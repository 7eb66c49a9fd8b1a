/*
 * Tests the batched configuration-list expansion, which leaves each result tree in a distributed
 * cache under keys listed in the response. The fixtures are the configuration data and request
 * strings shared with ProductConifgListBusinessTest. For expansion by feature, each cached tree
 * must match the tree from the direct, unbatched call. For expansion by variant material, the key
 * and rows must name the variant, and clearRedisCache must empty the key.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import static kd.mmc.pdm.business.TestData.save;
import static kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusinessTest.CC;
import static kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusinessTest.IDS;
import static kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusinessTest.configuration;
import static kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusinessTest.request;
import static kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusinessTest.rows;
import static kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusinessTest.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

class BatchProConfigFeatureListBusinessTest {

    /**
     * One shared instance, obtained through getInstance.
     */
    private final BatchProConfigFeatureListBusiness batch = BatchProConfigFeatureListBusiness.getInstance();

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    private static DistributeSessionlessCache cache(JSONObject res) {
        // The cache is found through the redisCachePath that the response reports.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(res.getJSONObject("data").getString("redisCachePath"));
    }

    @Test
    void batchedExpansionLeavesTheTreesInTheCacheUnderTheReturnedKeys() {
        configuration();
        // Parameters, saved audited and enabled, for batch computing with one item per batch, the
        // consumer queue q and expansion timing.
        for (String[] p : new String[][] {{"configBomExpand_IsBatchCompute", "true"}, {"configBomExpand_OneBatchCount", "1"},
                {"configBomExpand_ConsumerQueue", "q"}, {"IsBomExpandTime", "true"}}) {
            save("pdm_paramset", "number", p[0], "value", p[1], "status", "C", "enable", "1");
        }
        JSONObject direct = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(request()).getJSONObject("data");
        // keys per instant and no searchTime: the events must cache under the keys made after them
        JSONObject params = JSONObject.parseObject(request("uuid", 7));
        params.remove("searchTime");
        JSONObject res = batch.getBatchProdConfigListByFeature(params.toJSONString());

        List<String> keys = res.getJSONObject("data").getJSONArray("configIdKeyList").toJavaList(String.class);
        // One key per configuration code. The code is the text before the first underscore, which
        // picks the matching tree from the direct result.
        assertEquals(2, keys.size());
        for (String key : keys) {
            String code = key.substring(0, key.indexOf('_'));
            JSONObject cached = JSONObject.parseObject((String) cache(res).get(key));
            assertEquals(tree(direct.getJSONObject(code)), tree(cached));
        }
    }

    @Test
    void variantMaterialTreesAreCachedUnderTheVariantKeysAndCleared() {
        configuration();
        // The variant id is larger than any int, so it only fits a long.
        long variant = 5_000_000_000L, m = IDS.get("M");
        DynamicObject pc = EntityStore.find("pdm_productconfigure", IDS.get("PC"));
        pc.set("varmaterial", variant);
        save(pc);
        String request = request("uuid", 7, "matId", new long[] {variant});

        JSONObject res = batch.getBatchProdConfigListByVarMat(request);
        List<String> keys = res.getJSONObject("data").getJSONArray("configIdKeyList").toJavaList(String.class);
        assertEquals(1, keys.size());
        String key = keys.get(0);
        // The key starts with the variant, the material, the configuration code and the uuid 7.
        assertEquals(variant + "_" + m + "_" + CC + "_7_", key.substring(0, key.indexOf("_7_") + 3));
        // Nothing is cached under the key without its variant part.
        assertNull(cache(res).get(key.substring(key.indexOf(CC + "_"))));
        Map<String, JSONObject> rows = rows(JSONObject.parseObject((String) cache(res).get(key)).getJSONArray("treeentryentity"));
        // The root row carries the variant with configuration code 0. Row 1.2 points back to the
        // variant as its product and parent material while keeping its own material MR.
        assertEquals(variant, rows.get("1").get("entrymaterial_id"));
        assertEquals(0L, ((Number) rows.get("1").get("configcode")).longValue());
        assertEquals(variant, rows.get("1.2").get("prodMatId"));
        assertEquals(variant, rows.get("1.2").get("pmaterial"));
        assertEquals(IDS.get("MR"), rows.get("1.2").get("entrymaterial_id"));

        batch.clearRedisCache(request);
        // After clearRedisCache the key reads as null.
        assertNull(cache(res).get(key));
    }
}
