/*
 * This module's BOM search service, reached through
 * DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", method, args).
 * bomExpandForMulType runs the forward BOM search for each parameter object it is given and leaves
 * the rows, as a JSON array, in the distributed cache mmc-fmm-bomsearch under
 * CreateStockByBomUtils.getMulBomFilterStr(param). It answers a JSON array whose first element
 * carries success "true", or success "false" with the error in msg.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * For each parameter object, bomExpandForMulType asks expand for the rows, writes them to the
 * cache as JSON, then moves to the next object. expand reads the expand configuration by id and
 * derives the purpose from the material and configuration code. It then builds two filter sets:
 * one for every BOM of the search and a narrower one that picks the top BOM. It runs
 * BomForwardSearchBusiness with these filters and turns the resulting DataSet into a list of row
 * maps.
 */
public class BOMSearchService {

    private static final Log logger = LogFactory.getLog(BOMSearchService.class);

    /**
     * @param params JSON array of {bomId, materialid, searchDate, configcode, expandConfig, org, num,
     *               showtype, purexpand, model, expandbycoproduct}
     */
    public String bomExpandForMulType(String params) {
        // The answer always goes out as the only element of a JSON array, on success and on
        // failure alike.
        JSONObject answer = new JSONObject(4);
        try {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
            JSONArray paramArray = JSON.parseArray(params);
            for (int i = 0; i < paramArray.size(); i++) {
                JSONObject param = paramArray.getJSONObject(i);
                // Entries are written one by one, so a later failure leaves the earlier objects'
                // rows in the cache; two objects with the same filter string share one key, and
                // the later one's rows replace the earlier.
                cache.put(CreateStockByBomUtils.getMulBomFilterStr(param), JSON.toJSONString(expand(param)));
            }
            answer.put("success", "true");
        } catch (Exception e) {
            logger.error(e);
            answer.put("success", "false");
            answer.put("msg", PlatformUtils.getSimpleExceptionString(e));
        }
        JSONArray result = new JSONArray(1);
        result.add(answer);
        return result.toJSONString();
    }

    /** The rows of the forward search of the given BOM (else the material's BOM of the configured types) at the date. */
    private List<Map<String, Object>> expand(JSONObject param) throws Exception {
        Long materialId = param.getLong("materialid");
        Long configCodeId = param.getLong("configcode");
        Long bomId = param.getLong("bomId");
        Date searchDate = param.getDate("searchDate");
        // The configuration object is new and only its id is set; the id is read back from it for
        // the configuration map and handed as is to the search parameter.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
        config.set("id", param.getLongValue("expandConfig"));
        Map<String, TreeMap<Integer, Object>> configMap = BOMExpandConfigBusiness.getBomExpandConfig(config.getLong("id"));
        String purpose = BOMExpandConfigBusiness.getPurPose(materialId, configCodeId, null);
        // These conditions apply to every BOM the search reads: audited, enabled, an entry valid
        // at searchDate, and base data visible to the org.
        QFilter[] allDataFilter = {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
            new QFilter("entry.entryvaliddate", "<=", searchDate), new QFilter("entry.entryinvaliddate", ">=", searchDate),
            BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", param.getLong("org"))};
        List<QFilter> globalDataFilter = new ArrayList<>(Arrays.asList(allDataFilter));
        globalDataFilter.add(new QFilter("materialid", "=", materialId));
        // With no bomId (null or 0) the top BOM is any of the material's BOMs whose type fits the
        // purpose; given a bomId, only that BOM is searched.
        if (PlatformUtils.isNullLong(bomId)) {
            globalDataFilter.add(new QFilter("type", "in", BOMExpandConfigBusiness.getBomTypeOfPurpose(configMap, purpose)));
        } else {
            globalDataFilter.add(new QFilter("id", "=", bomId));
        }
        // A configuration code narrows the top BOM only when one is given; null or 0 adds no
        // condition.
        if (!PlatformUtils.isNullLong(configCodeId)) {
            globalDataFilter.add(new QFilter("configuredcode", "=", configCodeId));
        }
        BomForwardSearchBusinessParam paramclass = new BomForwardSearchBusinessParam();
        paramclass.setDemandCount(param.getBigDecimal("num"));
        paramclass.setBomExpandConfig(config);
        paramclass.setPurexpand(param.getBooleanValue("purexpand"));
        paramclass.setPurpose(purpose);
        paramclass.setExpandCoByproduct(param.getBooleanValue("expandbycoproduct"));
        paramclass.setTopOrgId(param.getLong("org"));
        paramclass.setSearchDate(searchDate);
        paramclass.setConfigcodeid(configCodeId);
        paramclass.setMaterialId(materialId);
        paramclass.setShowtype(param.getString("showtype"));
        paramclass.setTopQuery(true);
        DataSet dataSet = new BomForwardSearchBusiness(paramclass).getDataSet(allDataFilter, globalDataFilter.toArray(new QFilter[0]),
            param.getString("showtype"), false, searchDate, 0L, "", BOMExpandConfigBusiness.getExpandVerConfig(configMap), 0L, 0L, true);
        // The DataSet is closed even when parsing its rows throws.
        try {
            return MMCUtils.parseToList(dataSet);
        } finally {
            dataSet.close();
        }
    }
}
