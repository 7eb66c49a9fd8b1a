// Stand-in for the host platform's primary-key property: the stand-in's ids are longs, defaulting to 0L.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String name) {
        super(name);
    }

    public Object getDefaultValue() {
        return 0L;
    }
}
