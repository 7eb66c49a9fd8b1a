package kd.mmc.pdm.business;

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
}
