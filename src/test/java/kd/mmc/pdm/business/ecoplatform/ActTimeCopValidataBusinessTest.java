/*
 * Tests ActTimeCopValidataBusiness.checkValidData, which returns "" when an order's activation
 * time fits a change-order co-product line and a message otherwise. setUp saves a BOM with one
 * co-product entry valid through 2024, and line() builds an order line that points at that entry
 * through oldcopentryid. The checks cover modes A and E, whether another audited order replaced
 * the entry, and the status of the order being checked.
 */
package kd.mmc.pdm.business.ecoplatform;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

class ActTimeCopValidataBusinessTest {

    private DynamicObject material;
    /**
     * The stored id of the BOM co-product entry, which every line carries as oldcopentryid.
     */
    private long bomCopEntryId;

    @BeforeEach
    void setUp() throws ParseException {
        // Empties the entity store so saves from earlier tests cannot satisfy the lookups.
        EntityStore.clear();
        material = save("bd_material", "number", "CO-1");
        DynamicObject bom = obj("pdm_mftbom", "number", "BOM-1");
        bom.getDynamicObjectCollection("copentry").add(obj("pdm_mftbom_copentry", "copentrymaterialid", material,
                "copentryvaliddate", date("2024-01-01 00:00:00"), "copentryinvaliddate", date("2024-12-31 00:00:00")));
        // Read from the saved BOM so the lines refer to the entry as it is stored.
        bomCopEntryId = save(bom).getDynamicObjectCollection("copentry").get(0).getLong("id");
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    /** The change order's co-product line on the BOM co-product entry, invalid from 2024-06-01 before the change. */
    private DynamicObject line(String mode) throws ParseException {
        return obj("pdm_ecobom_copentry", "copentrymaterialid", material, "copentryvaliddate", date("2024-01-01 00:00:00"),
                "copentryinvaliddate", date("2024-06-01 00:00:00"), "oldcopentryid", bomCopEntryId, "newcopentryid", 0L,
                "copentrymode", mode);
    }

    private String check(String actTime, String mode, String status) throws ParseException {
        // The order is always "ECN-1" with id 1, so messages can be matched on that bill number.
        return ActTimeCopValidataBusiness.getInstance().checkValidData(date(actTime), line(mode), "ECN-1", 1L, status);
    }

    @Test
    void actTimeAfterTheInvalidDateIsReported() throws ParseException {
        // Mode A with act time 2025-01-01 is reported with the bill, the material and the BOM
        // entry's invalid date 2024-12-31.
        String msg = check("2025-01-01 00:00:00", "A", "C");
        assertTrue(msg.contains("ECN-1") && msg.contains("CO-1") && msg.contains("2024-12-31 00:00:00"), msg);
        // One second past that invalid date is still expected to pass.
        assertEquals("", check("2024-12-31 00:00:01", "A", "C"));
    }

    @Test
    void disabledLineIsBoundByTheBomWhenAnotherAuditedOrderReplacedIt() throws ParseException {
        // Mode E is first checked against the line's own invalid date, 2024-06-01.
        assertTrue(check("2024-07-01 00:00:00", "E", "C").contains("2024-06-01 00:00:00"));
        DynamicObject ecoBom = obj("pdm_ecobom");
        // ECN-0 is audited (status C), and its change BOM has a mode B entry on the same BOM
        // co-product entry.
        ecoBom.getDynamicObjectCollection("copentry").add(obj("pdm_ecobom_copentry", "oldcopentryid", bomCopEntryId, "copentrymode", "B"));
        DynamicObject ecn = obj("pdm_bom_eco", "billno", "ECN-0", "billstatus", "C");
        add(ecn, "pentry", "ecobomid", save(ecoBom).getPkValue());
        save(ecn);
        assertEquals("", check("2024-07-01 00:00:00", "E", "C"));
        // With the checked order in status A, the line's 2024-06-01 bound still applies.
        assertTrue(check("2024-07-01 00:00:00", "E", "A").contains("2024-06-01 00:00:00"));
    }

    @Test
    void openEndedPreChangeInvalidDateSetsNoBoundOnAnAuditedDisabledLine() throws ParseException {
        DynamicObject line = line("E");
        // Without a pre-change invalid date, an audited mode E line has nothing to compare
        // against.
        line.set("copentryinvaliddate", null);
        assertEquals("", ActTimeCopValidataBusiness.getInstance().checkValidData(date("2024-07-01 00:00:00"), line, "ECN-1", 1L, "C"));
    }
}
