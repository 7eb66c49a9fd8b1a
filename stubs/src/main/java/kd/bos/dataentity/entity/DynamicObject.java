// Stand-in for the host platform's DynamicObject: a schemaless bag of properties, matched
// case-insensitively. A reference property holds the referenced DynamicObject, a Ref or a
// Long id; "x_id" reads and writes the id of reference "x". An entry collection exists once
// it is asked for. References to saved objects resolve against the in-memory entity store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.impl.Expression;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

public class DynamicObject extends DataEntityBase {

    /** A stored reference: the id of a saved object, with its entity when known. */
    public static final class Ref {
        public final String entity;
        public final long id;

        public Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    /** The property names seen per type name: the stand-in's schema, learnt from the data. */
    private static final Map<String, Set<String>> KNOWN = new ConcurrentHashMap<>();

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The property names set on this object, as first written. */
    public List<String> getPropertyNames() {
        return new ArrayList<>(names.values());
    }

    /** True when this object, or any object of its type, has the property. */
    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || KNOWN.getOrDefault(key(type.getName()), Set.of()).contains(key(name));
    }

    /** The value as held, without resolving references. */
    public Object getRaw(String name) {
        return values.get(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            return v instanceof Ref ? resolve(v) : v;
        }
        if (k.endsWith("_id") && values.containsKey(k.substring(0, k.length() - 3))) {
            return idOf(values.get(k.substring(0, k.length() - 3)));
        }
        int dot = k.indexOf('.');
        if (dot > 0 && values.containsKey(k.substring(0, dot))) {
            Object head = get(k.substring(0, dot));
            DynamicObject next = head instanceof DynamicObject ? (DynamicObject) head : (DynamicObject) resolve(head);
            return next == null ? null : next.get(name.substring(dot + 1));
        }
        return null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        if (!values.containsKey(k) && k.endsWith("_id") && k.length() > 3) {
            String base = k.substring(0, k.length() - 3);
            long id = value == null ? 0L : value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue())
                    : toLong(value);
            setRaw(names.getOrDefault(base, name.substring(0, name.length() - 3)), id == 0L ? null : new Ref(null, id));
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        setRaw(name, value);
    }

    /** Sets a value under exactly this name, without the "x_id" reference rule. */
    public void setRaw(String name, Object value) {
        String k = key(name);
        names.putIfAbsent(k, name);
        values.put(k, value);
        KNOWN.computeIfAbsent(key(type.getName()), t -> ConcurrentHashMap.newKeySet()).add(k);
    }

    /** Id of a reference value: a DynamicObject's pk, a Ref's id, or the number itself. */
    public static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        return v;
    }

    /** Resolves a reference value (Ref or Long id) to a copy of the saved object, or null. */
    public static Object resolve(Object v) {
        if (v instanceof DynamicObject || v == null) {
            return v;
        }
        if (v instanceof Ref) {
            Ref r = (Ref) v;
            DynamicObject o = EntityStore.find(r.entity, r.id);
            if (o == null) {
                o = new DynamicObject(new DynamicObjectType(r.entity == null ? "" : r.entity));
                o.set("id", r.id);
            }
            return o;
        }
        if (v instanceof Number && ((Number) v).longValue() != 0L) {
            return EntityStore.find(null, ((Number) v).longValue());
        }
        return null;
    }

    @Override
    public Object getPkValue() {
        Object v = values.get("id");
        return v instanceof Ref ? ((Ref) v).id : v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public static long toLong(Object v) {
        v = idOf(v);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return 0L;
    }

    public long getLong(String name) {
        String k = key(name);
        return toLong(values.containsKey(k) ? values.get(k) : get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = idOf(get(name));
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        return Expression.truthy(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) resolve(get(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(key(name));
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection coll = new DynamicObjectCollection(new DynamicObjectType(key(name)), this);
            if (v instanceof List) {
                for (Object o : (List<?>) v) {
                    coll.add((DynamicObject) o);
                }
            }
            setRaw(name, coll);
            v = coll;
        }
        return (DynamicObjectCollection) v;
    }

    /**
     * A deep copy, as the store keeps and hands out objects. With {@code asStored}, references
     * to other saved objects (those with an id, not entries) become Refs.
     */
    public DynamicObject copy(boolean asStored) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject entry : src) {
                    dst.add(entry.copy(asStored));
                }
                v = dst;
            } else if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                if (asStored && d.getParent() == null && toLong(d.getPkValue()) != 0L) {
                    v = new Ref(d.getDataEntityType().getName(), toLong(d.getPkValue()));
                } else {
                    v = d.copy(asStored);
                }
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.setRaw(names.get(e.getKey()), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
