// Stand-in for the planning module's data-source fetch: a resource data-source configuration
// (msplan_resource_dataconf) names a source entity (sourceentity) and a select list (selectfields);
// its rows are that query on the store, with the caller's filters.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSourceFetchDataUtil {

    private DataSourceFetchDataUtil() {
    }

    public static DataSet getDataSetByModel(Long dataSourceId, QFilter[] filters) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(dataSourceId, "msplan_resource_dataconf");
        return QueryServiceHelper.queryDataSet("DataSourceFetchDataUtil", config.getString("sourceentity"),
                config.getString("selectfields"), filters, null);
    }
}
