// Stand-in for the host platform's id sequence reader: gives ids from ORM's one sequence to the
// objects and their entries that have none.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.EntityStore;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            EntityStore.assignIds((DynamicObject) o);
        }
    }
}
