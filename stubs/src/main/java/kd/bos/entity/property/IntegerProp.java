// Stand-in for the host platform's property kind IntegerProp: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name) {
        super(name);
    }
}
