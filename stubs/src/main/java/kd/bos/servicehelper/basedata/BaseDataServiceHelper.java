// Stand-in for the host platform's base-data service. Control strategies are kept in the store
// as "bd_ctrlstrategy" objects {entitynumber, createorg, ctrlstrategy}; one without createorg
// holds an entity's "defaultctrlstrategy". The stand-in caches nothing, so refreshes do nothing,
// and assigns no base data to other orgs, so an org may use the data it created.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    public static final String CTRL_STRATEGY = "bd_ctrlstrategy";

    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("createorg", "=", Long.valueOf(orgId));
        DynamicObject[] rows = BusinessDataServiceHelper.load(CTRL_STRATEGY, "ctrlstrategy", filter.toArray());
        return rows.length == 0 ? "" : rows[0].getString("ctrlstrategy");
    }

    public static DynamicObject getDefaultCtrlStrtgy(String entityNumber) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("createorg", "is null", null);
        DynamicObject[] rows = BusinessDataServiceHelper.load(CTRL_STRATEGY, "defaultctrlstrategy", filter.toArray());
        return rows.length == 0 ? null : rows[0];
    }

    /** The base data of an entity that the org may use: those created by the org. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static void refreshBaseDataUseRange(String entityNumber, List<Long> orgIds) {
    }
}
