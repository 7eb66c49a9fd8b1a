// Stand-in for the host platform's property kind DecimalProp: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name) {
        super(name);
    }
}
