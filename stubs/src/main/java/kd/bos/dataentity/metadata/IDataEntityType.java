// Stand-in for the host platform's entity-type interface: an entity type is known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    String getDBRouteKey();
}
