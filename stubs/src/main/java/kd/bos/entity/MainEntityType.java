// Stand-in for the host platform's main entity type: a named, schemaless type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The property of that name, typed from the entity's stored data; null when there is none. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        return kd.bos.entity.property.FieldProp.find(getName(), name);
    }
}
