// Stand-in for the host platform's operation service: "save" stores the objects, "submit" and
// "audit" set the bill status ("billstatus" where the object has it, else "status") to B and C,
// "delete" removes them; objects of an unknown pk fail with a message, and so does the audit of an
// object whose number (billno for bills) another audited object of the entity already has.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : dataEntities) {
            if ("audit".equals(operationKey) && numberTaken(entityNumber, o)) {
                result.addErrorInfo("The number of " + o.getPkValue() + " of " + entityNumber + " already exists.");
                continue;
            }
            String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : null;
            if (status != null) {
                o.set(statusKey(o), status);
            }
            if ("delete".equals(operationKey)) {
                EntityStore.delete(entityNumber, List.of(DynamicObject.toLong(o.getPkValue())));
            } else {
                EntityStore.save(o);
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }

    private static boolean numberTaken(String entityNumber, DynamicObject o) {
        String key = o.containsProperty("billno") ? "billno" : "number";
        String statusKey = statusKey(o);
        String number = o.getString(key);
        return number != null && !number.isEmpty() && EntityStore.rows(entityNumber).stream().anyMatch(r -> number.equals(r.getString(key))
                && "C".equals(r.getString(statusKey)) && DynamicObject.toLong(r.getPkValue()) != DynamicObject.toLong(o.getPkValue()));
    }

    private static String statusKey(DynamicObject o) {
        return o.containsProperty("billstatus") ? "billstatus" : "status";
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = EntityStore.find(entityNumber, DynamicObject.toLong(pk));
            if (o == null) {
                missing.add("Data " + pk + " of " + entityNumber + " does not exist.");
            } else {
                objects.add(o);
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
        missing.forEach(result::addErrorInfo);
        return result;
    }
}
