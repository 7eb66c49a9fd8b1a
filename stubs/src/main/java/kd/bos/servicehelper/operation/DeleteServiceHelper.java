// Stand-in for the host platform's delete service: removes the objects the filters select from
// the in-memory entity store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entityNumber, "id", filters)) {
            ids.add(DynamicObject.toLong(o.getPkValue()));
        }
        EntityStore.delete(entityNumber, ids);
        return ids.size();
    }
}
