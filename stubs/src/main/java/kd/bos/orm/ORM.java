// Stand-in for the host platform's ORM: the global id sequence and entity types.
package kd.bos.orm;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return EntityStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }

    public MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    /** A new empty object of the type (the stand-in's types are schemaless). */
    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return new kd.bos.dataentity.entity.DynamicObject(type);
    }
}
