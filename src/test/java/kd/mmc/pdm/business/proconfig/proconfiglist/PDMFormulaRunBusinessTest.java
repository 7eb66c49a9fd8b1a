/*
 * Checks PDMFormulaRunBusiness.runFormula, which takes a rule type, a set of formula texts and
 * each feature's list of values. Type "2" returns a boolean and type "3" a JSONObject of the
 * values the formulas assign.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

class PDMFormulaRunBusinessTest {

    private final PDMFormulaRunBusiness run = PDMFormulaRunBusiness.getInstance();

    @Test
    void choiceHoldsOnlyForMatchingValuesAndExpressionReturnsTheValuesItSets() {
        // Three conditions joined by semicolons, all of which must hold; the brackets let a
        // feature number contain a hyphen. Only the red map meets the first condition.
        Set<String> formulas = Set.of("COLOR == 'red' ; [SIZE-1] IN ('M', 'L') ; !(LEN IS NULL)");
        Map<String, List<Object>> red = Map.of("COLOR", List.of("red"), "SIZE-1", List.of("L"), "LEN", List.of(1));
        Map<String, List<Object>> blue = Map.of("COLOR", List.of("blue"), "SIZE-1", List.of("L"), "LEN", List.of(1));
        assertEquals(true, run.runFormula("2", formulas, red));
        assertEquals(false, run.runFormula("2", formulas, blue));
        // A formula that does not parse throws KDBizException rather than giving false.
        assertThrows(KDBizException.class, () -> run.runFormula("2", Set.of("COLOR +"), red));

        // Assignments are split by newlines. 2.5 comes back as a BigDecimal, and SHADE takes blue,
        // the first of COLOR's two values.
        Object ret = run.runFormula("3", Set.of("QTY = 2.5\nSHADE = COLOR"), Map.of("COLOR", List.of("blue", "red")));
        JSONObject values = (JSONObject) ret;
        assertEquals(new BigDecimal("2.5"), values.get("QTY"));
        assertEquals("blue", values.get("SHADE"));
    }

    @Test
    void comparisonsTakeNumbersAsNumbersAndLikeMatchesAnyValueOfAFeature() {
        Map<String, List<Object>> values = Map.of("LEN", List.of(new BigDecimal("12.5")), "WID", List.of(9),
                "COLOR", List.of("blue", "red"));
        // a feature's values (LEN, WID), then single values
        assertEquals(true, run.runFormula("2", Set.of("LEN > 9 ; !(LEN <= 9.5) ; !(LEN < 9.5) ; !(WID >= 10) ; "
                + "!(10 < 9) ; !(10 <= 9) ; !(9 >= 10)"), values));
        // 're%' matches red although blue comes first, so LIKE holds when any one value matches.
        assertEquals(true, run.runFormula("2", Set.of("COLOR LIKE 're%' ; COLOR NOT LIKE 'g%'"), values));
    }
}
