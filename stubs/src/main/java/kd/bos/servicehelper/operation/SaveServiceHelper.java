// Stand-in for the host platform's save service: gives ids from ORM's sequence to each object
// and entry without one (in place) and stores a copy in the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            EntityStore.save(o);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, kd.bos.dataentity.OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /** Saves the objects through the operation (e.g. "submit"), see OperationServiceHelper. */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }
}
