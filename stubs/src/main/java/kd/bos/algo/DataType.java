/*
 * Stand-in for the host platform's kd.bos.algo.DataType, written from the callers in this repository:
 * the column types of a RowMeta and the conversion of a value to a type (convertValue).
 */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType AnyType = new DataType("Any");
    public static final DataType NullType = new DataType("Null");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "Type";
    }

    private Object readResolve() {
        return named(name);
    }

    private static DataType named(String name) {
        for (DataType t : new DataType[] {StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType,
                TimestampType, DoubleType, AnyType, NullType}) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return AnyType;
    }

    /** The type that holds values of the given Java class. */
    public static DataType of(Class<?> c) {
        if (c == null) {
            return AnyType;
        }
        if (c == String.class) {
            return StringType;
        }
        if (c == Long.class) {
            return LongType;
        }
        if (c == Integer.class || c == Short.class || c == Byte.class) {
            return IntegerType;
        }
        if (c == BigDecimal.class || c == BigInteger.class) {
            return BigDecimalType;
        }
        if (c == Double.class || c == Float.class) {
            return DoubleType;
        }
        if (c == Boolean.class) {
            return BooleanType;
        }
        if (Timestamp.class.isAssignableFrom(c)) {
            return TimestampType;
        }
        return Date.class.isAssignableFrom(c) ? DateType : AnyType;
    }

    public boolean isNumber() {
        return this == LongType || this == IntegerType || this == BigDecimalType || this == DoubleType;
    }

    /** Converts a value to this type; null stays null, an empty string becomes null for non-string types. */
    public Object convertValue(Object v) {
        if (v == null || this == AnyType || this == NullType) {
            return v;
        }
        if (this == StringType) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            if (this == BooleanType) {
                return s.equalsIgnoreCase("true") || s.equals("1");
            }
            if (this == DateType || this == TimestampType) {
                return date(parseDate(s));
            }
            v = new BigDecimal(s);
        }
        if (v instanceof Boolean) {
            if (this == BooleanType) {
                return v;
            }
            v = (Boolean) v ? 1 : 0;
        }
        if (v instanceof Date) {
            if (this == DateType || this == TimestampType) {
                return date((Date) v);
            }
            v = ((Date) v).getTime();
        }
        if (!(v instanceof Number)) {
            throw new IllegalArgumentException("cannot convert " + v.getClass().getName() + " to " + this);
        }
        Number n = (Number) v;
        if (this == LongType) {
            return n instanceof Long ? n : n.longValue();
        }
        if (this == IntegerType) {
            return n instanceof Integer ? n : n.intValue();
        }
        if (this == DoubleType) {
            return n.doubleValue();
        }
        if (this == BooleanType) {
            return toDecimal(n).signum() != 0;
        }
        if (this == DateType || this == TimestampType) {
            return date(new Date(n.longValue()));
        }
        return toDecimal(n);
    }

    private static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private Date date(Date d) {
        if (this == TimestampType) {
            return d instanceof Timestamp ? d : new Timestamp(d.getTime());
        }
        return d;
    }

    private static Date parseDate(String s) {
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }
}
