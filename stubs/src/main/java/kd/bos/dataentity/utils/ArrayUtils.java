// Stand-in for the host platform's array helpers (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    /** A copy of the array, of the same component type, with the element appended. */
    public static <T> T[] add(T[] array, T element) {
        T[] out = Arrays.copyOf(array, array.length + 1);
        out[array.length] = element;
        return out;
    }
}
