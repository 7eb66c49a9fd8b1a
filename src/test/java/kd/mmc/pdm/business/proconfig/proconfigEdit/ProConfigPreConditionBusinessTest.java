/*
 * Checks that ProConfigPreConditionBusiness turns the selected feature entries into a map from
 * feature number to values. It also checks that the rule formula is evaluated against those
 * values, with the rule looked up by id in the in-memory store.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;

class ProConfigPreConditionBusinessTest {

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    /**
     * Each entry holds the feature definition, its id as a string and the selected value as text.
     */
    private static void select(DynamicObjectCollection entries, long featureId, String number, String type, String value) {
        DynamicObject feature = obj("pdm_featuredefinition", "id", featureId, "number", number, "featuretype", type);
        entries.add(obj("entry", "featureid", feature, "featurenumberid", String.valueOf(featureId), "featurevalue", value));
    }

    @Test
    void preconditionRunsTheRuleReadFromTheStoreOnTheSelectedValues() {
        DynamicObject rule = obj("pdm_chararule", "type", "1", "formula", "COLOR == 'red'; LEN == 12.5");
        save(rule);
        // The rule object passed in holds only the id, so the formula has to come from the stored
        // rule.
        DynamicObject entryRule = obj("pdm_chararule", "id", rule.getPkValue());
        DynamicObjectCollection entries = new DynamicObjectCollection();
        select(entries, 10L, "COLOR", "A", "red");
        select(entries, 11L, "LEN", "B", "12.5");
        ProConfigPreConditionBusiness pre = new ProConfigPreConditionBusiness();

        Map<String, List<Object>> values = pre.getSelectFeatureAndVal(entries);
        // LEN, of feature type B, comes back as the decimal 12.5; COLOR, of type A, stays the
        // string red.
        assertEquals(Map.of("COLOR", List.of("red"), "LEN", List.of(new BigDecimal("12.5"))), values);
        assertTrue(pre.isMeetPreCondition(values, entryRule));
        // With blue, the COLOR == 'red' part fails and the whole condition is false.
        assertFalse(pre.isMeetPreCondition(Map.of("COLOR", List.of("blue"), "LEN", List.of(new BigDecimal("12.5"))), entryRule));
    }
}
