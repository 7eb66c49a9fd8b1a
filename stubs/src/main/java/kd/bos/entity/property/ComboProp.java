// Stand-in for the host platform's property kind ComboProp: a drop-down field (text values).
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    public ComboProp(String name) {
        super(name);
    }
}
