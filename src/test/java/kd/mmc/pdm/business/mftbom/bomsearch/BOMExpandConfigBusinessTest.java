/*
 * Checks BOMExpandConfigBusiness. It reads a stored expansion config into maps from purpose to bom
 * type by priority, then filters candidate BOM rows by that config and by version dates. It also
 * looks up routes and their operations. Every date is placed relative to NOW, so which version
 * counts as current does not depend on when the test runs. The store is cleared before each test.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

class BOMExpandConfigBusinessTest {

    private static final Date NOW = new Date();

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    private static Date daysFromNow(int days) {
        // The long constant makes the product a long: 3650 days is 315,360,000,000 ms, beyond int
        // range.
        return new Date(NOW.getTime() + days * 86_400_000L);
    }

    /**
     * Saves an audited, enabled version that takes effect the given number of days from NOW and
     * lasts about ten years; returns its id.
     */
    private static long version(long material, String name, int effectDays) {
        return (Long) save("bd_bomversion_new", "material", material, "name", name, "status", "C", "enable", "1",
                "effectdate", daysFromNow(effectDays), "invaliddate", daysFromNow(3650)).getPkValue();
    }

    @Test
    void configIsReadAndTypeAndVersionRulesKeepThePreferredRows() {
        DynamicObject cfg = save("mpdm_bomexpandconfig", "number", "CFG", "enable", "1", "status", "C", "auxbomtype", 0L,
                "verconfig", "B", "wbsrule", "B", "replacenorule", "B", "isallocatepercent", false);
        // Each pair is {bomtype, priority}: type 20 at priority 2 and type 10 at priority 1 under
        // purpose "A", and type 30 at priority 1 under purpose "C".
        for (Object[] e : new Object[][] {{20L, 2}, {10L, 1}, {30L, 1}}) {
            add(cfg, "entryentity", "purpose", (Long) e[0] == 30L ? "C" : "A", "bomtype", e[0], "priority", e[1]);
        }
        save(cfg);
        // For each purpose the map holds a TreeMap from priority to bom type. The "thisno" key
        // holds the config's number under key 1.
        Map<String, TreeMap<Integer, Object>> map = BOMExpandConfigBusiness.getBomExpandConfig((Long) cfg.getPkValue());
        assertEquals(Map.of(1, 10L, 2, 20L), map.get("A"));
        assertEquals(Map.of(1, 30L), map.get("C"));
        assertEquals("CFG", map.get("thisno").get(1));
        assertEquals("B", BOMExpandConfigBusiness.getExpandVerConfig(map));

        // V1 took effect 300 days ago and V2 10 days ago; V3 starts in 30 days, so V2 is the one
        // current at NOW.
        long old = version(100L, "V1", -300), current = version(100L, "V2", -10), future = version(100L, "V3", 30);
        String[] names = {"type", "version", "materialId", "auxproperty", "pconfigCode", "wbs", "newreplaceno"};
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.LongType);
        }
        DataSetBuilder rows = Algo.create("test").createDataSetBuilder(new RowMeta(fields));
        rows.append(new Object[] {10L, old, 100L, 0L, 0L, 0L, 0L});
        rows.append(new Object[] {10L, current, 100L, 0L, 0L, 0L, 0L});
        rows.append(new Object[] {20L, current, 100L, 0L, 0L, 0L, 0L});
        rows.append(new Object[] {30L, 0L, 100L, 0L, 0L, 0L, 0L});
        rows.append(new Object[] {10L, future, 100L, 0L, 0L, 0L, 0L});
        rows.append(new Object[] {20L, 0L, 200L, 0L, 0L, 0L, 0L});

        // Material 100 keeps only its type-10 row with V2, because type 10 has priority 1 and type
        // 30 belongs to purpose "C". Material 200 keeps its type-20 row because it has no better
        // type.
        DataSet kept = BOMExpandConfigBusiness.backFilterByExpandConfig(rows.build(), NOW, 0L, 0L, map);
        List<String> result = new ArrayList<>();
        for (Row r : kept) {
            result.add(r.getLong("materialId") + "/" + r.getLong("type") + "/" + (r.getLong("version") == current));
        }
        assertEquals(List.of("100/10/true", "200/20/false"), result);
    }

    @Test
    void routeLookupsTakeTheNewestVersionedRouteAndItsFirstOperation() {
        long v1 = version(0L, "R1", -300), v2 = version(0L, "R2", -10);
        save("pdm_paramset", "number", "RouteBomExpandGetFirstOp", "value", "true", "status", "C", "enable", "1");
        List<Long> ids = new ArrayList<>();
        // Org 1 gets two routes, on versions R1 and R2, and org 2 gets one route without a
        // version; each has operations "10" and "9" valid from yesterday to tomorrow.
        for (Object[] r : new Object[][] {{1L, v1}, {1L, v2}, {2L, 0L}}) {
            DynamicObject route = obj("pdm_route", "material", 100L, "createorg", r[0], "routeversion", r[1],
                    "status", "C", "enable", "1", "ismainprocess", true, "processtype", "A");
            for (String no : new String[] {"10", "9"}) {
                add(route, "processentry", "operationno", no, "parent", 7L, "entryvaliddate", daysFromNow(-1),
                        "entryinvaliddate", daysFromNow(1));
            }
            save(route);
            ids.add((Long) route.getPkValue());
        }

        // Org 1 resolves to the route on the newer version R2; org 2 resolves to its only route.
        long routeId = BOMExpandConfigBusiness.queryRouteId(1L, 100L, 0L, 0L, 0L, NOW, 0L);
        assertEquals(ids.get(1), routeId);
        assertEquals(ids.get(2), BOMExpandConfigBusiness.queryRouteId(2L, 100L, 0L, 0L, 0L, NOW, 0L));
        // The first operation is "9", the lower number, even though "10" was added first.
        assertEquals("9", BOMExpandConfigBusiness.queryRouteFirstOp(routeId, NOW).get("operationno"));
        assertEquals(2, BOMExpandConfigBusiness.queryRouteAllOpEntryId(routeId, NOW).size());
    }
}
