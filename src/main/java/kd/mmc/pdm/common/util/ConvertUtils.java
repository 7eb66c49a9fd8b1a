/*
 * Null-tolerant conversions of the loosely typed values found in DataSet rows, query maps and
 * JSON: toLong, toInteger, toString and toDate give null for null (or a blank string), toBigDecimal
 * gives zero and toBoolean false.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class ConvertUtils {

    /**
     * Order matters: parse reads only a prefix of the text, so "yyyy-MM-dd" first would accept
     * "2024-05-01 08:00:00" and drop the time, while "yyyy-MM-dd HH:mm:ss" fails on a bare date
     * and lets the second pattern take it.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private ConvertUtils() {
    }

    public static Long toLong(Object value) {
        BigDecimal number = toNumber(value);
        // longValue drops any fraction ("12.7" gives 12) and keeps only the low 64 bits of larger
        // values.
        return number == null ? null : number.longValue();
    }

    public static Integer toInteger(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? null : number.intValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        BigDecimal number = toNumber(value);
        // Null or blank input gives ZERO here, unlike toLong and toInteger, which give null.
        return number == null ? BigDecimal.ZERO : number;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compares intValue, so 2 is true but 0.5 truncates to 0 and is false.
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        // Only "true" in any case or "1" count; null, "yes" or "2" give false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is taken as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter for each attempt, since SimpleDateFormat is not thread-safe.
                return new SimpleDateFormat(format).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException(ResManager.loadKDString("不是日期：%s", "ConvertUtils_0", "mmc-pdm-business", new Object[] {text}));
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            // valueOf uses the double's shortest decimal string, so 0.1d gives 0.1, not its full
            // binary expansion.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        // Non-numeric text such as "abc" throws NumberFormatException from the BigDecimal
        // constructor.
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
