/*
 * Checks that MaintainOutputByRatioHelper rescales only the rows of a percent BOM type by their
 * own output ratio. run saves one percent type, one other type and a BOM with two co-product rows.
 * It then feeds one row per type with numerator 2, denominator 1 and usage 2 through execute with
 * demand 3 and percent allocation switched on. The rows come back as sorted strings of the form
 * "is percent type, numerator, usage".
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

class MaintainOutputByRatioHelperTest {

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    @Test
    void percentTypeRowsAreScaledByTheCoProductRatios() {
        // With own ratio 80 the percent row's numerator 2 becomes 2.5, and its usage becomes 2.5 ×
        // 3 / 1 = 7.5. The other row stays 2 and 2.
        assertEquals(List.of("false 2 2", "true 2.5 7.5"), run("80"));
    }

    @Test
    void aZeroOwnRatioLeavesTheRowAsItWas() {
        // With ratio 0 both rows keep numerator 2 and usage 2.
        assertEquals(List.of("false 2 2", "true 2 2"), run("0"));
    }

    /** A percent-type and another row, own output ratio as given, over a BOM with co-products of 20 valid now. */
    private static List<String> run(String outputRatio) {
        Date now = new Date();
        long percentType = (Long) save("mpdm_bomtype", "ispercent", true).getPkValue();
        long otherType = (Long) save("mpdm_bomtype", "ispercent", false).getPkValue();
        DynamicObject bom = obj("pdm_mftbom");
        // Rows {percent, start offset in days, end offset in days}. 20 is valid from yesterday to
        // tomorrow, while 10 ran out two days ago.
        for (Object[] c : new Object[][] {{20, -1, 1}, {10, -9, -2}}) {
            add(bom, "copentry", "outputpercent", new BigDecimal(c[0].toString()),
                    "copentryvaliddate", new Date(now.getTime() + (Integer) c[1] * 86_400_000L),
                    "copentryinvaliddate", new Date(now.getTime() + (Integer) c[2] * 86_400_000L));
        }
        save(bom);
        String[] names = {"bomId", "type", "outputratio", "entryqtynumerator", "entryqtydenominator", "commonused"};
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            // bomId and type are long fields; every field after them is a decimal.
            fields[i] = new Field(names[i], i < 2 ? DataType.LongType : DataType.BigDecimalType);
        }
        DataSetBuilder rows = Algo.create("test").createDataSetBuilder(new RowMeta(fields));
        for (long type : new long[] {percentType, otherType}) {
            rows.append(new Object[] {bom.getPkValue(), type, new BigDecimal(outputRatio), new BigDecimal("2"), BigDecimal.ONE, new BigDecimal("2")});
        }
        // Priority 1 maps to true, which switches percent allocation on.
        TreeMap<Integer, Object> allocate = new TreeMap<>(Map.of(1, true));
        List<String> result = new ArrayList<>();
        for (Row r : MaintainOutputByRatioHelper.execute(rows.build(), Map.of("isallocatepercent", allocate), new BigDecimal("3"), now)) {
            result.add((r.getLong("type") == percentType) + " " + r.getBigDecimal("entryqtynumerator").stripTrailingZeros().toPlainString()
                    + " " + r.getBigDecimal("commonused").stripTrailingZeros().toPlainString());
        }
        // The sort puts "false" before "true", so the order execute returns does not matter.
        result.sort(null);
        return result;
    }
}
