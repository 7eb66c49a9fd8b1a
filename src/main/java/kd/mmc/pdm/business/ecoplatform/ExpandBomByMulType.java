/*
 * Expands a BOM through the remote BOMSearchService operation "bomExpandForMulType" and turns the
 * returned JSON into BomBaseData rows. expandBom calls getExpandBomResult, which resolves the
 * transaction type's BOM expand config id and builds the parameter object. It then looks in the
 * caller's bomResultCacheMap under a key derived from those parameters. On a miss it invokes the
 * service, reads the real result from a distributed cache under the same key, stores that result
 * in the map and deletes it from the distributed cache. The same map therefore memoizes both
 * config ids and expansion results for every call that shares it.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class ExpandBomByMulType {

    private static final Log logger = LogFactory.getLog(ExpandBomByMulType.class);


    /**
     * expandCoProduct is forwarded to the service as "expandbycoproduct".
     */
    public List<BomBaseData> expandBom(Long bomId, Long orgId, BigDecimal qty, Date expendbomtime, String type, Long routeId, Long productMaterialMasterId,
        Long configeCodeId, Long transactionType, Long childMaterialMasterId, Map<String, String> bomResultCacheMap, boolean expandCoProduct) {
        String result = getExpandBomResult(bomId, orgId, qty, expendbomtime, type, routeId, productMaterialMasterId, configeCodeId, transactionType, bomResultCacheMap, expandCoProduct);
        // 如果无子件，返回空列表
        if (StringUtils.isEmpty(result)) {
            // An empty result means the BOM has no children, so a new empty mutable list is
            // returned.
            return new ArrayList<>(16);
        }
        JSONArray resArray = JSONArray.parseArray(result);
        List<BomBaseData> bbdList = new ArrayList<>(16);
        // 判断是单层还是多层，如果是单层，直接获取BomBaseData并加入返回列表即可。
        // 否则使用顶层的数据计算子物料的实际需求。
        // 如果是单层，则只需要返回直接父子关系，如果是多层则需要找到顶层，计算出实际的需求数量返回
        boolean isTopQuery = childMaterialMasterId.equals(productMaterialMasterId);
        // The ratio defaults to 1/1 until the queried child's own row is found.
        BigDecimal parentFz = BigDecimal.ONE;
        BigDecimal parentFm = BigDecimal.ONE;
        Set<Long> pidSet = new HashSet<>(64);
        if (resArray != null) {
            for (int i = 0; i < resArray.size(); i++) {
                JSONObject resJson = (JSONObject) resArray.get(i);
                // Rows whose copentrytype is not "material" are skipped in both modes.
                if ("material".equals(resJson.get("copentrytype"))) {
                    BomBaseData bbd = CreateStockByBomUtils.getBomBaseData(resJson);
                    if (!isTopQuery) {
                        // 顶层传递的子件和父件不相同，需要进行处理
                        Long childMaterialId = resJson.getLong("entrymaterialId");
                        Long parentMaterialId = resJson.getLong("materialId");
                        // 如果子件是要查询的物料，则缓存其分子及分母，并记录子id
                        if (childMaterialMasterId.equals(childMaterialId)) {
                            parentFz = (BigDecimal) bbd.getQtynumerator();
                            parentFm = (BigDecimal) bbd.getQtydenominator();
                            pidSet.add(childMaterialId);
                        }
                        // 如果父件id在pidSet中，则需要记录并进行数据提取
                        if (pidSet.contains(parentMaterialId)) {
                            pidSet.add(childMaterialId);
                            BigDecimal bbdfz = (BigDecimal) bbd.getQtynumerator();
                            //  使用bbdfz值计算
                            bbd.setQtynumerator(MMCUtils.multiplyAndDivide(bbdfz, parentFm, parentFz));
                            bbdList.add(bbd);
                        }
                    } else {
                        bbdList.add(bbd);
                    }
                }
            }
        }
        return bbdList;
    }

    public List<BomBaseData> expandBom(Long bomId, Long orgId, BigDecimal qty, Date expendbomtime, String type, Long routeId, Long productMaterialMasterId,
        Long configeCodeId, Long transactionType, Long childMaterialMasterId, Map<String, String> bomResultCacheMap) {
        // Same expansion with co-product expansion turned off.
        return expandBom(bomId, orgId, qty, expendbomtime, type, routeId, productMaterialMasterId, configeCodeId, transactionType, childMaterialMasterId, bomResultCacheMap, false);
    }

    private Long getBomExpandConfigId(Long transactionTypeId, Map<String, String> bomResultCacheMap) {
        // The prefix keeps config-id entries apart from expansion-result entries in the shared
        // map.
        String cachekeyString = "getBomExpandConfigId_" + transactionTypeId;
        String cacheValue = bomResultCacheMap.get(cachekeyString);
        // 如果缓存无数据，表示未获取过信息，直接从基础资料查询即可
        if (StringUtils.isEmpty(cacheValue)) {
            DynamicObject trans = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeId);
            DynamicObject bomexpandconfig = trans.getDynamicObject("bomexpandconfig");
            // A transaction type without an expand config maps to 0. It is cached as "0", which is
            // non-empty, so it is not queried again.
            Long configId = bomexpandconfig == null ? 0L : bomexpandconfig.getLong("id");
            cacheValue = String.valueOf(configId);
            bomResultCacheMap.put(cachekeyString, cacheValue);
            return configId;
        } else {
            return Long.parseLong(cacheValue);
        }
    }

    private String getExpandBomResult(Long bomId, Long orgId, BigDecimal qty, Date expendbomtime, String type, Long routeId, Long materialMasterId, Long configeCodeId,
        Long transactionType, Map<String, String> bomResultCacheMap, boolean expandCoProduct) {
        // With a null map a throwaway map is used, so nothing is memoized across calls.
        if (bomResultCacheMap == null) {
            bomResultCacheMap = new HashMap<>(16);
        }
        Long bomExpandConfigId = getBomExpandConfigId(transactionType, bomResultCacheMap);
        // 重新封装接口参数，并执行查询方法获取结果
        JSONObject paramObject = new JSONObject(16);
        paramObject.put("bomId", bomId);
        // 查询属性更改，此处获取物料id,并替换
        paramObject.put("materialid", materialMasterId);
        paramObject.put("searchDate", expendbomtime);
        paramObject.put("configcode", configeCodeId);
        paramObject.put("expandConfig", bomExpandConfigId);
        paramObject.put("org", orgId);
        paramObject.put("num", qty);
        paramObject.put("showtype", type);
        paramObject.put("purexpand", false);
        paramObject.put("model", "model_pom");
        // 扩展：增加参数标志是否关联显示副产品
        // 判断下是否需要关联副产品展开的参数
        paramObject.put("expandbycoproduct", expandCoProduct);
        // The key is built from the full parameter object by
        // CreateStockByBomUtils.getMulBomFilterStr and also addresses the distributed cache.
        String cacheKey = getFilterParamKeyString(paramObject);
        // containsKey is used, so a cached empty or null result still counts as a hit and skips
        // the service call.
        if (bomResultCacheMap.containsKey(cacheKey)) {
            String result = bomResultCacheMap.get(cacheKey);
            logger.info("getbomresultfrommap：" + result);
            return result;
        }
        Long startTime = System.currentTimeMillis();
        JSONArray filterArray = new JSONArray(16);
        filterArray.add(paramObject);
        String bomResult = (String) DispatchServiceHelper
            .invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType", new Object[] {filterArray.toString()});
        Long costTime = System.currentTimeMillis() - startTime;
        logger.info(String.format("ExpandBomByMulType.getExpandBomResult params:%s,cost:%s,result:%s", paramObject.toString(), costTime, bomResult));
        // success为false时，取msg或errorMsg作为提示抛出异常
        JSONArray result = JSON.parseArray(bomResult);
        JSONObject data = (JSONObject) result.get(0);
        // A "success" of "false" (any case) raises KDBizException with msg, or with errorMsg when
        // msg is empty.
        if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("false", data.getString("success"))) {
            String errorInfo = data.getString("msg");
            if (errorInfo == null || "".equals(errorInfo)) {
                errorInfo = data.getString("errorMsg");
            }
            throw new KDBizException(new ErrorCode("multypeBomexpanderror", errorInfo));
        }
        final String res;
        // Any "true" anywhere in the serialized response is treated as success.
        if (result.toString().indexOf("true") >= 0) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
            res = (String) cache.get(cacheKey);
            logger.info("getmulbomresultfrombomexpand：" + res);
            bomResultCacheMap.put(cacheKey, res);
            // 清除缓存
            cache.remove(cacheKey);
        } else {
            // This empty result is not stored in the map, and expandBom turns it into an empty
            // list.
            res = "";
        }
        return res;
    }

    private String getExpandBomResult(Long bomId, Long orgId, BigDecimal qty, Date expendbomtime, String type, Long routeId, Long materialMasterId, Long configeCodeId,
        Long transactionType, Map<String, String> bomResultCacheMap) {
        // Same lookup without co-product expansion.
        return getExpandBomResult(bomId, orgId, qty, expendbomtime, type, routeId, materialMasterId, configeCodeId, transactionType, bomResultCacheMap, false);
    }


    private String getFilterParamKeyString(JSONObject jsonParams) {
        return CreateStockByBomUtils.getMulBomFilterStr(jsonParams);
    }

}
