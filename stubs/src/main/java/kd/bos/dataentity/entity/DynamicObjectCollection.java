// Stand-in for the host platform's entry collection: a list of DynamicObjects of one entry type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject o : this) {
            o.setParent(parent);
        }
    }

    @Override
    public boolean add(DynamicObject o) {
        if (parent != null) {
            o.setParent(parent);
        }
        return super.add(o);
    }

    /** Appends a new empty entry of this collection's type. */
    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(type);
        add(o);
        return o;
    }
}
