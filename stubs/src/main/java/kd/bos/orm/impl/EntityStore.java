// Stand-in for the host platform's persistence: the in-memory entity store. Entity data are
// kept per entity name and primary key as deep copies; reads hand out copies. Ids are global
// (one sequence, see ORM), so a bare id finds its entity. Safe to use from several threads.
// A query entity listed in the resource entity-faces.properties shows another entity's entries
// flat ("face = entity.collection, name=property, ..."; "@x" is the header's property x): its
// objects are copies of the entries, with their ids, plus the named values.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class EntityStore {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static final Map<Long, String> ENTITY_OF_ID = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000_000L);
    private static final java.util.Properties FACES = new java.util.Properties();

    static {
        try (java.io.InputStream in = EntityStore.class.getResourceAsStream("/entity-faces.properties")) {
            if (in != null) {
                FACES.load(in);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityStore() {
    }

    private static String key(String entity) {
        return entity.toLowerCase(Locale.ROOT);
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Gives ids to the object and its entries where they have none, then stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = key(obj.getDataEntityType().getName());
        long id = DynamicObject.toLong(obj.getPkValue());
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, obj.copy(true));
        ENTITY_OF_ID.put(id, entity);
    }

    /** Gives ids from the sequence to the object and its entries (at any depth) that have none. */
    public static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (String name : obj.getPropertyNames()) {
            if (obj.getRaw(name) instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) obj.getRaw(name)) {
                    assignIds(entry);
                }
            }
        }
    }

    /** A copy of the saved object, or null; with a null entity the id's own entity is used. */
    public static synchronized DynamicObject find(String entity, long id) {
        String e = entity == null || entity.isEmpty() ? ENTITY_OF_ID.get(id) : key(entity);
        Map<Long, DynamicObject> rows = e == null ? null : DATA.get(e);
        DynamicObject o = rows == null ? null : rows.get(id);
        if (o == null && entity != null) {
            o = faceRows(entity).stream().filter(f -> DynamicObject.toLong(f.getPkValue()) == id).findFirst().orElse(null);
        }
        return o == null ? null : o.copy(false);
    }

    /** The objects of a query entity declared as a face of another entity's entries; none for others. */
    private static List<DynamicObject> faceRows(String face) {
        String spec = FACES.getProperty(key(face));
        List<DynamicObject> out = new ArrayList<>();
        if (spec == null) {
            return out;
        }
        String[] parts = spec.split(",");
        String[] source = parts[0].trim().split("\\.");
        for (DynamicObject header : rows(source[0])) {
            Object entries = header.getRaw(source[1]);
            for (DynamicObject entry : entries instanceof DynamicObjectCollection ? (DynamicObjectCollection) entries : List.<DynamicObject>of()) {
                DynamicObject o = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(face));
                for (String name : entry.getPropertyNames()) {
                    o.setRaw(name, entry.getRaw(name));
                }
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].trim().split("=");
                    o.setRaw(kv[0], kv[1].startsWith("@") ? header.getRaw(kv[1].substring(1)) : entry.getRaw(kv[1]));
                }
                out.add(o);
            }
        }
        return out;
    }

    /** The stored objects of an entity, not copied: callers only read them. */
    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Long, DynamicObject> rows = DATA.get(key(entity));
        List<DynamicObject> list = rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
        list.addAll(faceRows(entity));
        return list;
    }

    public static synchronized void delete(String entity, Collection<Long> ids) {
        Map<Long, DynamicObject> rows = DATA.get(key(entity));
        for (Long id : ids) {
            if (rows != null && rows.remove(id) != null) {
                ENTITY_OF_ID.remove(id);
            }
        }
    }

    /** Empties the store, for tests. */
    public static synchronized void clear() {
        DATA.clear();
        ENTITY_OF_ID.clear();
    }
}
