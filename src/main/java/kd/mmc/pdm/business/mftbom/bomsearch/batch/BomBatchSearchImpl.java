/*
 * Runs a batch BOM forward expansion or backward search, driven by a parameter map, and returns
 * JSON with a message, a uuid and either the result DataSet or a cache id. exec picks the branch
 * from querytype. Each search method reads its inputs from the map, builds QFilter arrays and lets
 * the PDM_BOM_BATCHSEARCH_EXT extension adjust them. It then runs the business search and appends
 * root-value columns with fixed data types. With cacheredis set to "true", the DataSet becomes a
 * cached DataSet and the JSON also goes into the distributed cache under querytype plus uuid.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.business.mftbom.bomsearch.ext.BomBatchSearchFilterExtPlugin;
import kd.mmc.pdm.business.mftbom.bomsearch.ext.IBomBatchSearchFilterExt;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class BomBatchSearchImpl {
    private static final Log log = LogFactory.getLog(BomBatchSearchImpl.class);

    /**
     * Single shared instance handed out by getInstance; it is created on the first call and reused
     * afterwards.
     */
    private static BomBatchSearchImpl impl;
    private final static String FALSEVALUE = "false";
    public static final String REDIS_PATCH = "mmc-pdm-bombatchsearch";
    /**
     * Distributed cache region named by REDIS_PATCH; setRedisCache stores the result JSON here
     * when cacheredis is "true".
     */
    DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(REDIS_PATCH);

    /**
     * Lazily creates the shared instance on the first call. Later calls return the same object, so
     * its redisCache field is shared too.
     */
    public static BomBatchSearchImpl getInstance() {
        if (impl == null) {
            impl = new BomBatchSearchImpl();
        }
        return impl;
    }

    /**
     * 执行展开，主入口方法
     * @param paramMap-约定：参数集合
     * @return-对象格式：
     * {
     *  "dataset":返回的dataset对象，不放redis时返回,
     *  "cacheid":返回的结果放redis后，取数用的key值;
     *  "uuid":来回传的接口标识;
     *  "message":错误信息，为空时代表成功;
     * }
     * 
     */
    public JSONObject exec(Map<String, Object> paramMap) {
        // uuid is only echoed back in the result and used in the cache key; it does not steer the
        // search.
        String uuid = getStringValueFromMap(paramMap, "uuid");
        String cacheId = "";// redis的缓存key
        String message = "";
        DataSet dataSet = null;
        // Read once here and used twice: once to decide whether the DataSet is swapped for a cache
        // id, and once to decide where the result JSON goes.
        boolean isCacheRedis = isCacheRedis(paramMap);
        // querytype "bombatchforwardsearch" runs the expansion and "bombatchbacksearch" runs the
        // backward search. For any other value neither branch runs, so message stays empty and
        // dataset stays null.
        if (this.isForwardSearch(paramMap)) {
            try {
                dataSet = this.bomForwardSearch(paramMap);
                // An empty result is reported through message, not as an exception. cacheId stays
                // empty and nothing is cached.
                if (PlatformUtils.isNullDataSet(dataSet)) {
                    message = ResManager.loadKDString("展开结果为空。", "BomBatchSearchImpl_05", "mmc-pdm-business", new Object[0]);
                } else if (isCacheRedis) {
                    cacheId = cacheDataSet(dataSet);
                }
            } catch (Exception e) {
                // Exceptions from the search are logged and folded into message, so exec returns a
                // JSON object and does not rethrow.
                log.error(e);
                String errorMsg = PlatformUtils.getSimpleExceptionString(e);
                message = String.format(ResManager.loadKDString("BOM展开错误:%1$s。","BomBatchSearchImpl_04", "mmc-pdm-business", new Object[0]), errorMsg);
            }
        } else if (isBackSearch(paramMap)) {
            try {
                dataSet = this.bomBackSearch(paramMap);
                if (PlatformUtils.isNullDataSet(dataSet)) {
                    message = ResManager.loadKDString("反查结果为空。", "BomBatchSearchImpl_06", "mmc-pdm-business", new Object[0]);
                } else if (isCacheRedis) {
                    cacheId = cacheDataSet(dataSet);
                }
            } catch (Exception e) {
                log.error(e);
                String errorMsg = PlatformUtils.getSimpleExceptionString(e);
                message = String.format(ResManager.loadKDString("BOM反查错误:%1$s。","BomBatchSearchImpl_07", "mmc-pdm-business", new Object[0]), errorMsg);
            }
        }
        // message, cacheid and uuid are always present. An empty cacheid means either no caching
        // was requested or there were no rows to cache.
        JSONObject result = buildReturnJson(message, cacheId, uuid);
        // In cache mode the stored JSON has no dataset entry; a caller fetches rows by cacheid.
        // For example, querytype bombatchforwardsearch with uuid u1 gives the key
        // bombatchforwardsearch_u1.
        if (isCacheRedis) {
            String queryType = PlatformUtils.getStringValue(paramMap, "querytype");// 接口类型
            setRedisCache(queryType + "_" + uuid, result.toJSONString());
            // A result that was not cached, such as an empty one, is not returned either, so it is
            // closed here.
            if (dataSet != null && cacheId.isEmpty()) {
                dataSet.close();
            }
        } else {
            // Without cache mode the live DataSet is returned in the JSON, and the caller is
            // responsible for reading and closing it.
            result.put("dataset", dataSet);
        }
        return result;
    }

    /**
     * Turns a DataSet into a platform cached DataSet that expires after 3600000 ms. It returns the
     * id a later caller needs to read the rows.
     */
    private String cacheDataSet(DataSet dataSet) {
        CacheHint hint = new CacheHint();
        hint.setTimeout(3600000L);// 60分钟
        CachedDataSet cache = dataSet.cache(hint);
        // The source DataSet is closed once cached, so only the cache id stays usable after this
        // call.
        dataSet.close();
        return cache.getCacheId();
    }
    /**
     * Loads the expansion configuration rules for the config id. The result is keyed by string,
     * each value holding an Integer-ordered TreeMap.
     */
    private Map<String, TreeMap<Integer, Object>> genBomExpandMap(DynamicObject bomExpandConfigObj) {
        return BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigObj.getLong("id"));
    }

    /**
     * Builds an in-memory mpdm_bomexpandconfig object with only its id set from bomexpandConfigId;
     * nothing else is loaded into it.
     */
    private DynamicObject genBomExpandConfig(Map<String, Object> paramMap) {
        Long bomExpandConfigId = getLongValueFromMap(paramMap, "bomexpandConfigId");
        DynamicObject bomExpandConfigObj = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");// 展开配置
        bomExpandConfigObj.set("id", bomExpandConfigId);
        return bomExpandConfigObj;
    }

    /**
     * Builds the forward expansion. allDataFilter holds the common status, enable, validity-date
     * and base-data filters; globalDataFilter adds the top-level BOM conditions. It then runs an
     * order BOM, configuration template or manufacturing BOM expansion depending on the
     * configuration code and whether matching BOMs exist.
     */
    private DataSet bomForwardSearch(Map<String, Object> paramMap) throws Exception {
        Long orgId = this.getLongValueFromMap(paramMap, "orgid");
        DynamicObject bomExpandConfigObj = this.genBomExpandConfig(paramMap);
        Map<String, TreeMap<Integer, Object>> bomExpandMap = this.genBomExpandMap(bomExpandConfigObj);
        // 求其它参数
        Long materialId = this.getLongValueFromMap(paramMap, "materialid");
        Long configureCodeId = this.getLongValueFromMap(paramMap, "configurecodeid");
        Long bomVersionId = this.getLongValueFromMap(paramMap, "bomversionid");
        Long insteadNumId = this.getLongValueFromMap(paramMap, "insteadnumid");
        String insteadNum = this.getStringValueFromMap(paramMap, "insteadnumnum");
        Long wbsId = this.getLongValueFromMap(paramMap, "wbsid");
        // Primitive copy of the replacement number id. It is used as replaceNo for the search and
        // template calls and appears in the log lines.
        long insteadObj = insteadNumId;
        String configProperties = this.getStringValueFromMap(paramMap, "configproperties");
        
        // 是否启用BOM版本号
        this.getBooleanValueFromMap(paramMap, "isenablematerialversion");
        String showType = this.getStringValueFromMap(paramMap, "showtype");
        boolean isshowlast = this.getBooleanValueFromMap(paramMap, "isshowlast");
        boolean purchaseExpand = this.getBooleanValueFromMap(paramMap, "purchaseexpand");
        boolean jumpLevelExpand = this.getBooleanValueFromMap(paramMap, "jumplevelexpand");
        boolean isShowReplace = this.getBooleanValueFromMap(paramMap, "isshowreplace");
        BigDecimal demandCount = this.getBigDecimalValueFromMap(paramMap, "demandcount");
        Date searchDate = this.getDateValueFromMap(paramMap, "searchdate");
        // Version setting taken from the expansion config map; it is passed unchanged to
        // forwardBusiness.getDataSet.
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);// 查询范围： 是否启用BOM版本号
        // 执行展开，取出数据，格式化
        int levelCount = getIntValueFromMap(paramMap, "levelcount");// 展开层数
        boolean expandbycoproduct = getBooleanValueFromMap(paramMap, "expandbycoproduct");// 是否展开联，副产品
        
        // 查询条件相关
        // 基础资料过滤条件，一些内置的过滤字段：
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        // 配置BOM Or 制造BOM
        String purpose = BOMExpandConfigBusiness.getPurPose(materialId, configureCodeId, null);
        // Allowed BOM types come from the expansion config according to the purpose derived from
        // material and configuration code. They are used as an "in" filter on type.
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);
        QFilter material = new QFilter("materialid", "=", materialId);
        QFilter bomType = new QFilter("type", "in", bomTypeSet);
        QFilter version = new QFilter("version", "=", bomVersionId);
        QFilter configCode = new QFilter("configuredcode", "=", configureCodeId);
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        
        // 创建组织条件带恒假条件，不改变状态过滤结果
        QFilter createorg = new QFilter("createorg", "=", orgId);
        // "1" != 1 never holds, so createorg matches nothing. ORing it into status therefore
        // leaves the status filter as is.
        createorg.and(new QFilter("1", "!=", 1));
        status.or(createorg);
        // 单据类型，状态等从数据库查询
        QFilter[] allDataFilter = {status, enable, effect, invalid, ids};
        // 替代版本查询filter
        if (isShowReplace) {
            // With isshowreplace set, entries flagged as replacements are excluded at both query
            // levels, because the filter is added before globalDataFilter is cloned.
            QFilter isReplaceQf = new QFilter("entry.entryisreplace", "=", false);
            allDataFilter = ArrayUtils.add(allDataFilter, isReplaceQf);
        }
        // globalDataFilter starts as a copy of the common filters and then gains the top-level
        // conditions, so allDataFilter itself never carries the type, material, version or
        // configuration code filters.
        QFilter[] globalDataFilter = allDataFilter.clone();
        globalDataFilter = ArrayUtils.add(globalDataFilter, bomType);
        globalDataFilter = ArrayUtils.add(globalDataFilter, material);
        // BOM版本非空时按版本过滤
        if (bomVersionId != null && !bomVersionId.equals(0L)) {
            // A null or zero BOM version means no version restriction on the top-level query.
            globalDataFilter = ArrayUtils.add(globalDataFilter, version);
        }
        boolean isNullConfigurecode = PlatformUtils.isNullLong(configureCodeId);
        // The configuredcode filter is added only when a configuration code exists and
        // configproperties is neither empty nor "1". For example, configproperties "1" with code 5
        // leaves configuredcode unfiltered.
        if (!isNullConfigurecode && !"".equals(configProperties) && !"1".equals(configProperties)) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, configCode);
        }
        // 扩展点：扩展查询条件;提供出：多个filter条件数组
        this.setForwardQueryFilterExt(paramMap, allDataFilter, globalDataFilter);
        
        // isLeaf is always "false" here. So in the configured branch below, only the exists query
        // decides between order BOM and configuration template. Extension hooks get the arrays by
        // reference and can only replace elements, not change their length.
        String isLeaf = FALSEVALUE;
        String rondomId = "";
        BomForwardSearchBusinessParam paramclass = new BomForwardSearchBusinessParam();
        paramclass.setIsLeaf(isLeaf);
        paramclass.setDemandCount(demandCount);
        paramclass.setIssuperbom(false);
        paramclass.setBomExpandConfig(bomExpandConfigObj);
        paramclass.setPurexpand(purchaseExpand);
        paramclass.setPurpose(purpose);
        paramclass.setLevelCount(levelCount);
        paramclass.setJumpLevelExpand(jumpLevelExpand);
        paramclass.setExpandCoByproduct(expandbycoproduct);
        paramclass.setIsexpandbyroutebom(false);
        paramclass.setTopOrgId(orgId);
        paramclass.setSearchDate(searchDate);
        paramclass.setConfigcodeid(configureCodeId);
        paramclass.setMaterialId(materialId);
        paramclass.setVersionId(bomVersionId);
        paramclass.setWbsId(wbsId);
        paramclass.setReplaceNo(insteadNumId);
        paramclass.setShowtype(showType);
        paramclass.setTopQuery(true);
        final BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness(paramclass);
        DataSet set;
        // No configuration code means a manufacturing BOM expansion. With a code, an existing
        // matching BOM wins over the configuration template.
        if (!isNullConfigurecode) {
            // 配置编码非空，存在符合条件的BOM时查订单BOM
            if ("true".equals(isLeaf) || QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)) {
                set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate,
                        insteadObj, rondomId, verConfig, bomVersionId, wbsId, true);
                String expandTypeName = ResManager.loadKDString("订单BOM", "BomBatchSearchImpl_01", "mmc-pdm-business", new Object[0]);
                log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName
                        + ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter="
                        + Arrays.toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj=" + insteadObj);
            } else {
                // 否则查配置模板
                List<Long> list = new ArrayList<>();
                // The template path queries the product configuration list for this single
                // configuration code, passing the same date, organization, material, WBS, version,
                // replacement number, quantity and level settings as a JSON string.
                list.add(configureCodeId);
                JSONObject params = new JSONObject();
                params.put("searchTime", searchDate);
                params.put("isNeedProRoute", Boolean.valueOf(false));
                params.put("model", "model_pdm");
                params.put("configCodeList", list);
                params.put("org", orgId);
                params.put("matId", materialId);
                params.put("wbs", wbsId);
                params.put("bomVer", bomVersionId);
                params.put("replaceNo", insteadObj);
                params.put("purchaseExpand", purchaseExpand);
                params.put("num", demandCount);
                params.put("levelCount", levelCount);
                params.put("jumplevelExpand", jumpLevelExpand);
                JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
                // The template JSON is parsed into a DataSet laid out like the normal forward
                // expansion, so both paths produce the same columns.
                RowMeta rowMeta = getRowMeta(forwardBusiness);
                BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
                set = business.parseToDataSetFromJson(rowMeta, retObj, configureCodeId, false);
                // Show type "B" merges rows on the forward business's show-together fields and
                // sums commonused. Rows are ordered by entrymaterialId, matching the merged view
                // of the normal expansion.
                if ("B".equals(showType)) {
                    String showItems = forwardBusiness.getShowTogeterItems();
                    // 按合并展示字段汇总用量
                    set = set.groupBy(showItems.split(",")).sum("commonused").finish()
                        .orderBy(new String[] {"entrymaterialId"});
                }
                String expandTypeName =
                    String.format(ResManager.loadKDString("配置BOM（配置号：%1$s）。", 
                    		"BomBatchSearchImpl_02", "mmc-pdm-business", new Object[0]), configureCodeId);
                log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName
                        + ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter="
                        + Arrays.toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj="
                        + insteadObj + ",configureCodeId=" + configureCodeId + ",wbsId=" + wbsId);
            }
        } else {
            // 配置编码为空，查制造BOM
            set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate,
                    insteadObj, rondomId, verConfig, bomVersionId, wbsId, true);
            String expandTypeName = ResManager.loadKDString("制造BOM", "BomBatchSearchImpl_03", "mmc-pdm-business", new Object[0]);
            log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName
                    + ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter="
                    + Arrays.toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj=" + insteadObj
                    + ",wbsId=" + wbsId);
        }
        // Every row gets the request's root values as constant columns. For example, materialId
        // 1001 becomes the expression "1001L", and insteadNum ABC becomes the quoted string 'ABC'.
        if (set != null) {
            set = set.addFields(new String[] {configureCodeId + "L", materialId + "L", bomVersionId + "L",
                wbsId + "L", "'" + insteadNum + "'"}, new String[] {"rootconfigcode", "rootmaterialid",
                    "rootbomversion", "rootwbs", "rootinsteadnum"});
            // Forces the declared data types of the appended root columns, since they were built
            // from literal expressions.
            set = setAddFieldType(set, "bombatchforwardsearch");
        }
        return set;
    }

    /**
     * Builds the backward search. It can start from a material, whose feature types are looked up,
     * or from a feature type, whose materials are looked up. It runs the search with separate
     * material-based and feature-based filter arrays and appends root columns the same way the
     * forward search does.
     */
    private DataSet bomBackSearch(Map<String, Object> paramMap) throws Exception {
        Long orgId = this.getLongValueFromMap(paramMap, "orgid");
        Long materialId = this.getLongValueFromMap(paramMap, "materialid");
        Long bomVersionId = this.getLongValueFromMap(paramMap, "bomversionid");
        Long insteadNumId = this.getLongValueFromMap(paramMap, "insteadnumid");
        String insteadNum = this.getStringValueFromMap(paramMap, "insteadnumnum");
        Long wbsId = this.getLongValueFromMap(paramMap, "wbsid");
        Long featureTypeId = this.getLongValueFromMap(paramMap, "featuretypeid");
        String showType = this.getStringValueFromMap(paramMap, "showtype");
        
        BigDecimal demandCount = this.getBigDecimalValueFromMap(paramMap, "demandcount");
        Date searchDate = this.getDateValueFromMap(paramMap, "searchdate");
        
        // The backward search uses only the config object; the map loaded on the next line is not
        // kept.
        DynamicObject bomExpandConfigObj = this.genBomExpandConfig(paramMap);
        genBomExpandMap(bomExpandConfigObj);
        int levelCount = getIntValueFromMap(paramMap, "levelcount");// 展开层数
        String rondomId = "";
        
        // 查询条件相关
        // 基础资料过滤条件，一些内置的过滤字段：
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        // Here the BOM version filters entry rows (entry.entryversion), unlike the header version
        // filter in the forward search.
        QFilter version = new QFilter("entry.entryversion", "=", bomVersionId);
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        // 单据类型，状态等从数据库查询
        QFilter[] allDataFilter = {status, enable, effect, invalid, ids};
        // 使用物料
        QFilter[] matDataFilter = ArrayUtils.add(allDataFilter, version);
        // 使用特征码
        QFilter[] featureDataFilter = allDataFilter.clone();
        // isLeaf is always "false" and is handed straight to BomBackwardSearchBusiness.
        String isLeaf = FALSEVALUE;
        
        // 反查扩展点
        setBackQueryFilterExt(paramMap, allDataFilter, matDataFilter, featureDataFilter);
        // 执行展开，取出数据，格式化
        BomBackwardSearchBusiness backwardSearchBusiness = 
        		new BomBackwardSearchBusiness(isLeaf, demandCount, false, levelCount, bomExpandConfigObj);
        // Both sets start empty and sized for small inputs. The branch below fills whichever one
        // the request does not supply.
        Set<Long> matIdSet = new HashSet<>(10), featureTypeSet = new HashSet<>(10);
        QFilter material;
        // materialid takes priority over featuretypeid when both are given.
        if (!PlatformUtils.isNullLong(materialId)) {
            // 物料id非空：按物料反查
            matIdSet.add(materialId);
            // 按物料反查时，特征码由物料求出
            featureTypeSet = backwardSearchBusiness.getFeatureTypeByMat(matIdSet);
            // In material mode the entry material must be one of the requested materials, which
            // here is the single materialId.
            material = new QFilter("entry.entrymaterialid", "in", matIdSet);
            log.error("--------------BomBatchSearchImpl.bomBackSearch------query by material:" + materialId
                    + ",featureTypeSet=" + (featureTypeSet == null ? "" : Arrays.toString(featureTypeSet.toArray())));
        } else if (!PlatformUtils.isNullLong(featureTypeId)) {
            // 特征码非空，按特征找物料反查
            matIdSet = backwardSearchBusiness.getFeatureTypeByMat(featureTypeId);
            featureTypeSet.add(featureTypeId);
            material = new QFilter("entry.entrymaterialid", "=", -1L);
            log.error("--------------BomBatchSearchImpl.bomBackSearch------query by featuretype:" + featureTypeId
                    + ",matIdSet=" + (matIdSet == null ? "" : Arrays.toString(matIdSet.toArray())));
        } else {
            // 物料与特征码都为空时，按不存在的物料查询
            material = new QFilter("entry.entrymaterialid", "=", -1L);
        }
        // When neither input is given, featureTypeSet is empty and this "in" filter is built over
        // an empty set.
        QFilter featureType = new QFilter("entry.featuretype", "in", featureTypeSet);
        // The material and feature filters are appended after the backward extension hook ran, so
        // the extension sees these arrays without them.
        matDataFilter = ArrayUtils.add(matDataFilter, material);
        featureDataFilter = ArrayUtils.add(featureDataFilter, featureType);
        // Arguments are passed by position, so their order must match
        // BomBackwardSearchBusiness.getDataSet; the literal false and true are fixed flags of that
        // call.
        DataSet set = backwardSearchBusiness.getDataSet(allDataFilter, matDataFilter, featureDataFilter, showType,
                false, searchDate, insteadNumId, rondomId, true, matIdSet, bomVersionId, wbsId);
        log.error("--------------BomBatchSearchImpl.bomBackSearch------query end,allDataFilter="
                + Arrays.toString(allDataFilter) + ",matDataFilter=" + Arrays.toString(matDataFilter)
                + ",featureDataFilter=" + Arrays.toString(featureDataFilter) + ",searchDate=" + searchDate
                + ",insteadObj=" + insteadNumId + ",matIdSet="
                + (matIdSet == null ? "" : Arrays.toString(matIdSet.toArray())));
        if (set != null) {
            // Root columns for the backward search: featuretypeid in place of the forward search's
            // configuration code. Numbers are written as long literals and the replacement number
            // as a quoted string.
            set = set.addFields(new String[] {featureTypeId + "L", materialId + "L", bomVersionId + "L",
                "'" + insteadNum + "'", wbsId + "L"}, new String[] {"rootfeaturetype", "rootmaterialid",
                    "rootbomversion", "rootinsteadnum", "rootwbs"});
            set = setAddFieldType(set, "bombatchbacksearch");
        }
        return set;
    }

    /**
     * Changes the data type in place on the DataSet's row meta for each appended root field and
     * returns the same DataSet. Every key from getAddFieldType must exist as a field.
     */
    private DataSet setAddFieldType(DataSet ds, String expandType) {
        Map<String, DataType> fieldTypeMap = getAddFieldType(expandType);
        for (Map.Entry<String, DataType> fieldTypes : fieldTypeMap.entrySet()) {
            ds.getRowMeta().getField(fieldTypes.getKey()).setDataType(fieldTypes.getValue());
        }
        return ds;
    }

    /**
     * The four shared root fields always get a type. rootconfigcode is added only for the forward
     * type and rootfeaturetype only for the backward type, matching the columns each search
     * appends.
     */
    private Map<String, DataType> getAddFieldType(String expandType) {
        // 追加字段类型
        Map<String, DataType> fieldTypeMap = new HashMap<>(16);
        fieldTypeMap.put("rootmaterialid", DataType.LongType);
        fieldTypeMap.put("rootbomversion", DataType.LongType);
        fieldTypeMap.put("rootinsteadnum", DataType.StringType);
        fieldTypeMap.put("rootwbs", DataType.LongType);
        if ("bombatchforwardsearch".equals(expandType)) {
            fieldTypeMap.put("rootconfigcode", DataType.LongType);
        } else if ("bombatchbacksearch".equals(expandType)) {
            fieldTypeMap.put("rootfeaturetype", DataType.LongType);
        }
        return fieldTypeMap;
    }

    private String getStringValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getStringValue(paramMap, fieldNumber);
    }

    private Long getLongValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getLongValue(paramMap, fieldNumber);
    }

    private int getIntValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getIntValue(paramMap, fieldNumber);
    }

    private boolean getBooleanValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getBooleanValue(paramMap, fieldNumber);
    }

    private Date getDateValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getDateValue(paramMap, fieldNumber);
    }

    private BigDecimal getBigDecimalValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getBigDecimalValue(paramMap, fieldNumber);
    }

    /**
     * The base JSON of every exec result, before the dataset or cache handling is applied.
     */
    private JSONObject buildReturnJson(String message, String cacheId, String uuid) {
        JSONObject result = new JSONObject(16);
        result.put("cacheid", cacheId);
        result.put("message", message);
        result.put("uuid", uuid);
        return result;
    }

    /**
     * Only the exact string "bombatchforwardsearch" selects the forward search; matching is
     * case-sensitive.
     */
    private boolean isForwardSearch(Map<String, Object> paramMap) {
        String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
        return queryType != null && "bombatchforwardsearch".equals(queryType);
    }

    /**
     * Cache mode needs the exact string "true" in cacheredis; any other value, or no value,
     * returns the DataSet directly.
     */
    private boolean isCacheRedis(Map<String, Object> paramMap) {
        String cacheRedis = PlatformUtils.getStringValue(paramMap, "cacheredis");
        return cacheRedis != null && "true".equals(cacheRedis);
    }

    private boolean isBackSearch(Map<String, Object> paramMap) {
        String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
        return queryType != null && "bombatchbacksearch".equals(queryType);
    }

    /**
     * 查询替代号
     * @param insteadId 替代号id
     * @return DynamicObject
     */
    public DynamicObject getReplaceNoObj(Long insteadId) {
        // An id that PlatformUtils.isNullLong treats as empty returns null without a lookup.
        // Otherwise the record is loaded from the data cache with only the id field.
        if (PlatformUtils.isNullLong(insteadId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(insteadId, "mpdm_replaceno", "id");
    }

    /**
     * 查询BOM展开配置
     * @param expandid 展开配置id
     * @return DynamicObject
     */
    public DynamicObject getBomExpandConfigObj(Long expandid) {
        // Same empty-id rule as getReplaceNoObj. The expansion config is loaded with its number,
        // BOM type references and auxiliary BOM settings.
        if (PlatformUtils.isNullLong(expandid)) {
            return null;
        }
        String selectProperties = "id,number,superbomtype.id,probomtype.id,orderbomtype.id,isopenauxbom,auxbomtype";
        return BusinessDataServiceHelper.loadSingleFromCache(expandid, "mpdm_bomexpandconfig", selectProperties);
    }

    /**
     * 获得RowMeta
     * @return rowMeta
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
        // Reads only the column layout of the forward expansion select list; the id = -1 filter
        // keeps rows out of the query.
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = forwardBusiness.getSelectItems("1");
        // Adds a randomId column, made from a fresh UUID without dashes concatenated with version,
        // and a tmpver copy of version, so the layout includes both.
        selectItems += ",concat('" + randomId + "',version) randomId,version tmpver";
        RowMeta meta = null;
        // try-with-resources closes the query DataSet, and the row meta is taken before the close.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems,
            new QFilter[] {new QFilter("id", "=", -1L)}, null);) {
            meta = dataSet.getRowMeta();
        }
        return meta;

    }

    /**
     * 把展开结果放入redis中
     * @param keyString key
     * @param value json
     */
    private void setRedisCache(String keyString, String value) {
        // The entry expires after 1200 seconds, which is shorter than the 3600000 ms lifetime of
        // the cached DataSet it points to.
        redisCache.put(keyString, value, 1200);// 缓存20分钟
    }

    // 扩展点
    public static final String EXT_PLGUIN_NUMBER = "PDM_BOM_BATCHSEARCH_EXT";

    /**
     * 展开扩展点
     * @param paramMap 入参
     * @param allDataFilter filter1
     * @param globalDataFilter filter2
     * @return 扩展点返回值，无扩展结果时为true
     */
    public boolean setForwardQueryFilterExt(Map<String, Object> paramMap, QFilter[] allDataFilter,
        QFilter[] globalDataFilter) {
        // A new extension proxy is created on every call. callReplaceIfPresent runs a registered
        // replacement, falling back to BomBatchSearchFilterExtPlugin.
        PluginProxy<IBomBatchSearchFilterExt> extPlugin = genExtPluginxy();
        List<Boolean> result = null;
        if (extPlugin != null) {
            result = extPlugin
                .callReplaceIfPresent(ext -> ext.setForwardQueryFilterExt(paramMap, allDataFilter, globalDataFilter));
        }
        // Returns the first extension result, or true when there is no proxy or an empty result
        // list. The arrays are changed in place, so the caller sees the extension's changes
        // through them.
        return result != null && !result.isEmpty() ? result.get(0).booleanValue() : true;
    }

    /**
     * 反查扩展点
     * @param paramMap 入参
     * @param allDataFilter filter1
     * @param matDataFilter filter2
     * @param featureDataFilter filter3
     * @return 扩展点返回值，无扩展结果时为true
     */
    public boolean setBackQueryFilterExt(Map<String, Object> paramMap, QFilter[] allDataFilter, QFilter[] matDataFilter,
        QFilter[] featureDataFilter) {
        // Same pattern as the forward hook, but with the three backward filter arrays before the
        // material and feature filters are appended.
        PluginProxy<IBomBatchSearchFilterExt> extPlugin = genExtPluginxy();
        List<Boolean> result = null;
        if (extPlugin != null) {
            result = extPlugin.callReplaceIfPresent(
                ext -> ext.setBackQueryFilterExt(paramMap, allDataFilter, matDataFilter, featureDataFilter));
        }
        return result != null && !result.isEmpty() ? result.get(0).booleanValue() : true;
    }

    /**
     * Wraps the default BomBatchSearchFilterExtPlugin in a PluginProxy for the
     * IBomBatchSearchFilterExt interface under EXT_PLGUIN_NUMBER.
     */
    private PluginProxy<IBomBatchSearchFilterExt> genExtPluginxy() {
        IBomBatchSearchFilterExt extPluginClass = new BomBatchSearchFilterExtPlugin();
        return PluginProxy.create(extPluginClass, IBomBatchSearchFilterExt.class, EXT_PLGUIN_NUMBER, null);
    }

}
