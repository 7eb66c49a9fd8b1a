package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataSetRulesTest {

    private static DataSet ds(String[] names, Object[]... rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], rows[0][i] instanceof String ? DataType.StringType : DataType.LongType);
        }
        DataSetBuilder b = Algo.create("test").createDataSetBuilder(new RowMeta(fields));
        for (Object[] r : rows) {
            b.append(r);
        }
        return b.build();
    }

    private static int count(DataSet d) {
        int n = 0;
        for (Row r : d) {
            n++;
        }
        return n;
    }

    @Test
    void nullsCompareLikeTheEngineAndReadingDoesNotConsume() {
        DataSet d = ds(new String[] {"k", "v"}, new Object[] {1L, 5L}, new Object[] {2L, null});
        assertEquals(1, count(d.filter("v = null")));
        assertEquals(1, count(d.filter("v is not null and v > 0")));
        assertEquals(0, count(d.filter("v < 0 or v > 5")));
        assertTrue(d.hasNext());
        assertFalse(d.isEmpty());
        assertEquals(1L, d.next().getLong("k"));
        assertEquals(2L, d.next().getLong("k"));
        assertFalse(d.hasNext());
    }

    @Test
    void divisionGroupByAndLeftJoin() {
        DataSet d = ds(new String[] {"k", "v"}, new Object[] {1L, 1L}, new Object[] {1L, 2L}, new Object[] {2L, 3L});
        assertTrue(d.select("v / 3 q").next().getBigDecimal("q").toPlainString().startsWith("0.3333333333"));
        assertNull(d.select("v / 0 q").next().get("q"));

        DataSet sums = d.groupBy(new String[] {"k"}).sum("v").finish().orderBy(new String[] {"k"});
        assertEquals(3L, sums.next().getLong("v"));
        assertEquals(3L, sums.next().getLong("v"));

        DataSet names = ds(new String[] {"id", "name"}, new Object[] {1L, "one"});
        DataSet joined = d.leftJoin(names).on("k", "id").select(new String[] {"k", "v"}, new String[] {"name"}).finish()
                .orderBy(new String[] {"v"});
        assertEquals("one", joined.next().getString("name"));
        assertEquals("one", joined.next().getString("name"));
        Row unmatched = joined.next();
        assertEquals(2L, unmatched.getLong("k"));
        assertNull(unmatched.getString("name"));
    }
}
