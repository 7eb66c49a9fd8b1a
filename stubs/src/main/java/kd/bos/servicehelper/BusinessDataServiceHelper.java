// Stand-in for the host platform's business-data service: creates and loads whole objects of
// the in-memory entity store (the stand-in keeps no partial loads: every property comes back).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Reads objects by id from EntityStore; loadSingle throws KDBizException for an unknown id, while
 * the cache variants return null. Filtered loads take rows from OrmQuery, sort them by the
 * order-by paths, keep each header id once in that order, then fetch each object, skipping ids
 * that have no stored object.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = EntityStore.find(entityName, DynamicObject.toLong(pk));
        if (o == null) {
            throw new kd.bos.exception.KDBizException("Data " + pk + " of " + entityName + " does not exist.");
        }
        return o;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.find(entityName, DynamicObject.toLong(pk));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Set<Object> ids = new LinkedHashSet<>();
        List<String[]> order = OrmQuery.orderBy(orderBy);
        Set<String> paths = new HashSet<>();
        order.forEach(o -> paths.add(o[0]));
        List<OrmQuery.Row> rows = OrmQuery.rows(entityName, paths, filters);
        OrmQuery.sort(rows, order);
        for (OrmQuery.Row row : rows) {
            ids.add(row.getHeader().getPkValue());
        }
        return load(ids.toArray(), new DynamicObjectType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = EntityStore.find(type.getName(), DynamicObject.toLong(pk));
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
