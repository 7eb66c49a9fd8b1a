// Stand-in for the host platform's metadata cache. The stand-in's objects are schemaless, so a
// sub-type of selected properties is the entity's own type and loads bring every property.
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    public static DynamicObjectType getSubDataEntityType(String entityName, Set<String> properties) {
        return new MainEntityType(entityName);
    }
}
