/*
 * Checks the base ECN update service, used through an empty anonymous subclass, as it copies a BOM
 * into a new one and moves a change BOM's entry references over to it. The first test runs the
 * steps in the order the service needs: cache the old entry ids, give the new BOM its key, number
 * it from that key, remap the references, then submit and audit. The second test shows that a bill
 * whose audit throws is deleted again. Each test starts from an empty store.
 */
package kd.mmc.pdm.business.ecoplatform.service;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AbstractECNUpdateServiceTest {

    /** An update service of change orders that copy a BOM into a new one. */
    private final AbstractECNUpdateService service = new AbstractECNUpdateService() {
    };

    @BeforeEach
    void setUp() {
        EntityStore.clear();
    }

    /** A BOM with two entries and one co-product entry, saved when audited. */
    private static DynamicObject bom(String number, String status) {
        // Entry materials 11 and 12 and co-product 13 give the old and new BOMs the same row
        // layout, so references can be matched by position.
        DynamicObject bom = obj("pdm_mftbom", "number", number, "status", status);
        add(bom, "entry", "entrymaterialid", 11L);
        add(bom, "entry", "entrymaterialid", 12L);
        add(bom, "copentry", "copentrymaterialid", 13L);
        if ("C".equals(status)) {
            save(bom);
        }
        return bom;
    }

    private static long id(DynamicObjectCollection entries, int row) {
        return entries.get(row).getLong("id");
    }

    @Test
    void changeBillFollowsTheNewBomWhichIsSubmittedAndAudited() {
        DynamicObject oldBom = bom("BOM-1", "C");
        DynamicObject ecoBom = obj("pdm_ecobom");
        // The change BOM points at the old BOM's second entry and first co-product row; after
        // remapping it must point at the same positions in the new BOM.
        add(ecoBom, "entry", "bomentry", id(oldBom.getDynamicObjectCollection("entry"), 1));
        add(ecoBom, "copentry", "newcopentryid", id(oldBom.getDynamicObjectCollection("copentry"), 0));
        // Taken from the old BOM before the new one is built, because the remap step needs the old
        // ids.
        Map<String, Long> oldEntryIds = service.cacheOldEntryIdMap(oldBom);

        DynamicObject newBom = bom("", "A");
        // The key must be set first, because the number is built from it: getNewNumber with prefix
        // "BOM-" yields "BOM-" followed by the id.
        service.setPrimaryKey(newBom);
        newBom.set("number", service.getNewNumber(null, 0, newBom.getLong("id"), "BOM-"));
        service.reSetNewEntryIdByRef(ecoBom, oldEntryIds, newBom);
        // Submitting and auditing moves the new BOM from status "A" to "C" in the store.
        service.submitAndAuditData(List.of(newBom), "pdm_mftbom", "ECN-1");

        assertEquals(id(newBom.getDynamicObjectCollection("entry"), 1), ecoBom.getDynamicObjectCollection("entry").get(0).getLong("bomentry"));
        assertEquals(id(newBom.getDynamicObjectCollection("copentry"), 0),
                ecoBom.getDynamicObjectCollection("copentry").get(0).getLong("newcopentryid"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(newBom.getPkValue(), "pdm_mftbom");
        assertEquals("C BOM-" + newBom.getPkValue(), stored.getString("status") + " " + stored.getString("number"));
    }

    @Test
    void billsWhoseAuditFailsAreDeletedAgain() {
        // An audited BOM numbered BOM-9 is stored, and "BOM-9" is passed to getNewNumber as an
        // existing number.
        bom("BOM-9", "C");
        DynamicObject newBom = bom("", "A");
        service.setPrimaryKey(newBom);
        newBom.set("number", service.getNewNumber(new String[] {"BOM-9"}, 0, newBom.getLong("id"), "BOM-"));
        // The audit fails with KDBizException, and the bill saved on submit must then be gone even
        // from the cache.
        assertThrows(KDBizException.class, () -> service.submitAndAuditData(List.of(newBom), "pdm_mftbom", "ECN-1"));
        assertNull(BusinessDataServiceHelper.loadSingleFromCache(newBom.getPkValue(), "pdm_mftbom"));
    }
}
