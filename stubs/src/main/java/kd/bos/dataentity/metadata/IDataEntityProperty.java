// Stand-in for the host platform's entity-property interface: a property is known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
