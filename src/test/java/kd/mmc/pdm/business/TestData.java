package kd.mmc.pdm.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Puts test data into the stand-in's store through the platform API. */
public final class TestData {

    private TestData() {
    }

    /** A new object of the entity with the properties set pairwise: name, value, name, value... */
    public static DynamicObject obj(String entity, Object... props) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), props);
    }

    /** Saves the object and returns it. */
    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** Saves a new object of the entity with the properties and returns it. */
    public static DynamicObject save(String entity, Object... props) {
        return save(obj(entity, props));
    }

    /** Adds an entry with the properties to the owner's collection and returns the entry. */
    public static DynamicObject add(DynamicObject owner, String collection, Object... props) {
        return set(owner.getDynamicObjectCollection(collection).addNew(), props);
    }

    private static DynamicObject set(DynamicObject o, Object... props) {
        for (int i = 0; i < props.length; i += 2) {
            o.set((String) props[i], props[i + 1]);
        }
        return o;
    }

    /** Each row as its fields' values joined by spaces, decimals without trailing zeros. */
    public static List<String> rows(DataSet ds, String... fields) {
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                Object v = r.get(f);
                sb.append(sb.length() == 0 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            out.add(sb.toString());
        }
        return out;
    }
}
