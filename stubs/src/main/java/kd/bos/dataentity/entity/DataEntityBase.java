// Stand-in for the host platform's data-entity base class: holds the primary-key accessor.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
