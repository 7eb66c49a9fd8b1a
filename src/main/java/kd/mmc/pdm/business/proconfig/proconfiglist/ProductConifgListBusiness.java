/*
 * Expands configuration BOMs for a list of product configuration codes and returns the result as
 * JSON. getProdConfigListByFeature parses the JSON parameter string and queries the
 * pdm_productconfigure rows. It gathers their ids and a material-to-organization map, then loads
 * and groups each row's feature and feature-value data. dealJsonData walks the configuration rows:
 * it resolves the configuration plan, the purpose and the super BOM, and runs
 * ParseFeatureListToMatListBusiness.parase for each one. It builds one result entry per master
 * configuration code, and the caller wraps these in a status/data/msg envelope, optionally
 * replaced by cache keys.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.sdk.annotation.SdkDeprecated;

public class ProductConifgListBusiness extends ProductConfigCommonBusiness{
	private static final Log logger = LogFactory.getLog( ProductConifgListBusiness.class );
	/**
	 * Shared instance returned by getInstance; it stays null until the first call creates it.
	 */
	private static ProductConifgListBusiness productConifgListBusiness = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    @SdkDeprecated
    /**
     * @Description 获取单例
     * @return ProductConifgListBusiness 配置BOM生成单例业务对象
     */
	public static ProductConifgListBusiness getInstance() {
		if (productConifgListBusiness == null) {
			productConifgListBusiness = new ProductConifgListBusiness();
		}
		return productConifgListBusiness;
	}
	
    public JSONObject getJsonProdConfigList(List<Long> configCodeList) {
    	JSONObject res = new JSONObject();
			return res;
    }
    
    /**
     * Delegates with a null BomForwardSearchBusinessParam.
     */
    @SdkDeprecated
    public JSONObject getProdConfigListByFeature(String params){
    	return getProdConfigListByFeature(params,null);
    }
    
    /**
     * 根据特征配置单展开配置BOM
     * @param params JSON参数，含"searchTime"查询时间、"model"、"matId"物料ID、"num"数量、
     * "configCodeList"配置单号集合等
     * @return 配置单结构化数据以及错误信息
     */
    @SdkDeprecated
    public JSONObject getProdConfigListByFeature(String params,BomForwardSearchBusinessParam paramClass){
    	
    	String logMsg=String.format(ResManager.loadKDString("调用接口开始，调用参数:%s。", "ProductConifgListBusiness_13", "mmc-pdm-business", new Object[0]),params);
 		logger.info(logMsg);

    	JSONObject res = new JSONObject();
        
        // Stored before any parsing; it is null when called through the one-argument overload, and
        // thisparamclass is later passed to parase.
        setBomForwardSearchBusinessParam(paramClass);

        // 解析输入参数
        try {
        	// A request without isNeedProRoute takes false.
        	JSONObject paramsJson = JSONObject.parseObject(params);
        	Date searchTime = paramsJson.getDate("searchTime");
			// 是否展开自制件工序
			boolean isNeedProRoute = paramsJson.getBooleanValue("isNeedProRoute");
			String model = paramsJson.getString("model");
			String matIdStr = paramsJson.getString("matId");
			String bomVer = paramsJson.getString("bomVer");
			BigDecimal num = paramsJson.getBigDecimal("num");
			// configCodeList is required: a missing key makes get(...).toString() throw, which
			// likewise ends in the outer catch.
			List<Long> configCodeList = JSONObject.parseArray(paramsJson.get("configCodeList").toString(), Long.class);
			String orgId = paramsJson.getString("org");
			String bomId = paramsJson.getString("bomId");
			// replaceNo and wbs default to 0 when absent; wbsId is passed on to both parase and
			// createEntryRetVal.
			long replaceNo = paramsJson.get("replaceNo") == null ? 0 : paramsJson.getLong("replaceNo");
			long wbsId = paramsJson.get("wbs") == null ? 0 : paramsJson.getLong("wbs");
			String workCenter = paramsJson.getString("workCenter");
			// The optional flags keep these defaults unless their key is present: purchaseExpand
			// true, isExpandByRouteBom false, jumplevelExpand false, levelCount 30, cacheRedis
			// false.
			boolean purchaseExpand = true;
			if (paramsJson.containsKey("purchaseExpand")) {
				purchaseExpand = paramsJson.getBoolean("purchaseExpand");
			}
			boolean isExpandByRouteBom = false;
			if (paramsJson.containsKey("isExpandByRouteBom")) {
				isExpandByRouteBom = paramsJson.getBoolean("isExpandByRouteBom");
			}
			String routeIds = paramsJson.getString("routeId");
			// An empty or missing routeId becomes 0; a non-numeric one throws
			// NumberFormatException.
			long routeId = StringUtils.isEmpty(routeIds) ? 0 : Long.parseLong(routeIds);
			//是否跳级展开
			boolean jumplevelExpand = false;
			if(paramsJson.containsKey("jumplevelExpand")){
				jumplevelExpand = paramsJson.getBoolean("jumplevelExpand");
			}
			int levelCount = 30;
			if(paramsJson.containsKey("levelCount")){
				levelCount = paramsJson.getIntValue("levelCount");
			}
			boolean isCacheRedis = false;
			if(paramsJson.containsKey("cacheRedis")){
				isCacheRedis = paramsJson.getBoolean("cacheRedis");
			}
			// 处理相应参数
			// Quantity is forced to 1 for model "model_pom", a missing num, or any zero value; for
			// example "0.00" compares equal to zero and becomes 1.
			if ("model_pom".equals(model) || num == null || BigDecimal.ZERO.compareTo(num) == 0) {
				num = BigDecimal.ONE;
			}

			// -1 marks "no material given"; dealJsonData then uses each row's own head material
			// for purpose and error messages.
			long matId = -1L;
			if (matIdStr != null && !"".equals(matIdStr)) {
				matId = Long.parseLong(matIdStr);
			}

			// 1、查询配置单数据
			QFilter configCode = new QFilter("masterconfigcode", "in", configCodeList);
			// Loads the configuration headers whose masterconfigcode is in the request list,
			// ordered by id.
			DataSet proConfigListDs = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_productconfigure",ParseFeatureListToMatListBusiness.getHeadFields(), new QFilter[] { configCode }, "id");
			// A copy is taken so one data set can be consumed by initProConfigData while the other
			// is iterated later by dealJsonData.
			DataSet proConfigListDataSet = proConfigListDs.copy();
			
			// 2、查询配置单数据id集合
			Set<Long> proConfigListIdSet = new HashSet<>(configCodeList.size());
			// 3、key：物料id,value：组织id
			Map<Long, Set<Long>> materialOrgMap = new HashMap<>(16);
			// 处理相应参数
			initProConfigData( proConfigListDs, proConfigListIdSet,materialOrgMap);

			// 配置单特征数据
			Map<Long, List<Map<String, Object>>> featureMap = new HashMap<>(16);
			// 配置单特征值数据
			Map<Long, List<Map<String, Object>>> featureValMap = new HashMap<>(16);
			
			// With no ids, both feature maps stay empty and no feature queries run.
			if(!proConfigListIdSet.isEmpty()){
				DataSet featureDataSet = getFeatureDataSet( proConfigListIdSet);	// 查特征
				DataSet featureValDataSet =  getFeatureValueDataSet( proConfigListIdSet);	// 查特征值

				// Features and feature values are grouped by the same method; dealJsonData looks
				// features up by the configuration row id.
				featureMap = getProComfigFeature( featureDataSet);	// 处理 特征
				featureValMap = getProComfigFeature( featureValDataSet);	// 处理 特征值

			}

			JSONObject resJson = null;
			// Errors are logged and rethrown to the outer catch, while finally always closes the
			// copied data set.
			try{
				// 依据配置单，生成结果
				resJson = dealJsonData(proConfigListDataSet, "featureCheck", searchTime,
						isNeedProRoute, matId, model, bomVer, num, workCenter, purchaseExpand,
						featureMap,featureValMap, materialOrgMap, bomId, orgId,replaceNo,levelCount,jumplevelExpand,wbsId,isExpandByRouteBom,routeId);
			}catch(Exception e){
				logger.error(e);
				throw e;
			}finally{
				proConfigListDataSet.close();
			}

			// An empty result, including the case where every row was skipped, is reported as
			// failed with empty data.
			if (resJson == null || resJson.isEmpty()) {
				res.put("status", "failed");
				res.put("data", new JSONObject());
				res.put("msg", ResManager.loadKDString("查询结果为空，请检查配置号或查询时间。",
						"ProductConifgListBusiness_1", "mmc-pdm-business", new Object[0]));
			} else {
				res.put("status", "success");
				res.put("data", resJson);
				res.put("msg", ResManager.loadKDString("查询成功",
						"ProductConifgListBusiness_2", "mmc-pdm-business", new Object[0]));
				// When caching is requested, the expanded tree is not returned; data holds only
				// the cache keys and the path from getRedisPath.
				if(isCacheRedis){
					List<String> configIdKeyList = cacheRedisValue(resJson,paramsJson);
					JSONObject ret = new JSONObject();
					ret.put("configIdKeyList", configIdKeyList );
					ret.put("redisCachePath",getRedisPath());
					res.put("data", ret );
				}
			}

        } catch (Exception e) {
			// res is filled here but the method then throws, so callers receive the KDBizException
			// wrapping the cause, not this object.
			res.put("status", "failed");
			res.put("msg", String.format(
					ResManager.loadKDString("接口执行错误：%s。",
					"ProductConifgListBusiness_3", "mmc-pdm-business", new Object[0]), e.toString()));
			res.put("data", new JSONObject());
			throw new KDBizException(e, new ErrorCode("parseException",
					ResManager.loadKDString("接口执行错误。",
					"ProductConifgListBusiness_10", "mmc-pdm-business", new Object[0])), new Object[] { "" });
		}
        
        // Only the status is logged, not the full payload.
        String msg=String.format(ResManager.loadKDString("调用接口结束，调用结果:%s。", "ProductConifgListBusiness_12", "mmc-pdm-business", new Object[0]),res.get("status"));
 		logger.info(msg);

        return res;
    }
    
    /**
     * Builds a JSON object keyed by master configuration code. Each entry carries status, errorMsg
     * and StackTrace, plus treeentryentity when the expansion is attempted.
     */
    private JSONObject dealJsonData(DataSet proConfigListDataSet, String type, Date dateTime,
			boolean isNeedProRoute, long matId, String model, String bomVer, BigDecimal num, String workCenter,
			boolean purchaseExpand, Map<Long, List<Map<String, Object>>> featureMap, Map<Long, List<Map<String, Object>>> featureValMap,
			Map<Long, Set<Long>> materialOrgMap, String bomId, String searchOrgId, long replaceNo,
			int levelCount, boolean jumpLevelExpand,Long wbsId,boolean isExpandByRouteBom,long routeId)
			throws Exception {
		JSONObject resutJson = new JSONObject();

		// A null or empty data set yields an empty object, which the caller turns into a failed
		// response.
		if (proConfigListDataSet == null || proConfigListDataSet.isEmpty()) {
			return resutJson;
		}

		// Configuration plans are fetched once for all rows and keyed by getKeyString(material,
		// creating org).
		Map<String, Map<String, Object>> cpMap = getCofigPlan(matId, materialOrgMap); // 配置方案

		while (proConfigListDataSet.hasNext()) {
			JSONObject configListObj = new JSONObject();

			Row row = proConfigListDataSet.next();
			String comfigCode = row.getString("masterconfigcode");

			long createOrgId = row.getLong("createorg");
			long headMaterialId = row.getLong("materielno");
			String cpKeyString = getKeyString(headMaterialId, createOrgId);

			Map<String, Object> cpDataMap = cpMap.get(cpKeyString); // 配置方案
			// A row without a plan gets a failed entry and processing moves on to the next row.
			if (cpDataMap == null || cpDataMap.isEmpty()) {
				configListObj.put("status", "failed");
				configListObj.put("errorMsg", ResManager.loadKDString("不存在审核且可用的产品配置方案。",
						"ProductConifgListBusiness_11", "mmc-pdm-business", new Object[0]));
				configListObj.put("StackTrace", new StackTraceElement[0]);
				resutJson.put(comfigCode, configListObj);
				continue;
			}
			long configPlanId = 0L;
			long bomExpandConfig = 0L;
			if (cpDataMap != null) {
				// The casts require the plan map to hold id and bomExpandConfig as Long values.
				configPlanId = (long) cpDataMap.get("id");
				bomExpandConfig = (long) cpDataMap.get("bomExpandConfig");
				String configtype = String.valueOf(cpDataMap.get("configtype"));
				// Rows whose plan configtype is not "2" are skipped and get no entry in the result
				// at all.
				if(!("2").equals(configtype)){
					continue;
				}
			}
			// Purpose stays "B" when no material was given or it equals the head material;
			// otherwise getPurposeByMaterial decides it.
			String purPose = "B";
			if(headMaterialId == matId || matId== -1){
				purPose = "B";
			}else{
				purPose = getPurposeByMaterial(matId);
			}
			Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig);// 取得配置资源中的对照关系
			// 4、获取超级bom，根据 searchOrgId、bomId
			Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purPose);
			DataSet supBomSet = getSuperBom(searchOrgId, bomId, matId, row,bomVer,bomTypeSet,num,replaceNo);
			
			// With no super BOM, the error names the material number (empty if the material is not
			// found), and the data set is closed before continuing.
			if (supBomSet.isEmpty()) {
				Long materialId = matId == -1 ? row.getLong("materielno") : matId;
				DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
				String materialNumber = material == null ? "" :  material.getString("number");
				configListObj.put("status", "failed");
				configListObj.put("errorMsg", String.format(ResManager.loadKDString("物料“%1$s”不存在审核且可用的BOM。",
						"ProductConifgListBusiness_9", "mmc-pdm-business", new Object[0]), materialNumber));
				configListObj.put("StackTrace", new StackTraceElement[0]);
				resutJson.put(comfigCode, configListObj);
				supBomSet.close();
				continue;
			}
			// When a bomId is supplied, replaceNo is replaced from the super BOM; since it is a
			// parameter, the new value also carries over to later rows.
			if (bomId != null && !"".equals(bomId)) {
				replaceNo = getReplaceNo(supBomSet);
			}
			// The only caller passes "featureCheck", so this branch always runs there.
			if ("featureCheck".equals(type)) {

				// An absent work center becomes -1; a non-numeric one throws and ends the whole
				// request.
				long workCenterId = -1;
				if (workCenter != null && !"".equals(workCenter)) {
					workCenterId = Long.parseLong(workCenter);
				}
				Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls = getSelectedFeatureVal(row, featureValMap);
				// May be null when no features were loaded for this row id.
				List<Map<String, Object>> newfeatureDefs = featureMap.get(row.getLong("id"));
				ParseFeatureListToMatListBusiness parseBusiness = new ParseFeatureListToMatListBusiness(model, dateTime,
						num, workCenterId, isNeedProRoute,jumpLevelExpand, levelCount,isExpandByRouteBom);
				try {
					// An empty bomVer gives version 0.
					Long versionId = (bomVer != null && !"".equals(bomVer)) ? Long.parseLong(bomVer) : 0L;
					
					DataSet treeEntryDataSet = parseBusiness.parase(row, supBomSet, newFeatureDefAndValueColls,
							newfeatureDefs, null, purchaseExpand, bomExpandMap, searchOrgId, replaceNo,wbsId,versionId,routeId,thisparamclass);

					// 构造返回值
					Map<String, String> featureMatAttrMap = parseBusiness.getMatAttrMap();
					Set<Long> matIdSet = parseBusiness.getFeatureTypeMaterial();
					Set<Long> unitSet = parseBusiness.getFeatureTypeUnit();
					JSONArray treeEntryArray = createEntryRetVal(treeEntryDataSet,row, featureMatAttrMap, purchaseExpand,
							matId, num, matIdSet,unitSet,wbsId);
					configListObj.put("treeentryentity", treeEntryArray);
					configListObj.put("status", "success");
					configListObj.put("errorMsg", "");
					configListObj.put("StackTrace", new StackTraceElement[0]);

				} catch (Exception e) {
					// A failed expansion is recorded only for this configuration code with its
					// message and stack trace; other rows are still processed.
					logger.error(e);
					logger.error("配置BOM展开失败：" + e.getCause());
					// 展开失败写入到返回值
					configListObj.put("treeentryentity", new JSONArray());
					configListObj.put("status", "failed");
					configListObj.put("errorMsg", e.getMessage());
					configListObj.put("StackTrace", e.getStackTrace());
				}
				resutJson.put(comfigCode, configListObj);
			}
		}
		return resutJson;
	}
    
    /**
     * Returns "A" when the material's configproperties is "1" or an empty string, and "B"
     * otherwise, including when no material row is found.
     */
    private String getPurposeByMaterial(Long childMaterialId){
		DynamicObject material = QueryServiceHelper.queryOne("bd_material","configproperties", new QFilter[]{
				new QFilter("id","=", childMaterialId)
		});
		if (material != null && (("1").equals(material.getString("configproperties")) || ("").equals(material.getString("configproperties")))) {
			return "A";
		}
		return "B";
	}
}
