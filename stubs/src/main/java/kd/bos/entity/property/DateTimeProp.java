// Stand-in for the host platform's property kind DateTimeProp: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name) {
        super(name);
    }
}
