// Stand-in for the master-data module's DataSet helpers: batched inputs built from a column's values, widened row metas.
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetUtils {

    private static final int BATCH_SIZE = 1000;

    private DataSetUtils() {
    }

    /**
     * The distinct values of the field in the rows that pass the filter, split into batches, each
     * turned into an Input; the union of the inputs' rows. With no values one input is built from an
     * empty batch, so the result still has the input's columns. The source is not consumed.
     */
    public static DataSet batchCreateByInput(DataSet src, String field, Predicate<Row> filter,
            Function<Collection<Object>, Input> inputFactory) {
        Set<Object> values = new LinkedHashSet<>();
        for (Row row : src.copy()) {
            if (filter.test(row) && row.get(field) != null) {
                values.add(row.get(field));
            }
        }
        List<Object> all = new ArrayList<>(values);
        List<Input> inputs = new ArrayList<>();
        for (int i = 0; i == 0 || i < all.size(); i += BATCH_SIZE) {
            inputs.add(inputFactory.apply(new ArrayList<>(all.subList(i, Math.min(i + BATCH_SIZE, all.size())))));
        }
        return Algo.create("DataSetUtils").createDataSet(inputs.toArray(new Input[0]));
    }

    /** The base fields in order, then the extra ones. */
    public static RowMeta newRowMeta(RowMeta base, Field[] extra) {
        Field[] fields = Arrays.copyOf(base.getFields(), base.getFieldCount() + extra.length);
        System.arraycopy(extra, 0, fields, base.getFieldCount(), extra.length);
        return new RowMeta(fields);
    }
}
