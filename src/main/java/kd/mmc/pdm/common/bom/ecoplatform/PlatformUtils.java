/*
 * Small static helpers of the change platform: null tests for ids and collections, null-safe
 * "differs" tests, typed reads from parameter maps, composite keys, parsing of Set.toString()
 * text, exception and operation-result texts, and the byte-mode encoding of cached strings.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pdm.common.util.ConvertUtils;

public class PlatformUtils {

    /** Separator of the parts of a composite key built by getUnionString. */
    private static final String UNION_SEPARATOR = "_";

    private PlatformUtils() {
    }

    /** The messages of all error and validation infos, one per line; "" when there is none. */
    public static String getErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        if (result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (info != null && info.getMessage() != null && !info.getMessage().isEmpty()) {
                    msg.append(msg.length() > 0 ? "\r\n" : "").append(info.getMessage());
                }
            }
        }
        if (msg.length() == 0 && !result.isSuccess() && result.getMessage() != null) {
            msg.append(result.getMessage());
        }
        return msg.toString();
    }

    public static boolean isNullLong(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /** True for null or a DataSet without rows; reads no row. */
    public static boolean isNullDataSet(DataSet dataSet) {
        return dataSet == null || dataSet.isEmpty();
    }

    /** Joins String.valueOf of each part with "_", e.g. ("B", 12, null) gives "B_12_null". */
    public static String getUnionString(Object... parts) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            key.append(i > 0 ? UNION_SEPARATOR : "").append(parts[i]);
        }
        return key.toString();
    }

    /** Parses the Set.toString() form "[a, b]" (brackets optional); never null. */
    public static Set<String> ParseStringToSet(String text) {
        Set<String> values = new HashSet<>(16);
        String body = text == null ? "" : text.trim();
        if (body.startsWith("[") && body.endsWith("]")) {
            body = body.substring(1, body.length() - 1);
        }
        for (String part : body.split(",")) {
            if (!part.trim().isEmpty()) {
                values.add(part.trim());
            }
        }
        return values;
    }

    public static Set<Long> ParseStringToLongSet(String text) {
        Set<Long> values = new HashSet<>(16);
        for (String part : ParseStringToSet(text)) {
            values.add(Long.valueOf(part));
        }
        return values;
    }

    public static Date addSecond(Date date, int seconds) {
        return date == null ? null : new Date(date.getTime() + seconds * 1000L);
    }

    /** Byte-mode form of a cached string: its UTF-8 bytes in Base64. */
    public static String encode(String value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The string that encode gave this byte-mode form of. */
    public static String decode(String value) {
        return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    public static boolean isDiffDate(Date a, Date b) {
        return a == null ? b != null : b == null || a.getTime() != b.getTime();
    }

    public static boolean isDiffString(String a, String b) {
        return a == null ? b != null : !a.equals(b);
    }

    public static boolean isDiffBigdecimal(BigDecimal a, BigDecimal b) {
        return a == null ? b != null : b == null || a.compareTo(b) != 0;
    }

    /** The map's value as a String; null when absent. */
    public static String getStringValue(Map<String, Object> map, String key) {
        return map == null ? null : ConvertUtils.toString(map.get(key));
    }

    /** The map's value as a Long; 0 when absent. */
    public static Long getLongValue(Map<String, Object> map, String key) {
        Long value = map == null ? null : ConvertUtils.toLong(map.get(key));
        return value == null ? 0L : value;
    }

    public static int getIntValue(Map<String, Object> map, String key) {
        Integer value = map == null ? null : ConvertUtils.toInteger(map.get(key));
        return value == null ? 0 : value;
    }

    public static boolean getBooleanValue(Map<String, Object> map, String key) {
        return map != null && ConvertUtils.toBoolean(map.get(key));
    }

    public static Date getDateValue(Map<String, Object> map, String key) {
        return map == null ? null : ConvertUtils.toDate(map.get(key));
    }

    /** The map's value as a BigDecimal; zero when absent. */
    public static BigDecimal getBigDecimalValue(Map<String, Object> map, String key) {
        return ConvertUtils.toBigDecimal(map == null ? null : map.get(key));
    }

    /** The full stack trace, causes included. */
    public static String getExceptionString(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The message of the exception, or its class name when it has none. */
    public static String getSimpleExceptionString(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
