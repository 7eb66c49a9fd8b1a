// Stand-in for the host platform's reference (base-data) property: it refers by the referenced entity's primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name) {
        super(name);
    }

    public IDataEntityProperty getRefIdProp() {
        return new PKFieldProp("id");
    }
}
