/*
 * Stand-in for the host platform's kd.bos.algo.RowUtil, written from the callers in this repository.
 */
package kd.bos.algo;

public final class RowUtil {

    private RowUtil() {
    }

    /** A copy of the row's values in RowMeta order. */
    public static Object[] toArray(Row row) {
        return row.values().clone();
    }
}
