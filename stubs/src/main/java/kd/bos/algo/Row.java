/*
 * Stand-in for the host platform's kd.bos.algo.Row, written from the callers in this repository:
 * one row of values with its RowMeta. A Row keeps its own values, so it stays valid after the
 * iteration moves on or its DataSet is closed.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return (String) DataType.StringType.convertValue(get(field));
    }

    /** Numbers read as 0 when empty, as the platform's numeric and reference fields are never null. */
    public Long getLong(int i) {
        Long v = (Long) DataType.LongType.convertValue(get(i));
        return v == null ? 0L : v;
    }

    public Long getLong(String field) {
        Long v = (Long) DataType.LongType.convertValue(get(field));
        return v == null ? 0L : v;
    }

    public Integer getInteger(String field) {
        Integer v = (Integer) DataType.IntegerType.convertValue(get(field));
        return v == null ? 0 : v;
    }

    public BigDecimal getBigDecimal(int i) {
        BigDecimal v = (BigDecimal) DataType.BigDecimalType.convertValue(get(i));
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getBigDecimal(String field) {
        BigDecimal v = (BigDecimal) DataType.BigDecimalType.convertValue(get(field));
        return v == null ? BigDecimal.ZERO : v;
    }

    /** A null value reads as false, as the platform's boolean columns are never null. */
    public Boolean getBoolean(int i) {
        return Boolean.TRUE.equals(DataType.BooleanType.convertValue(get(i)));
    }

    public Boolean getBoolean(String field) {
        return Boolean.TRUE.equals(DataType.BooleanType.convertValue(get(field)));
    }

    public Date getDate(String field) {
        return (Date) DataType.DateType.convertValue(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
