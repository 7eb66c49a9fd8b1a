// Stand-in for the host platform's field property. The stand-in's entities are schemaless, so a
// property is found on the entity's stored objects (headers and entries) and its kind follows its
// first non-null value: text, reference, long, integer, decimal, boolean or date.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.impl.EntityStore;

public class FieldProp implements IDataEntityProperty {

    private final String name;

    public FieldProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity's property of that name; null when no stored object of the entity has it. */
    public static FieldProp find(String entity, String name) {
        FieldProp found = null;
        Deque<DynamicObject> objects = new ArrayDeque<>(EntityStore.rows(entity));
        while (!objects.isEmpty()) {
            DynamicObject o = objects.pop();
            for (String p : o.getPropertyNames()) {
                Object v = o.getRaw(p);
                if (v instanceof DynamicObjectCollection) {
                    objects.addAll((DynamicObjectCollection) v);
                } else if (p.equalsIgnoreCase(name)) {
                    found = of(name, v);
                    if (v != null) {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    private static FieldProp of(String name, Object v) {
        if (v instanceof String) {
            return new TextProp(name);
        } else if (v instanceof DynamicObject || v instanceof DynamicObject.Ref) {
            return new BasedataProp(name);
        } else if (v instanceof Long) {
            return new BigIntProp(name);
        } else if (v instanceof Integer) {
            return new IntegerProp(name);
        } else if (v instanceof BigDecimal || v instanceof Double) {
            return new DecimalProp(name);
        } else if (v instanceof Boolean) {
            return new BooleanProp(name);
        }
        return v instanceof Date ? new DateTimeProp(name) : new FieldProp(name);
    }
}
