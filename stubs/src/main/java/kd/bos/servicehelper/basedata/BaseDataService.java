// Stand-in for the host platform's base-data service object; the stand-in keeps no filter cache.
package kd.bos.servicehelper.basedata;

public class BaseDataService {
    public void clearBaseDataFilterCache(String entityNumber, Long orgId) {
    }
}
