// Stand-in for the host platform's system-parameter service. Application parameters are kept in
// the store as "bos_appparameter" objects {appid, org, actbook, number, value}, one per parameter;
// the stand-in caches nothing, so every call reads the store.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static final String APP_PARAMETER = "bos_appparameter";

    /** The app's parameters for the org and account book, value by parameter number. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("org", "=", param.getOrgId())
                .and("actbook", "=", param.getActBookId());
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(APP_PARAMETER, "number,value", filter.toArray())) {
            values.put(row.getString("number"), row.get("value"));
        }
        return values;
    }
}
