// Stand-in for the host platform's property kind TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp(String name) {
        super(name);
    }
}
