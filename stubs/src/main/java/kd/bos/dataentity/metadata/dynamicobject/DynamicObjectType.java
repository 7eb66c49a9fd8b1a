// Stand-in for the host platform's dynamic entity type. The stand-in's entities are schemaless:
// a type is just the entity (or entry collection) name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** All routes lead to the stand-in's one database. */
    public String getDBRouteKey() {
        return "scm";
    }

    @Override
    public String toString() {
        return name;
    }
}
