// Stand-in for the host platform's form data model: a plain in-memory model a caller can create,
// with field values by key and entry grids as collections of DynamicObjects.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AbstractFormDataModel implements IDataModel {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.computeIfAbsent(entryKey, k -> new DynamicObjectCollection(new DynamicObjectType(k), null));
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Appends one row per row of the setter, with its field values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        for (Map<String, Object> row : vs.rows) {
            DynamicObject entry = getEntryEntity(entryKey).addNew();
            row.forEach(entry::set);
        }
    }

    /** Begins a batch of changes; the stand-in raises no change events, so there is nothing to hold back. */
    public void beginInit() {
    }

    public void endInit() {
    }
}
