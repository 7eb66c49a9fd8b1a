/*
 * Checks how BOMCompareFieldSetBusiness builds the select columns for a BOM comparison. The list
 * starts from defaults renamed by a column suffix, then adds fields from addField and drops fields
 * from delField. It also drops fields switched off in a JSON map. The added and deleted lists are
 * static, so they are emptied after each test.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BOMCompareFieldSetBusinessTest {

    @AfterEach
    void resetLists() {
        // Passing empty lists replaces the shared static state, so a field added in one test
        // cannot show up in the next.
        BOMCompareFieldSetBusiness.addField(new ArrayList<>());
        BOMCompareFieldSetBusiness.delField(new ArrayList<>());
    }

    @Test
    void selectListIsDefaultsPlusAddedMinusSwitchedOffAndDeleted() {
        BOMCompareFieldSetBusiness.addField(new ArrayList<>(List.of("wbs")));
        BOMCompareFieldSetBusiness.delField(new ArrayList<>(List.of("copentrytype")));
        // Suffix "2" gives columns such as "bomlevel2 as bomlevel". The added wbs appears both as
        // "wbs as wbs" and as "wbs2 as wbs". entryunit, set false in the JSON, and the deleted
        // copentrytype are both left out.
        List<String> select = BOMCompareFieldSetBusiness.getSelectField("2", "A", "{\"entryunit\":false,\"wbs\":true}");

        assertEquals(List.of("bomlevel2 as bomlevel", "entrymaterialId2 as entrymaterialId",
                "entrymaterialattr2 as entrymaterialattr", "entryversion2 as entryversion",
                "entryqtytype2 as entryqtytype", "entryisreplace2 as entryisreplace",
                "commonused as commonusedleft", "commonused1 as commonusedright", "outputpercent as outputratioleft",
                "outputpercent1 as outputratioright", "entrymaterialId as isAdapt", "varmaterialid", "varmaterialid1",
                "number", "number1", "id", "id1", "productMaterialId", "productMaterialId1", "wbs as wbs",
                "wbs2 as wbs"), select);
        // switching the added field off removes both of its forms; an empty suffix compares with column 1
        List<String> left = BOMCompareFieldSetBusiness.getSelectField("", "A", "{\"wbs\":\"no\"}");
        assertFalse(left.contains("wbs as wbs"));
        assertTrue(left.contains("entrymaterialId1 as isAdapt"));
    }

    @Test
    void aLaterCallLeavesAnEarlierResultAsItWas() {
        // The returned list must not change when a later call uses another suffix.
        List<String> first = BOMCompareFieldSetBusiness.getSelectField("2", "A");
        BOMCompareFieldSetBusiness.getSelectField("3", "A");
        assertEquals("bomlevel2 as bomlevel", first.get(0));
    }

    @Test
    void theCallersListIsNeverCleared() {
        List<String> wbs = List.of("wbs");
        // List.of is immutable, so clearing it would throw; adding it twice must still leave wbs
        // in the result.
        BOMCompareFieldSetBusiness.addField(wbs);
        BOMCompareFieldSetBusiness.addField(wbs);
        assertTrue(BOMCompareFieldSetBusiness.getSelectField("2", "A").contains("wbs2 as wbs"));
    }
}
