/*
 * Stand-in for the host platform's kd.bos.algo.RowMeta, written from the callers in this repository:
 * the ordered columns of a DataSet, looked up by name case-insensitively.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The field, or null when absent and throwIfAbsent is false. */
    public Field getField(String name, boolean throwIfAbsent) {
        int i = getFieldIndex(name, throwIfAbsent);
        return i < 0 ? null : fields[i];
    }

    public String getFieldAlias(int i) {
        return fields[i].getAlias();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The position of the field (case-insensitive), or -1 when absent and throwIfAbsent is false. */
    public int getFieldIndex(String name, boolean throwIfAbsent) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null && throwIfAbsent) {
            throw new IllegalArgumentException("field '" + name + "' not found in " + java.util.Arrays.toString(fields));
        }
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
