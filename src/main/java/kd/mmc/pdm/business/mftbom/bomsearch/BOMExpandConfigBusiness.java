/*
 * Reads one BOM expansion configuration and flattens it into a map, then uses that map to decide
 * which BOM types, WBS values, replacement groups and versions survive when a BOM is expanded.
 * Purpose keys "A", "B" and "C" each map to a TreeMap from priority to BOM type id, so iterating
 * visits the lowest priority number first and the filters take the first configured type that the
 * data actually contains. Single settings such as "wbsrule", "replacenorule" and "verconfig" sit
 * under key 1 of their own one-entry TreeMap. Callers build the map with getBomExpandConfig,
 * getBomExpandConfigByNum or getBomExpandConfigByConfigPlan, choose a purpose with getPurPose, and
 * pass both to the filter methods or to backFilterByExpandConfig. A second group of methods finds
 * a material's process route, its first operation and the distribution material rows tied to that
 * route.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 获取BOM展开配置的BOM类型，没有配置就全部类型
 */
public class BOMExpandConfigBusiness {

	/**
	 * Used to log query failures in getBomExpandConfigMain and rows without a creating org in
	 * getOrgId.
	 */
	private static final Log logger = LogFactory.getLog(BOMExpandConfigBusiness.class);

	public static final Long DEF_EXPANDCONFIGID = 1637711947497568256L;
	/**
	 * Entity name read by queryRouteId, queryRouteFirstOp, queryRouteAllOpEntryId and
	 * queryRouteProcessType.
	 */
	public static final String ENTITY_ROUTE = "pdm_route";

	/**
	 * 根据展开配置ID获取所有BOM展开配置的BOM类型
	 *
	 * @param expandConfigId BOM展开方案配置Id，查询条件ID
	 * @return 返回一个HashMap，所有根据优先级A，B，C分组的配置，key是分类目的（A/B/C），value是TreeMap，里面是根据优先级排序的展开BOMType，
	 * TreeMap的key是优先级，value是BOMTypeId
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfig(long expandConfigId) {
		// Selects by primary key; the enable and status conditions are added in
		// getBomExpandConfigMain, so a disabled or unaudited config yields a map holding only the
		// setting keys with their defaults (0, false or empty text) and no purpose keys.
		QFilter filter = new QFilter("id", "=", expandConfigId);
		return getBomExpandConfigMain(filter);
	}

	/**
	 * 根据展开配置number获取所有BOM展开配置的BOM类型
	 *
	 * @param number BOM展开方案配置编码，查询条件number
	 * @return 返回一个HashMap，所有根据优先级A，B，C分组的配置，key是分类目的（A/B/C），value是TreeMap，里面是根据优先级排序的展开BOMType，
	 * TreeMap的key是优先级，value是BOMTypeId
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigByNum(String number) {
		// Same as getBomExpandConfig but selects the config by its number instead of its id.
		QFilter filter = new QFilter("number", "=", number);
		return getBomExpandConfigMain(filter);
	}

	/**
	 * 查询单据数据
	 *
	 * @param filter
	 * @return
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigMain(QFilter filter) {
		// Purpose keys come from the entry rows, while the seven setting keys are always added
		// after the loop, whatever the query returned.
		Map<String, TreeMap<Integer, Object>> retMap = new HashMap<>(64);
		// Only enabled configs ("1") with status "C" are read.
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter status = new QFilter("status", "=", "C");
		// Header fields repeat on every entry row, so the loop sees one row per entry of
		// entryentity, each carrying a purpose, a BOM type and a priority.
		String fields = "id,number,auxbomtype,verconfig,wbsrule,replacenorule,entryentity.purpose purpose,entryentity.bomtype bomtype,entryentity.priority priority,isallocatepercent";
		// try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMExpandConfigBusiness",
				"mpdm_bomexpandconfig", fields, new QFilter[]{filter, enable, status}, null);) {
			// These defaults reach the result unchanged when no row matches: 0 for the ids, false
			// for the percent flag and empty text for the rules and number.
			long auxBomType = 0;
			long bomExpandId = 0;
			boolean isallocatepercent = false;
			String verconfig = "";
			String wbsrule = "";
			String replacenorule = "";
			String thisno = "";
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String purpose = row.getString("purpose");
				// Header values are overwritten on each row, so after the loop they hold whatever
				// the last row carried.
				verconfig = row.getString("verconfig");
				wbsrule = row.getString("wbsrule");
				replacenorule = row.getString("replacenorule");
				//桥接分录bom类型
				long bomtype = row.getLong("bomtype");
				bomExpandId = row.getLong("id");
				auxBomType = row.getLong("auxbomtype");
				isallocatepercent = row.getBoolean("isallocatepercent");
				Integer priority = row.getInteger("priority");
				thisno = row.getString("number");
				// Reuses the TreeMap already built for this purpose, or starts one on the
				// purpose's first row.
				TreeMap<Integer, Object> treeMap = retMap.get(purpose);
				if (treeMap == null) {
					treeMap = new TreeMap<>();
				}
				// When two entries of one purpose share a priority, the first row read wins; rows
				// (A, 1, type 10) then (A, 1, type 20) leave A as {1: 10}.
				if (!treeMap.containsKey(priority)) {
					treeMap.put(priority, bomtype);
				}
				// Putting the same instance back is harmless and registers a TreeMap created on
				// this row.
				retMap.put(purpose, treeMap);
			}
			// Each scalar setting is wrapped in a one-entry TreeMap under key 1 so it fits the
			// map's value type; getExpandVerConfig, getExpandWbsRule and getExpandReplaceConfig
			// read key 1 back.
			TreeMap<Integer, Object> auxTreeMap = new TreeMap<>();
			auxTreeMap.put(1, auxBomType);

			retMap.put("auxbomtype", auxTreeMap);

			TreeMap<Integer, Object> idTreeMap = new TreeMap<>();
			idTreeMap.put(1, bomExpandId);
			retMap.put("id", idTreeMap);

			TreeMap<Integer, Object> verTreeMap = new TreeMap<>();
			verTreeMap.put(1, verconfig);
			retMap.put("verconfig", verTreeMap);

			TreeMap<Integer, Object> wbsTreeMap = new TreeMap<>();
			wbsTreeMap.put(1, wbsrule);
			retMap.put("wbsrule", wbsTreeMap);

			TreeMap<Integer, Object> repTreeMap = new TreeMap<>();
			repTreeMap.put(1, replacenorule);
			retMap.put("replacenorule", repTreeMap);
			
			TreeMap<Integer, Object> percentTreeMap = new TreeMap<>();
			percentTreeMap.put(1, isallocatepercent);
			retMap.put("isallocatepercent", percentTreeMap);
			
			// "thisno" carries the config's number.
			TreeMap<Integer, Object> thisnoTreeMap = new TreeMap<>();
			thisnoTreeMap.put(1, thisno);
			retMap.put("thisno", thisnoTreeMap);
		} catch (Exception e) {
			// The exception is logged and rethrown, so callers still see the failure.
			logger.info(e.toString());
			throw e;
		}
		return retMap;
	}

	/**
	 * 根据配置方案获取BOM展开配置方案
	 *
	 * @param configPlanId 配置方案id
	 * @return
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigByConfigPlan(long configPlanId) {
		// Reads the configuration scheme (pdm_proconfigscheme) by id, enabled and with status "C",
		// only to get the expand config it links to.
		QFilter filter = new QFilter("id", "=", configPlanId);
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter status = new QFilter("status", "=", "C");
		String fields = "id,bomexpandconfig";
		// 0 means no linked expand config has been found yet.
		long expandConfigId = 0;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getBomExpandConfigByConfigPlan",
				"pdm_proconfigscheme", fields, new QFilter[]{filter, enable, status}, null);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long bomExpandIdTmp = row.getLong("bomexpandconfig");
				// A row whose link is 0 is skipped so a later row with a real link can still be
				// used.
				if (bomExpandIdTmp != 0) {
					expandConfigId = bomExpandIdTmp;
				}
				//取到一条即可
				if (expandConfigId != 0) {
					break;
				}
			}
		}
		//如果没有查询到配置，返回空
		if (expandConfigId == 0) {
			// Unlike getBomExpandConfig, this empty map has no setting keys at all; the filter
			// methods treat an empty map as no config and return empty results.
			return new HashMap<>(1);
		}
		return getBomExpandConfig(expandConfigId);
	}

	/**
	 * 从已经查询到的配置中获取指定目的的配置
	 *
	 * @param map     getBomExpandConfig或者getBomExpandConfigByConfigPlan获取的展开配置
	 * @param purpose 目的，取值：A\B\C
	 * @return 优先级分类的bomtype
	 */
	public static Set<Long> getBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> map, String purpose) {
		//如果一个展开配置都没有，返回空
		if (map == null) {
			// A null map gives an empty set, whereas a present but empty purpose map gives {-1}.
			return new HashSet<>(1);
		}
		Set<Long> retSet = new HashSet<>(map.size());
		TreeMap<Integer, Object> treeMap = map.get(purpose);
		//如果这个目的的展开配置都没有，返回空
		if (treeMap == null) {
			// A purpose missing from the map also gives an empty set, not {-1}.
			return retSet;
		}
		Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
		for (Entry<Integer, Object> entry : entrySet) {
			// getLongValue accepts the Long ids written by getBomExpandConfigMain as well as
			// Integer values.
			long bomtypeId = getLongValue(entry.getValue());
			retSet.add(bomtypeId);
		}
		if (retSet.isEmpty()) {
			// Once the purpose exists, the set is never returned empty; -1 marks that no type was
			// configured.
			retSet.add(-1L);
		}
		return retSet;
	}

	/**
	 * 获取粗细粒度优先级第一的bomtype
	 */
	public static Set<Long> getFirstBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> map, String materialKeys, Set<Long> queryBomIdSet, Map<String, Set<Long>> cacheBomTypeMap) {
		// For one material key, takes from each of purposes A, B and C the highest-priority
		// configured type that appears in queryBomIdSet, so the result holds at most three ids.
		// Example: A = {1: 10, 2: 20}, B absent, C = {1: 30} and queryBomIdSet {20, 30} give {20,
		// 30}. Results are cached in cacheBomTypeMap under materialKeys, so the caller must pass
		// the same cache across calls; a later call with the same key returns the stored set even
		// if queryBomIdSet differs.
		Set<Long> typeSet = new HashSet<>(16);
		//如果一个展开配置都没有，返回空
		if (map == null) {
			return typeSet;
		}
		// A cache hit returns the very set stored earlier, not a copy.
		if (cacheBomTypeMap.containsKey(materialKeys)) {
			return cacheBomTypeMap.get(materialKeys);
		}
		for (int i = 0; i < 3; i++) {
			// i = 0, 1, 2 selects purposes A, B, C in that order.
			String purpose = i == 0 ? "A" : (i == 1 ? "B" : "C");
			TreeMap<Integer, Object> treeMap = map.get(purpose);
			//如果这个目的的展开配置都没有
			if (treeMap == null) {
				continue;
			}
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			// Entries come in ascending priority, so the first one found in queryBomIdSet is the
			// preferred type; the break keeps one type per purpose.
			for (Entry<Integer, Object> entry : entrySet) {
				//直找第一个有的
				if (queryBomIdSet.contains(getLongValue(entry.getValue()))) {
					typeSet.add(getLongValue(entry.getValue()));
					break;
				}
			}
		}
		// Empty results are cached too, so a material with no matching type is not scanned again.
		cacheBomTypeMap.put(materialKeys, typeSet);
		return typeSet;
	}

	/**
	 * 按照应该选择展开BOM的BOM类型过滤数据
	 *
	 * @param dataList       从数据库查询到的所有bom数据
	 * @param matId          当前bom的物料Id
	 * @param auxp           物料的辅助属性
	 * @param configCode     物料的配置
	 * @param expandConfigMap 展开配置方案
	 * @param purpose        目的，取值：A\B\C
	 * @return 符合优先级最高的bomtype的数据，没有选中展开的bom类型时返回空集合
	 */
	public static List<Map<String, Object>> priorityFilter(List<Map<String, Object>> dataList, long matId, long auxp,
														   long wbs, long configCode,
														   Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose, String no) {
		// Chooses one BOM type with getPriorityBomType, which requires a row matching the given
		// material, auxiliary property and config code, then keeps every row of that type whatever
		// its material.
		if (dataList == null || dataList.isEmpty()) {
			return new ArrayList<>(1);
		}
		if (expandConfigMap == null || expandConfigMap.isEmpty()) {
			return new ArrayList<>(1);
		}
		// -1 means no configured type of this purpose matched a row of this material.
		long expandBomType = getPriorityBomType(dataList, matId, auxp, configCode, expandConfigMap, purpose, no);
		List<Map<String, Object>> retList = new ArrayList<>(128);
		if (expandBomType == -1) {
			return retList;
		}
		// The suffix no is appended to every column name, so the same rows can be read through
		// differently suffixed columns.
		String childType = "type" + no;
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long bomType = getLongValue(dataMap.get(childType));
			// Example: chosen type 10 and rows of types [10, 20, 10] keep the first and third
			// rows, in their original order.
			if (expandBomType == bomType) {
				retList.add(dataMap);
			}
		}
		return retList;
	}

	/**
	 * 一级展开时按照最优类型过滤
	 * 获取查询到的第一个，
	 *
	 * @param dataList       从数据库查询到的所有bom数据
	 * @param expandConfigMap 展开配置方案
	 * @param purpose        目的，取值：A\B\C
	 * @return
	 */
	public static List<Map<String, Object>> firstLevelPriorityFilterByType(List<Map<String, Object>> dataList,
																		   Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose, String no) {
		// Like priorityFilter, but the type is picked by getFirstLeavePriorityBomType, which only
		// needs some row of that type and ignores material, auxiliary property and config code.
		if (dataList == null || dataList.isEmpty()) {
			return new ArrayList<>(1);
		}
		if (expandConfigMap == null || expandConfigMap.isEmpty()) {
			return new ArrayList<>(1);
		}
		// Example: A = {1: 30, 2: 10} and row types [10, 30] choose 30, because priority outranks
		// row order.
		long expandBomType = getFirstLeavePriorityBomType(dataList, expandConfigMap, purpose, no);
		List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
		if (expandBomType == -1) {
			return retList;
		}
		String type = "type" + no;
		for (int i = 0, size = dataList.size(); i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long bomType = getLongValue(dataMap.get(type));
			if (expandBomType == bomType) {
				retList.add(dataMap);
			}
		}
		return retList;
	}

	/**
	 * 一级展开时按照替代组过滤
	 *
	 * @param dataList        从数据库查询到的所有bom数据
	 * @param expandConfigMap 展开配置方案
	 * @param filterReplaceNo 指定替代组
	 * @return
	 */
	public static List<Map<String, Object>> firstLevelPriorityFilterByReplaceNo(List<Map<String, Object>> dataList,
																				Map<String, TreeMap<Integer, Object>> expandConfigMap, long filterReplaceNo, String no) {
		// expandConfigMap may be null or empty here; getExpandReplaceConfig then returns null,
		// which behaves like the non-full rule.
		if (dataList == null || dataList.isEmpty()) {
			return new ArrayList<>(1);
		}
		String repNp = "newreplaceno" + no;
		int size = dataList.size();
		List<Map<String, Object>> retListA = new ArrayList<>(size);
		List<Map<String, Object>> retListB = new ArrayList<>(size);
		// Only the exact text "A" gives full matching; "B", "", "null" or null all take the
		// fallback branch.
		String replaceConfig = getExpandReplaceConfig(expandConfigMap);
		//替代配置，全等于A,按照条件过滤，非全等于B，返回符合条件，没有符合的返回无替代组的物料
		boolean isFullMatch = "A".equals(replaceConfig);

		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long replaceno = getLongValue(dataMap.get(repNp));
			// retListA holds rows with exactly the requested group, which includes rows without a
			// group when the requested group is 0.
			if (replaceno == filterReplaceNo) {
				retListA.add(dataMap);
			}
			// retListB holds rows without a group, and only when a group was actually requested.
			if (replaceno == 0 && filterReplaceNo != 0) {
				retListB.add(dataMap);
			}
		}
		// Example: rule B, requested group 5, row groups [0, 7, 0] leave retListA empty and return
		// the two rows with group 0; rule A returns an empty list. With requested group 0 both
		// rules return the rows with group 0.
		return isFullMatch ? retListA : (retListA.isEmpty() ? retListB : retListA);
	}

	/**
	 * 一级展开时按照WBS过滤
	 *
	 * @param dataList        从数据库查询到的所有bom数据
	 * @param expandConfigMap 展开配置方案
	 * @param filterWbsId     指定wbsId
	 * @param no              子物料标记
	 * @return
	 */
	public static List<Map<String, Object>> firstLevelPriorityFilterByWBS(List<Map<String, Object>> dataList,
																		  Map<String, TreeMap<Integer, Object>> expandConfigMap, long filterWbsId, String no) {
		// Same selection as firstLevelPriorityFilterByReplaceNo, applied to the suffixed "wbs"
		// column and the config's WBS rule.
		if (dataList == null || dataList.isEmpty()) {
			return new ArrayList<>(1);
		}
		String wbsNo = "wbs" + no;
		int size = dataList.size();
		List<Map<String, Object>> retListA = new ArrayList<>(size);
		List<Map<String, Object>> retListB = new ArrayList<>(size);
		String wbsRule = getExpandWbsRule(expandConfigMap);
		//WBS配置，全等于A,按照条件过滤，非全等于B，返回符合条件，没有符合的返回无WBS的物料
		boolean isFullMatch = "A".equals(wbsRule);

		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long wbs = getLongValue(dataMap.get(wbsNo));
			if (wbs == filterWbsId) {
				retListA.add(dataMap);
			}
			if (wbs == 0 && filterWbsId != 0) {
				retListB.add(dataMap);
			}
		}
		// Example: rule B, requested WBS 7, row WBS values [0, 5] return the row with 0; a row
		// with 7 would be returned alone.
		return isFullMatch ? retListA : (retListA.isEmpty() ? retListB : retListA);
	}

	/**
	 * 按照应该选择展开BOM的BOM类型，选择展开的BOM
	 *
	 * @param dataArray       从数据库查询到的所有bom数据
	 * @param expandConfigMap 展开配置方案
	 * @param purpose         目的，取值：A\B\C
	 * @return 符合优先级最高的bomtype的第一条bom，没有时返回null
	 */
	public static DynamicObject firstLevelPriorityFilter(DynamicObject[] dataArray,
														 Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose) {
		// Returns a single BOM: the first one, in array order, whose type is the highest-priority
		// configured type present in the array.
		if (dataArray == null || dataArray.length <= 0) {
			return null;
		}
		if (expandConfigMap == null || expandConfigMap.isEmpty()) {
			return null;
		}
		// -1 means none of the array's BOM types appears in this purpose's configuration.
		long expandBomType = getFirstLeavePriorityBomType(dataArray, expandConfigMap, purpose);
		List<DynamicObject> retList = new ArrayList<>(128);
		if (expandBomType == -1) {
			return null;
		}
		for (int i = 0; i < dataArray.length; i++) {
			DynamicObject dataObj = dataArray[i];
			// A BOM without a type reference counts as type 0.
			DynamicObject typeObj = dataObj.getDynamicObject("type");
			long bomType = typeObj == null ? 0L : typeObj.getLong("id");
			if (expandBomType == bomType) {
				retList.add(dataObj);
			}
		}
		if (retList.isEmpty()) {
			return null;
		}
		//只取第一条
		return retList.get(0);
	}

	/**
	 * 选择展开BOM
	 *
	 * @param bomArray
	 * @param expandConfigMap 展开配置方案
	 * @param purpose         目的，取值：A\B\C
	 * @return
	 */
	public static DynamicObject bomTypePriorityFilter(DynamicObject[] bomArray,
													  Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose) {
		// Expects the purpose to be present in expandConfigMap and every BOM to carry a type
		// reference, since neither is checked before use. The outer loop runs in priority order,
		// so for A = {1: 10, 2: 20} a BOM of type 10 is returned even if a type-20 BOM comes
		// earlier in the array.
		if (bomArray == null || bomArray.length <= 0) {
			return null;
		}
		if (expandConfigMap == null || expandConfigMap.isEmpty()) {
			return null;
		}

		DynamicObject retObj = null;

		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		// flag ends the priority loop as soon as one BOM matched.
		boolean flag = false;

		for (Entry<Integer, Object> entry : entrySet) {

			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (DynamicObject bomObj : bomArray) {

				DynamicObject typeObj = bomObj.getDynamicObject("type");
				long typeId = typeObj.getLong("id");

				if (expandBomTypeTmp == typeId) {
					retObj = bomObj;
					flag = true;
					break;
				}
			}
			if (flag) {
				return retObj;
			}
		}

		// null when no BOM has any configured type of this purpose.
		return retObj;
	}

	/**
	 * bomType过滤bom
	 *
	 * @param dataList
	 * @param bomType
	 * @return
	 */
	public static List<Map<String, Object>> bomTypeFilter(List<Map<String, Object>> dataList, long bomType, String no) {
		// Keeps the rows whose suffixed type column equals bomType exactly, preserving their
		// order.
		if (dataList == null || dataList.isEmpty()) {
			return new ArrayList<>(1);
		}
		List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
		String childType = "type" + no;
		for (int i = 0, size = dataList.size(); i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			// The direct cast needs the stored value to be a non-null Long; unlike getLongValue it
			// does not accept an Integer.
			long childBomType = (long) dataMap.get(childType);
			if (bomType == childBomType) {
				retList.add(dataMap);
			}
		}
		return retList;
	}

	/**
	 * 根据所有从数据库查询到的所有数据，获取应该选择展开的bomtype
	 *
	 * @param dataList
	 * @param auxp
	 * @param configCode
	 * @param expandConfigMap
	 * @param purpose
	 * @return
	 */
	public static long getVersionBomType(List<Map<String, Object>> dataList, long matId, long auxp, long configCode,
										 Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose, Long versionId) {
		String no = "";
		// no is fixed to empty text here, so only unsuffixed columns are read. A row counts only
		// when material, auxiliary property, config code, BOM type and BOM version all equal the
		// arguments; versionId must not be null because it is compared with a primitive.
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		//判空
		if (bomtypeMap == null || bomtypeMap.isEmpty() || dataList.isEmpty()) {
			// Empty inputs give -1; dataList itself must be non-null.
			return -1;
		}
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		long expandBomType = -1;
		String type = "type" + no;
		int size = dataList.size();
		// Priority is the outer loop and rows the inner one, so a priority-1 type matched by the
		// last row beats a priority-2 type matched by the first row.
		for (Entry<Integer, Object> entry : entrySet) {

			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < size; i++) {
				Map<String, Object> dataMap = dataList.get(i);
				//bomtype、bom物料、bom辅助属性、bom配置代码、bom版本
				long bomType = getLongValue(dataMap.get(type));
				long childMaterialId = 0l;
				// The "materialId" column is preferred, with "pmaterial" as the fallback; the
				// auxiliary property and version columns fall back to their "p" forms the same
				// way.
				if (dataMap.containsKey("materialId" + no)) {
					childMaterialId = (long) dataMap.get("materialId" + no);
				} else {
					childMaterialId = (long) dataMap.get("pmaterial" + no);
				}
				long childAuxp = 0l;
				if (dataMap.containsKey("auxproperty" + no)) {
					childAuxp = (long) dataMap.get("auxproperty" + no);
				} else {
					childAuxp = (long) dataMap.get("pauxproperty" + no);
				}
				long childConfigCode = 0l;
				// Config code has no fallback column, so a row without "configCode" counts as 0
				// and matches only a configCode argument of 0.
				if (dataMap.containsKey("configCode" + no)) {
					childConfigCode = (long) dataMap.get("configCode" + no);
				}
				long childVersion = 0l;
				if (dataMap.containsKey("bomVer" + no)) {
					childVersion = (long) dataMap.get("bomVer" + no);
				} else {
					childVersion = (long) dataMap.get("pbomVer" + no);
				}
				//获取到的bomtype等于,展开bomtype&&父物料，父配置(简略)
				if (matId == childMaterialId && auxp == childAuxp && configCode == childConfigCode && bomType == expandBomTypeTmp && childVersion == versionId) {
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			//找到了最优的 类型，直接结束
			if (expandBomType != -1) {
				// The first priority with any matching row ends the search; lower priorities are
				// not checked.
				return expandBomType;
			}
		}
		return expandBomType;
	}

	/**
	 * 根据所有从数据库查询到的所有数据，获取应该选择展开的bomtype,在从数据库筛选出来后的数据中筛选，所以此处可以
	 * 根据优先级，直接获取第一个符合bomtype
	 *
	 * @param dataList
	 * @param auxp
	 * @param expandConfigMap
	 * @param purpose
	 * @return
	 */
	public static long getPriorityBomType(List<Map<String, Object>> dataList, long matId, long auxp, long configCode,
										  Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose, String no) {
		// Same search as getVersionBomType without the version condition, and with column names
		// suffixed by no. Example: matId 100, auxp 0, configCode 0, A = {1: 10, 2: 20}; rows (type
		// 20, material 100) and (type 10, material 200) give 20, because the type-10 row belongs
		// to another material.
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		//判空
		if (bomtypeMap == null || bomtypeMap.isEmpty() || dataList.isEmpty()) {
			return -1;
		}
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		long expandBomType = -1;
		String type = "type" + no;
		int size = dataList.size();
		for (Entry<Integer, Object> entry : entrySet) {

			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < size; i++) {
				Map<String, Object> dataMap = dataList.get(i);
				//bomtype、bom物料、bom辅助属性、bom配置代码
				long bomType = getLongValue(dataMap.get(type));
				long childMaterialId = 0l;
				if (dataMap.containsKey("materialId" + no)) {
					childMaterialId = (long) dataMap.get("materialId" + no);
				} else {
					childMaterialId = (long) dataMap.get("pmaterial" + no);
				}
				long childAuxp = 0l;
				if (dataMap.containsKey("auxproperty" + no)) {
					childAuxp = (long) dataMap.get("auxproperty" + no);
				} else {
					childAuxp = (long) dataMap.get("pauxproperty" + no);
				}
				long childConfigCode = 0l;
				if (dataMap.containsKey("configCode" + no)) {
					childConfigCode = (long) dataMap.get("configCode" + no);
				}
				//获取到的bomtype等于,展开bomtype&&父物料，父配置(简略)
				if (matId == childMaterialId && auxp == childAuxp && configCode == childConfigCode && bomType == expandBomTypeTmp) {
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			//找到了最优的 类型，直接结束
			if (expandBomType != -1) {
				return expandBomType;
			}
		}
		return expandBomType;
	}

	/**
	 * 获取应该选择展开的bomtype
	 *
	 * @param dataList        所有从数据库查询到的所有数据
	 * @param expandConfigMap
	 * @param purpose         目的，取值：A\B\C
	 * @return 已经根据类型的优先级排好序
	 */
	public static long getFirstLeavePriorityBomType(List<Map<String, Object>> dataList,
													Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose, String no) {
		// Picks the highest-priority configured type that appears on any row, ignoring material
		// and other columns; dataList must be non-null, and an empty list gives -1.
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		//判空
		if (bomtypeMap == null || bomtypeMap.isEmpty()) {
			return -1;
		}
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		long expandBomType = -1;
		String field = "type" + no;
		int size = dataList.size();
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < size; i++) {
				Map<String, Object> dataMap = dataList.get(i);
				long bomType = getLongValue(dataMap.get(field));
				// Rows without a type read as 0 through getLongValue and so only match a
				// configured type 0.
				if (bomType == expandBomTypeTmp) {
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			//找到了最优的 类型，直接结束
			if (expandBomType != -1) {
				return expandBomType;
			}
		}
		return expandBomType;
	}

	/**
	 * 获取应该选择展开的bomtype
	 *
	 * @param dataArray
	 * @param expandConfigMap
	 * @param purpose         目的，取值：A\B\C
	 * @return 已经根据类型的优先级排好序
	 */
	public static long getFirstLeavePriorityBomType(DynamicObject[] dataArray,
													Map<String, TreeMap<Integer, Object>> expandConfigMap, String purpose) {
		// Array form of the same search, reading the type from each BOM's "type" reference.
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		//判空
		if (bomtypeMap == null || bomtypeMap.isEmpty()) {
			return -1;
		}
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		long expandBomType = -1;
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < dataArray.length; i++) {
				DynamicObject dataObj = dataArray[i];
				DynamicObject typeObj = dataObj.getDynamicObject("type");
				// A BOM without a type reference counts as type 0.
				long bomType = typeObj == null ? 0L : typeObj.getLong("id");
				if (bomType == expandBomTypeTmp) {
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			//找到了最优的 类型，直接结束
			if (expandBomType != -1) {
				return expandBomType;
			}
		}
		return expandBomType;
	}

	/**
	 * 获取展开配置的版本规则
	 *
	 * @param expandConfigMap
	 * @return
	 */
	public static String getExpandVerConfig(Map<String, TreeMap<Integer, Object>> expandConfigMap) {
		//判空
		if (expandConfigMap == null || expandConfigMap.isEmpty()) {
			// null for a missing or empty config map, or a map without a "verconfig" entry.
			return null;
		}
		TreeMap<Integer, Object> verMap = expandConfigMap.get("verconfig");

		if (verMap == null || verMap.isEmpty()) {
			return null;
		}
		// String.valueOf on an Object turns a null stored value into the text "null"; a config
		// read with no matching rows gives "".
		return String.valueOf(verMap.get(Integer.valueOf(1)));
	}

	/**
	 * 获取展开配置的WBS规则
	 *
	 * @param expandConfigMap
	 * @return
	 */
	public static String getExpandWbsRule(Map<String, TreeMap<Integer, Object>> expandConfigMap) {
		//判空
		if (expandConfigMap == null || expandConfigMap.isEmpty()) {
			// Same lookup as getExpandVerConfig for the "wbsrule" setting.
			return null;
		}
		TreeMap<Integer, Object> wbsMap = expandConfigMap.get("wbsrule");

		if (wbsMap == null || wbsMap.isEmpty()) {
			return null;
		}
		return String.valueOf(wbsMap.get(Integer.valueOf(1)));
	}

	/**
	 * 获取展开配置的替代组规则
	 *
	 * @param expandConfigMap
	 * @return
	 */
	public static String getExpandReplaceConfig(Map<String, TreeMap<Integer, Object>> expandConfigMap) {
		//判空
		if (expandConfigMap == null || expandConfigMap.isEmpty()) {
			// Same lookup as getExpandVerConfig for the "replacenorule" setting.
			return null;
		}
		TreeMap<Integer, Object> replaceRuleMap = expandConfigMap.get("replacenorule");

		if (replaceRuleMap == null || replaceRuleMap.isEmpty()) {
			return null;
		}
		return String.valueOf(replaceRuleMap.get(Integer.valueOf(1)));
	}

	/**
	 * 根据展开配置,替换组过滤
	 *
	 * @param dataList
	 * @return
	 */
	public static List<Map<String, Object>> replaceNoFilter(List<Map<String, Object>> dataList,
															Map<String, TreeMap<Integer, Object>> bomExpandMap, long replaceNo) {
		//判空
		if (dataList == null || dataList.isEmpty()) {
			// Rule "A" keeps only rows whose group equals replaceNo. Rule "B" does the same, but
			// when a group was requested and no row has it, returns the rows without a group
			// instead. Example: rule B, replaceNo 4, row groups [0, 3] return the row with 0; with
			// replaceNo 0 the same rows return the row with 0 through the exact-match list.
			return new ArrayList<>(1);
		}
		int size = dataList.size();
		List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
		String repConfig = getExpandReplaceConfig(bomExpandMap);
		List<Map<String, Object>> tmpChildList1 = new ArrayList<>(size);
		List<Map<String, Object>> tmpChildList2 = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			Map<String, Object> childMap = dataList.get(i);
			// The unsuffixed "newreplaceno" value must be a non-null Long for this cast.
			long childReplaceNo = (long) childMap.get("newreplaceno");
			if (replaceNo == childReplaceNo) {
				tmpChildList1.add(childMap);
			}
			if (childReplaceNo == 0) {
				tmpChildList2.add(childMap);
			}
		}
		// tmpChildList1 holds exact matches and tmpChildList2 the rows without a group; each rule
		// picks one of them.
		if ("A".equals(repConfig)) {
			retList = tmpChildList1;
		} else if ("B".equals(repConfig)) {
			if (replaceNo != 0L && tmpChildList1.isEmpty()) {
				retList = tmpChildList2;
			} else {
				retList = tmpChildList1;
			}
		}
		// Any rule other than "A" or "B", including null, leaves retList as the empty list created
		// above.
		return retList;
	}

	/**
	 * 根据展开配置,WBS过滤
	 *
	 * @param dataList
	 * @return
	 */
	public static List<Map<String, Object>> wbsFilter(List<Map<String, Object>> dataList,
													  Map<String, TreeMap<Integer, Object>> bomExpandMap, long wbs) {
		//判空
		if (dataList == null || dataList.isEmpty()) {
			// Same rules as replaceNoFilter applied to the unsuffixed "wbs" column: rule "A" keeps
			// exact matches, rule "B" falls back to rows without a WBS when a requested WBS is
			// absent, and any other rule returns an empty list.
			return new ArrayList<>(1);
		}
		int size = dataList.size();
		List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
		String wbsRule = getExpandWbsRule(bomExpandMap);
		List<Map<String, Object>> tmpChildList1 = new ArrayList<>(size);
		List<Map<String, Object>> tmpChildList2 = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			Map<String, Object> childMap = dataList.get(i);
			long childWbs = (long) childMap.get("wbs");
			if (wbs == childWbs) {
				tmpChildList1.add(childMap);
			}
			if (childWbs == 0) {
				tmpChildList2.add(childMap);
			}
		}
		// Example: rule B, wbs 9, row WBS values [0, 0, 2] return both rows with 0.
		if ("A".equals(wbsRule)) {
			retList = tmpChildList1;
		} else if ("B".equals(wbsRule)) {
			if (wbs != 0L && tmpChildList1.isEmpty()) {
				retList = tmpChildList2;
			} else {
				retList = tmpChildList1;
			}
		}

		return retList;
	}

	/**
	 * 获取组织
	 *
	 * @param dataList
	 * @return
	 */
	private static Long getOrgId(List<Map<String, Object>> dataList, String no) {

		// Reads the creating org from the first row only, so dataList must be non-empty.
		Map<String, Object> dataMap = dataList.get(0);
		Object objId = dataMap.get("createorg" + no);
		if (objId == null) {
			// A missing org is logged with the whole row, then read as 0 by getLongValue.
			logger.info("----BOMExpandConfigBusiness.getOrgId--objId is null,dataMap = " + dataMap.toString());
		}
		return getLongValue(objId);
	}

	/**
	 * 根据展开配置,替代组过滤
	 * 一个主物料过滤前是替代1，经过过滤后只剩下替代组2，但是用2替代的物料的有效期不是现在的时间，所以查询不到，此时需要把替代组2也剔除掉
	 *
	 * @param dataList
	 * @return
	 */
	public static List<Map<String, Object>> replaceGroupFilter(List<Map<String, Object>> dataList, Date searchTime,
															   String no) {
		//判空
		if (dataList == null || dataList.isEmpty()) {
			// Drops rows of replacement groups whose main (non-replace) entries are not in force
			// at searchTime: within such a group, replace rows are dropped, and main rows are
			// dropped when their entry id was found out of date. Main rows in the same group that
			// are in force stay. Example: group G holds main entry e1 (out of date), main entry e2
			// and replace row r1, so only e2 is kept.
			return new ArrayList<>(1);
		}

		int size = dataList.size();
		// When BOMUniqueUtil.getRepValideMode returns false for the first row's org, the same list
		// instance is returned unfiltered.
		if (!BOMUniqueUtil.getRepValideMode(getOrgId(dataList, no))) {
			return dataList;
		}
		List<Map<String, Object>> retList = new ArrayList<>(size);

		Set<Long> removeEntryIdSet = new HashSet<>(16);
		// getRemoveRepGroup also fills removeEntryIdSet with the out-of-date main entry ids.
		Set<String> groupSet = getRemoveRepGroup(dataList, removeEntryIdSet, searchTime, no);
		// No out-of-date group means the input list is returned as is.
		if (groupSet.isEmpty()) {
			return dataList;
		}
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			Object replaceGroupObj = dataMap.get("entryreplacegroup" + no);
			// Groups are compared as text because getRemoveRepGroup returns them as strings.
			String replaceGroup = String.valueOf(replaceGroupObj);
			//获取集合中的子物料，如果子物料的组等于要删除的替代组，而且这个物料不等于取反后的替代组，需要删除
			if (groupSet.contains(replaceGroup)) {
				// Rows of an affected group are kept only if they are main entries whose id was
				// not found out of date.
				Object entryisreplaceObj = dataMap.get("entryisreplace" + no);
				boolean entryisreplace = false;
				if (entryisreplaceObj != null) {
					// A Boolean true or the text "true" in any case gives true; any other value,
					// or a missing one, counts as a main entry.
					entryisreplace = Boolean.parseBoolean(entryisreplaceObj.toString());
				}

				if (!entryisreplace) {
					Long entryid = getEntryId(dataMap, no);
					if (!removeEntryIdSet.contains(entryid)) {
						retList.add(dataMap);
					}
				}
			} else {
				retList.add(dataMap);
			}
		}
		return retList;
	}

	//获取主物料分录Id
	public static Long getEntryId(Map<String, Object> dataMap, String no) {
		// Tries the "entry_Id" column first, then "entryid", each with the suffix; 0 when neither
		// key exists.
		if (dataMap.containsKey("entry_Id" + no)) {
			return getLongValue(dataMap.get("entry_Id" + no));
		}
		if (dataMap.containsKey("entryid" + no)) {
			return getLongValue(dataMap.get("entryid" + no));
		}
		return 0l;
	}

	//获取主物料上不对的有效期的替代组集合
	public static Set<String> getRemoveRepGroup(List<Map<String, Object>> dataList, Set<Long> entryIdSet,
												Date searchTime, String no) {

		// Collects the replacement groups and BOM ids of the given rows, then queries pdm_mftbom
		// for main entries of those BOMs and groups that are not in force at searchTime. It
		// returns those entries' groups and adds their entry ids to entryIdSet, a set owned and
		// passed in by the caller.
		int size = dataList.size();
		Set<Long> bomIdSet = new HashSet<>(16);
		//查询是否有替代组
		Set<String> replaceGroupSet = new HashSet<>(size);
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			Object replaceGroupObj = dataMap.get("entryreplacegroup" + no);
			// Both null and empty-text groups are skipped, so rows without a group never trigger a
			// query.
			if (replaceGroupObj != null && !"".equals(replaceGroupObj)) {
				String replaceGroup = String.valueOf(replaceGroupObj);
				replaceGroupSet.add(replaceGroup);
				bomIdSet.add(getLongValue(dataMap.get("id")));
			}
		}
		//子物料上的替代组为空，则不需要处理
		if (replaceGroupSet.isEmpty()) {
			// Without any group no query runs and entryIdSet is left untouched.
			return new HashSet<>(1);
		}
		Set<String> retSet = new HashSet<>(size);
		// BOM ids come from the unsuffixed "id" column, while groups come from the suffixed group
		// column.
		QFilter filter = new QFilter("id", "in", bomIdSet);
		filter.and(new QFilter("entry.entryreplacegroup", "in", replaceGroupSet));
		QFilter replaceQfilter = new QFilter("entry.entryisreplace", "=", false);
		// An entry whose valid date is after searchTime or whose invalid date is before it is not
		// in force; the two conditions are combined in dataQfilter before being added to the main
		// filter.
		QFilter dataQfilter = new QFilter("entry.entryvaliddate", ">", searchTime);
		dataQfilter.or(new QFilter("entry.entryinvaliddate", "<", searchTime));
		filter = filter.and(replaceQfilter);
		// With a null searchTime no date condition is added, so every main entry of those groups
		// counts as out of date.
		if (searchTime != null) {
			filter = filter.and(dataQfilter);
		}
		StringBuilder field = new StringBuilder();
		field.append("entry.entryreplacegroup as entryreplacegroup,");
		field.append("entry.id entryid");
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("pdm_mftbom_getRemoveRepGroup",
				"pdm_mftbom", field.toString(), new QFilter[]{filter}, null);) {

			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				retSet.add(row.getString("entryreplacegroup"));
				// The caller's set is filled here rather than returned.
				entryIdSet.add(row.getLong("entryid"));
			}
		}
		return retSet;
	}

	//转为long
	public static long getLongValue(Object value) {
		// null gives 0, an Integer is converted through its text, a Long is unboxed, and any other
		// value is parsed from its toString, so text like "12" works while "12.0" throws
		// NumberFormatException.
		return value == null ? 0L : (value instanceof Integer ? Long.parseLong(value.toString()) : (value instanceof Long ? (long) value : Long.parseLong(value.toString())));
	}

	/**
	 * 从已经查询到的配置中获取所有配置的新增子节点bomType配置
	 *
	 * @param map getBomExpandConfig或者getBomExpandConfigByConfigPlan获取的展开配置
	 * @return 优先级分类的bomtype
	 */
	public static Set<Long> getBomType(Map<String, TreeMap<Integer, Object>> map) {
		//如果一个展开配置都没有，返回空
		if (map == null) {
			// Unions the BOM types of purposes A, B and C; a null map gives an empty set, while a
			// map with no types at all gives {-1}.
			return new HashSet<>(1);
		}
		Set<Long> retSet = new HashSet<>(map.size());
		TreeMap<Integer, Object> treeMap = map.get("A");
		//目的A
		if (treeMap != null && treeMap.size() > 0) {
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		//目的B
		treeMap = map.get("B");
		if (treeMap != null && treeMap.size() > 0) {
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		//目的C
		treeMap = map.get("C");
		if (treeMap != null && treeMap.size() > 0) {
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		// With {-1}, backFilterByExpandConfig drops every row whose type is not -1, and rows
		// without a type read as 0.
		if (retSet.isEmpty()) {
			retSet.add(-1L);
		}
		return retSet;
	}

	/**
	 * "A" is the default; materials whose "configproperties" is "2" or "3" get "B" when no config
	 * code is given (null object and an id that is null or 0) and "C" otherwise. Example:
	 * properties "3", no object, id 0 give "B"; the same with id 55 gives "C". materialObj must be
	 * non-null.
	 */
	public static String getPurPose(DynamicObject materialObj, DynamicObject configcodeObj, Long configcodeId) {

		String purpose = "A";
		String configproperties = materialObj.getString("configproperties");
		// 2:一物多配物料 3:构建物料
		if ("2".equals(configproperties) || "3".equals(configproperties)) {
			// Either a config code object or a non-zero id is enough to count as having a config
			// code.
			if (configcodeObj == null && (configcodeId == null || configcodeId.equals(0L))) {
				purpose = "B";
			} else {
				purpose = "C";
			}
		}
		return purpose;
	}

	/**
	 * 获取展开配置的目的
	 * <p>
	 * 展开明细配置
	 * （1）若物料在BOM语言中的配置类型为普通物料，则在下面的目的A配置的BOM类型集合中获取展开的BOM类型；
	 * （2）若物料在BOM语言中的配置类型为一物多配或构建物料，且物料配置为“/”，
	 * 则在下面的目的B配置的BOM类型集合中获取展开的BOM类型；若物料配置为具体值，则在下面的目的C配置的BOM类型集合中获取展开的BOM类型；
	 * （3）若未匹配到，则展开全部类型的BOM。
	 *
	 * @param materialId
	 * @param configcodeId
	 * @param materialCacheMap
	 * @return
	 */
	public static String getPurPose(Long materialId, Long configcodeId, Map<Long, DynamicObject> materialCacheMap) {

		// Passing null for the config code object leaves the decision to configcodeId and the
		// material's "configproperties".
		DynamicObject materialObj = getMaterial(materialId, materialCacheMap);

		return getPurPose(materialObj, null, configcodeId);
	}

	/**
	 * 从缓存中获取物料
	 *
	 * @param materialId
	 * @param materialCacheMap
	 * @return
	 */
	public static DynamicObject getMaterial(Long materialId, Map<Long, DynamicObject> materialCacheMap) {
		// The cache map is optional; with null every call goes to BusinessDataServiceHelper.
		DynamicObject mat = null;
		if (materialCacheMap != null) {
			mat = materialCacheMap.get(materialId);
		}
		// On a miss only the "configproperties" field is loaded from bd_material, and that object
		// is what gets cached.
		if (mat == null) {
			//加载物料配置属性
			mat = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
					"configproperties");
			if (materialCacheMap != null) {
				materialCacheMap.put(materialId, mat);
			}
		}
		return mat;
	}

	/**
	 * 从集合中删除元素
	 *
	 * @param retList
	 * @param removeList
	 */
	private static void deleteRetList(List<Map<String, Object>> retList, List<Map<String, Object>> removeList) {
		// List.remove(Object) removes the first row equal to the given map, so with Map.equals a
		// different row holding the same keys and values can be removed instead. removeList is
		// cleared so the caller can reuse it.
		if (!removeList.isEmpty()) {
			for (Map<String, Object> dataMap : removeList) {
				retList.remove(dataMap);
			}
			removeList.clear();
		}
	}

	/**
	 * 根据展开BOM类型，版本策略，在显示层过滤
	 *
	 * @param dataSet
	 * @param searchTime
	 * @param insteadId
	 * @param wbs
	 * @param bomExpandMap
	 * @return
	 */
	public static DataSet backFilterByExpandConfig(DataSet dataSet, Date searchTime, Long insteadId, Long wbs,
												   Map<String, TreeMap<Integer, Object>> bomExpandMap) {

		// The row meta is kept so the filtered rows can be turned back into a DataSet with the
		// same columns.
		RowMeta meta = dataSet.getRowMeta();
		// Rows become maps looked up by column name below; the returned DataSet is built from
		// these maps.
		List<Map<String, Object>> firstList = MMCUtils.parseToList(dataSet);
		String repConfig = getExpandReplaceConfig(bomExpandMap);
		//须过滤的bomtypeset
		Set<Long> bomTypeIdSet = getBomType(bomExpandMap);
		// A null insteadId counts as no requested replacement group (0).
		long replaceNo = insteadId == null ? 0L : insteadId;
		//替代配置，全等于A,按照条件过滤，非全等于B，返回符合条件，没有符合的返回无替代组的物料
		//按照bomType、bom物料、bom辅助属性、配置代码分组，获取替代标准为最严的 配置
		boolean isFullMatchRep = "A".equals(repConfig);
		// Version rule "B" turns on the newest-version pass after the WBS step.
		String verConfig = getExpandVerConfig(bomExpandMap);
		//简略版本配置策略
		boolean isNewVersion = "B".equals(verConfig);
		// For the non-full WBS rule, holds per BOM type, material, auxiliary property and parent
		// config code the row chosen so far.
		Map<String, Map<String, Object>> wbsMap = new HashMap<>(16);
		List<Map<String, Object>> removeList = new ArrayList<>(16);
		int size = firstList.size();
		String wbsRule = getExpandWbsRule(bomExpandMap);
		long queryWbsId = wbs == null ? 0L : wbs;
		//WBS配置，全等于A,按照条件过滤，非全等于B，返回符合条件，没有符合的返回无WBS的物料
		//按照bomType、bom物料、bom辅助属性、配置代码分组
		boolean isFullMatchWbs = "A".equals(wbsRule);

		//记录物料最终使用的展开配置 缓存<materialId_auxp><bomType>
		Map<String, Set<Long>> cacheBomTypeMap = new HashMap<>(16);
		//再将第一步粗粒度展开配置的，选择物料级别下的展开类型过滤符合的bomId<materialId_auxp><bomId>
		Map<String, Set<Long>> queryBomTypeIdMap = new HashMap<>(16);

		// First pass: record which configured types each material and auxiliary property pair
		// actually has, and gather version ids to check.
		Set<Long> allEnableVersionIdSet = new HashSet<>(16);
		for (Map<String, Object> dataMap : firstList) {
			long bomTypeId = getLongValue(dataMap.get("type"));
			long versionId = getLongValue(dataMap.get("version"));
			long materialId = getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			// Types outside every purpose are skipped here and again in the second pass.
			if (!bomTypeIdSet.contains(bomTypeId)) {
				continue;
			}
			//再将第一步粗粒度展开配置的，选择物料级别下的展开类型过滤符合的
			String materialKeys = materialId + "_" + auxproperty;
			// The set is created once per material key and grows with each configured type seen.
			Set<Long> typeIdSet = queryBomTypeIdMap.get(materialKeys);
			if (typeIdSet == null) {
				typeIdSet = new HashSet<>(16);
			}
			typeIdSet.add(bomTypeId);
			queryBomTypeIdMap.put(materialKeys, typeIdSet);

			// Version 0 means the row has no version and is never checked against the version set.
			if (versionId != 0L) {
				allEnableVersionIdSet.add(versionId);
			}
		}
		//通用版本 获取当前版本ID集合
		if (!allEnableVersionIdSet.isEmpty()) {
			// Replaced by the ids BOMVersionFilterBusiness.getIsEnableVersionIdSet returns for
			// searchTime.
			allEnableVersionIdSet = BOMVersionFilterBusiness.getIsEnableVersionIdSet(allEnableVersionIdSet, searchTime);
		}

		Set<Long> versionIdSet = new HashSet<>(16);
		List<Map<String, Object>> retList1 = new ArrayList<>(size);
		// Second pass applies, in order: configured type, version in force, preferred type per
		// material, then the WBS rule.
		for (Map<String, Object> dataMap : firstList) {
			long bomTypeId = getLongValue(dataMap.get("type"));
			long versionId = getLongValue(dataMap.get("version"));
			long materialId = getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			long pconfigCode = getLongValue(dataMap.get("pconfigCode"));
			long wbsId = getLongValue(dataMap.get("wbs"));

			if (!bomTypeIdSet.contains(bomTypeId)) {
				continue;
			}

			//有版本时，只保留当前生效的版本
			if (versionId != 0L) {
				//通用版本 当前版本范围内
				if (!allEnableVersionIdSet.contains(versionId)) {
					continue;
				}
			}
			//再将第一步粗粒度展开配置的，选择物料级别下的展开类型过滤符合的
			String materialKeys = materialId + "_" + auxproperty;
			// Example: material key "100_0" has types {10, 20} and A = {1: 20, 2: 10}, so only
			// type-20 rows of that material pass; the result is cached per key in cacheBomTypeMap.
			Set<Long> firstBomTypeIdSet = getFirstBomTypeOfPurpose(bomExpandMap, materialKeys, queryBomTypeIdMap.get(materialKeys), cacheBomTypeMap);

			if (!firstBomTypeIdSet.contains(bomTypeId)) {
				continue;
			}

			// 按照WBS配置过滤
			if (isFullMatchWbs) {
				// Full match keeps only rows with exactly the requested WBS, which means rows
				// without a WBS when none was requested.
				if (queryWbsId != wbsId) {
					continue;
				}
			} else {
				// Non-full keeps a row whose WBS equals the request, or one without a WBS while a
				// WBS was requested. Example: request 7 keeps WBS 7 and 0 and drops 5; request 0
				// keeps only 0.
				if (queryWbsId != wbsId && (wbsId != 0 || queryWbsId == 0)) {
					continue;
				}
				// Rows with the same type, material, auxiliary property and parent config code
				// compete; a row with a WBS beats one without.
				String materialkeys = bomTypeId + "_" + materialId + "_" + auxproperty + "_" + pconfigCode;
				Map<String, Object> wbsDataMap = wbsMap.get(materialkeys);
				if (wbsDataMap == null) {
					wbsMap.put(materialkeys, dataMap);
				} else {
					//无wbs换为有wbs，删除无wbs
					if (getLongValue(wbsDataMap.get("wbs")) == 0 && wbsId != 0) {
						// The earlier row without a WBS is already in retList1, so it is queued
						// and removed after the loop.
						removeList.add(wbsDataMap);
						wbsMap.put(materialkeys, dataMap);
					} else if (getLongValue(wbsDataMap.get("wbs")) != 0 && wbsId == 0) {
						//有wbs，跳过无wbs
						continue;
					}
				}
			}
			// Two rows with the same key and the same WBS state are both kept.
			retList1.add(dataMap);
		}
		// Removes the queued rows that lost to a row with a WBS.
		deleteRetList(retList1, removeList);
		// The full row list is no longer needed after this pass.
		firstList.clear();
		//如果要取当前版本，再按物料最新版本过滤一次
		if (isNewVersion) {
			List<Map<String, Object>> retList2 = new ArrayList<>(retList1.size());
			// Each kept row must carry a non-null version here, because it is parsed from its text
			// rather than through getLongValue.
			versionIdSet = retList1.stream().map(p -> Long.parseLong(p.get("version").toString())).collect(Collectors.toSet());
			// Yields per material a list of version ids; the first id of each list is the one
			// kept.
			Map<Long, List<Long>> materialVersionMap = BOMVersionFilterBusiness.getNewBomVersionIdList(versionIdSet, searchTime);
			for (Map<String, Object> dataMap : retList1) {
				long versionId = getLongValue(dataMap.get("version"));
				long materialId = getLongValue(dataMap.get("materialId"));
				List<Long> sortVersionIdList = materialVersionMap.get(materialId);
				// A material absent from the result gets 0, so only its rows without a version
				// survive. Example: list [9, 5] keeps rows of version 9 and drops version 5.
				long newVersionId = sortVersionIdList != null && !sortVersionIdList.isEmpty() ? sortVersionIdList.get(0) : 0L;
				if (newVersionId != versionId) {
					continue;
				}
				retList2.add(dataMap);
			}
			retList1.clear();
			// retList1 is refilled in place so the replacement filter below sees the
			// newest-version rows.
			retList1.addAll(retList2);
		}
		// The replacement rule is applied last and changes retList1 in place.
		filterReplaceNo(retList1, isFullMatchRep, replaceNo);
		return MMCUtils.parseToDataSet(BOMExpandConfigBusiness.class.getName(), retList1, meta);
	}

	/**
	 * 过滤替代组
	 *
	 * @param retList
	 * @param isFullMatchRep
	 * @param queryReplaceNo
	 */
	private static void filterReplaceNo(List<Map<String, Object>> retList, boolean isFullMatchRep,
										long queryReplaceNo) {
		// Same selection as the WBS step in backFilterByExpandConfig, applied to "newreplaceno",
		// and rewrites retList in place.
		Map<String, Map<String, Object>> repMap = new HashMap<>(16);
		List<Map<String, Object>> removeList = new ArrayList<>(16);
		List<Map<String, Object>> retList2 = new ArrayList<>(retList.size());
		for (Map<String, Object> dataMap : retList) {
			long bomTypeId = getLongValue(dataMap.get("type"));
			long replacenoId = getLongValue(dataMap.get("newreplaceno"));
			long versionId = getLongValue(dataMap.get("version"));
			long materialId = getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			long pconfigCode = getLongValue(dataMap.get("pconfigCode"));
			if (isFullMatchRep) {
				if (queryReplaceNo != replacenoId) {
					continue;
				}
			} else {
				// Non-full keeps a row whose group equals the request, or one without a group
				// while a group was requested. Example: request 3 keeps groups 3 and 0 and drops
				// 8.
				if (queryReplaceNo != replacenoId && (replacenoId != 0 || queryReplaceNo == 0)) {
					continue;
				}
				// Version is part of the key, so rows of different versions never compete.
				String materialkeys =
						bomTypeId + "_" + versionId + "_" + materialId + "_" + auxproperty + "_" + pconfigCode;
				Map<String, Object> repDataMap = repMap.get(materialkeys);
				if (repDataMap == null) {
					repMap.put(materialkeys, dataMap);
				} else {
					//无替代组换为有替代组，删除无替代组
					if (getLongValue(repDataMap.get("newreplaceno")) == 0 && replacenoId != 0) {
						// A row with a group replaces an earlier row without one; the earlier row
						// is already in retList2 and is queued for removal.
						removeList.add(repDataMap);
						repMap.put(materialkeys, dataMap);
					} else if (getLongValue(repDataMap.get("newreplaceno")) != 0 && replacenoId == 0) {
						//有替代组时，跳过无替代组
						continue;
					}
				}
			}
			retList2.add(dataMap);
		}
		// retList is emptied, the queued losers are taken out of retList2, then the survivors are
		// copied back in their original order.
		retList.clear();
		deleteRetList(retList2, removeList);
		retList.addAll(retList2);
	}

	/**
	 * 获取工艺路线数据
	 *
	 * @param orgId
	 * @param materialId
	 * @param versionId
	 * @param replaceId
	 * @param wbsId
	 * @param searchDate
	 * @return
	 */
	public static long queryRouteId(long orgId, long materialId, long versionId, long replaceId, long wbsId,
									Date searchDate, long auxPropertyId) {
		// Looks for the material's main process route (status "C", enabled, main process, process
		// type "A", visible to the org), narrowed by WBS and auxiliary property when given.
		// filterByNewVersion picks one route; if none, routes of process type "B" for the
		// material's control groups are tried. Returns 0 when neither search finds a route.
		QFilter materialFilter = new QFilter("material", "=", materialId);
		QFilter statusFilter = new QFilter("status", "=", "C");
		statusFilter.and(new QFilter("enable", "=", "1"));
		statusFilter.and(new QFilter("ismainprocess", "=", true));
		// The org condition comes from BaseDataServiceHelper for the route entity.
		QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_ROUTE, orgId);
		QFilter typeA = new QFilter("processtype", "=", "A");
		QFilter[] allFilter = new QFilter[]{materialFilter, statusFilter, orgqFilter, typeA};
		// addRouteQfilter adds a wbs condition when wbsId is non-zero.
		allFilter = addRouteQfilter(allFilter, versionId, replaceId, wbsId);
		//物料启用辅助属性时，添加辅助属性过滤
		boolean canAddAuxPropertyFilter = canAddAuxPropertyFilter(materialId, auxPropertyId);
		// The auxiliary property condition is added only when canAddAuxPropertyFilter allows it.
		if (canAddAuxPropertyFilter) {
			allFilter = ArrayUtils.add(allFilter, new QFilter("auxproperty", "=", auxPropertyId));
		}
		// Results are ordered by route version, so filterByNewVersion's fallback returns the first
		// route in that order.
		String orderBys = "routeversion";
		String selectProperties = "id,ismainprocess,routeversion";
		DynamicObjectCollection routes = QueryServiceHelper.query(ENTITY_ROUTE, selectProperties, allFilter, orderBys);
		//通用版本过滤
		DynamicObject route = filterByNewVersion(routes, searchDate);
		//当前物料没有，按物料控制分类查找
		if (route == null) {
			// Fallback: routes defined for the material's control groups read from
			// bd_materialmftinfo.
			Set<Long> matControlIdSet = getMaterialControlentry(orgId, materialId);
			if (!matControlIdSet.isEmpty()) {
				QFilter typeB = new QFilter("processtype", "=", "B");
				QFilter materialGroupFilter = new QFilter("materialgroup", "in", matControlIdSet);
				// statusFilter still carries the enable and main-process conditions added to it
				// above.
				allFilter = new QFilter[]{materialGroupFilter, statusFilter, orgqFilter, typeB};
				if (canAddAuxPropertyFilter) {
					allFilter = ArrayUtils.add(allFilter, new QFilter("auxproperty", "=", auxPropertyId));
				}
				allFilter = addRouteQfilter(allFilter, versionId, replaceId, wbsId);
				routes = QueryServiceHelper.query(ENTITY_ROUTE, selectProperties, allFilter, orderBys);
				//通用版本过滤
				route = filterByNewVersion(routes, searchDate);

			}
		}
		// 0 when neither search yields a route.
		return route == null ? 0 : route.getLong("id");
	}

	/**
	 * 物料辅助属性启用且存在，则工艺路线添加辅助属性过滤
	 *
	 * @param materialId
	 * @param auxPropertyId
	 * @return
	 */
	private static boolean canAddAuxPropertyFilter(long materialId, long auxPropertyId) {
		// An auxiliary property of 0 never adds a filter.
		if (auxPropertyId == 0) {
			return false;
		}
		// Otherwise the material's "isuseauxpty" flag decides; the material is loaded from the
		// cache helper.
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "isuseauxpty");
		return material.getBoolean("isuseauxpty");
	}

	/**
	 * Older signature that passes auxiliary property 0, so routes are never filtered by auxiliary
	 * property.
	 */
	@Deprecated
	public static long queryRouteId(long orgId, long materialId, long versionId, long replaceId, long wbsId,
									Date searchDate) {
		return queryRouteId(orgId, materialId, versionId, replaceId, wbsId, searchDate, 0L);
	}

	/**
	 * 获取工艺路线第一个工序
	 *
	 * @param routeId
	 * @param searchDate
	 * @return
	 */
	public static Map<String, Object> queryRouteFirstOp(long routeId, Date searchDate) {
		// Returns an empty map unless the parameter "RouteBomExpandGetFirstOp" is on.
		Map<String, Object> dataMap = new HashMap<>(16);
		// When on, reads the route's operations in force at searchDate (both date bounds
		// inclusive) and keeps only the first one in sort order.
		if (PdmParamSetHelper.getBooleanParamValue("RouteBomExpandGetFirstOp")) {
			Map<String, DynamicObject> processTypeMap = queryRouteProcessType(routeId);
			QFilter qf = new QFilter("id", "=", routeId);
			QFilter dateFilter = new QFilter("processentry.entryvaliddate", "<=", searchDate);
			dateFilter.and(new QFilter("processentry.entryinvaliddate", ">=", searchDate));
			// to_integer sorts operation numbers as numbers, so "9" comes before "10", which a
			// text sort would reverse.
			String orderBy = "processentry.parent,to_integer(processentry.operationno)";
			try (DataSet ds = QueryServiceHelper.queryDataSet(BOMExpandConfigBusiness.class.getName() +
							"_queryRouteFirstOp", ENTITY_ROUTE, getRouteFirstOpField(),
					new QFilter[]{qf, dateFilter}, orderBy).top(1);) {

				// top(1) leaves at most one row, so this loop fills the map once or not at all.
				for (Row arow : ds) {
					dataMap.put("processentryid", arow.get("processentryid"));
					dataMap.put("processparent", arow.get("processparent"));
					dataMap.put("operationno", arow.get("operationno"));
					dataMap.put("operationdesc", arow.get("operationdesc"));
					// Key format matches queryRouteProcessType: route id, "_", then the sequence
					// id; an unknown sequence gives an empty type.
					String processTypeKeyString = routeId + "_" + arow.get("processparent");
					DynamicObject processType = processTypeMap.get(processTypeKeyString);
					dataMap.put("processseqtype", processType == null ? "" : processType.getString("processseqtype"));
				}
			}
		}
		return dataMap;
	}

	/**
	 * 查询工艺路线的所有工序
	 *
	 * @param routeId
	 * @param searchDate
	 * @return
	 */
	public static Set<Long> queryRouteAllOpEntryId(long routeId, Date searchDate) {
		// Returns the ids of all operation entries in force at searchDate, with both date bounds
		// inclusive.
		QFilter qf = new QFilter("id", "=", routeId);
		QFilter dateFilter = new QFilter("processentry.entryvaliddate", "<=", searchDate);
		dateFilter.and(new QFilter("processentry.entryinvaliddate", ">=", searchDate));
		String selectFields = "processentry.id entryid";
		DynamicObjectCollection coll = QueryServiceHelper.query(ENTITY_ROUTE, selectFields,
				new QFilter[]{qf, dateFilter});
		return coll.stream().map(p -> p.getLong("entryid")).collect(Collectors.toSet());
	}

	/**
	 * 获取查询第一工序的字段
	 *
	 * @return
	 */
	public static String getRouteFirstOpField() {
		// The aliases match the keys read from each row in queryRouteFirstOp.
		StringBuilder sb = new StringBuilder();
		sb.append("processentry.id").append(" processentryid");
		sb.append(",processentry.parent").append(" processparent");
		sb.append(",processentry.operationno").append(" operationno");
		sb.append(",processentry.operationdesc").append(" operationdesc");
		return sb.toString();
	}

	/**
	 * 通用版本建立最新版本工序路线
	 *
	 * @return
	 */
	private static DynamicObject filterByNewVersion(DynamicObjectCollection routes, Date searchDate) {
		// Keeps routes without a version or with a version in force at searchDate. If none of the
		// kept routes has a version, or nothing was kept, the first kept route (or null) is
		// returned. Otherwise enabled versions are walked in the order getIsEnableVersionIdList
		// returns them and the first route with that version wins. Example: routes with versions
		// [0, 3, 5] and enabled list [5, 3] give the version-5 route.
		if (!routes.isEmpty()) {
			List<Long> enableIdList = new ArrayList<>(16);
			// Distinct route versions, including 0 for routes without one.
			Set<Long> versionIdset = routes.stream().map(p -> p.getLong("routeversion")).collect(Collectors.toSet());
			if (!versionIdset.isEmpty()) {
				enableIdList = getIsEnableVersionIdList(versionIdset, searchDate);
			}

			DynamicObjectCollection filterColl = new DynamicObjectCollection();
			// existsVersion records whether any kept route has a real version in force.
			boolean existsVersion = false;
			for (DynamicObject data : routes) {
				Long versionId = data.getLong("routeversion");
				boolean isNullVersion = versionId == null || versionId.equals(0L);
				if (isNullVersion || enableIdList.contains(versionId)) {
					if (!isNullVersion) {
						existsVersion = true;
					}
					filterColl.add(data);
				}
			}
			//不存在版本时（无版本或者有版本但是全部都过滤掉了），返回
			if (!existsVersion || filterColl.isEmpty() || enableIdList.isEmpty()) {
				// Without usable versions the first kept route in query order is returned, or null
				// when none was kept.
				return filterColl.isEmpty() ? null : filterColl.get(0);
			}
			//已进行从新到旧的排序，直接返回第一个版本
			for (Long newVersionId : enableIdList) {
				// Routes without a version cannot match here, so a versioned route in force is
				// preferred over them.
				for (DynamicObject data : routes) {
					Long versionId = data.getLong("routeversion");
					if (newVersionId.equals(versionId)) {
						return data;
					}
				}
			}
		}
		// null only when the route collection is empty.
		return null;
	}

	/**
	 * 如果是生效中的物料版本，取生效中的
	 *
	 * @param routeVersionIdSet
	 * @param searchDate
	 * @return
	 */
	private static List<Long> getIsEnableVersionIdList(Set<Long> routeVersionIdSet, Date searchDate) {

		// Keeps the BOM versions (bd_bomversion_new) with status "C", enabled and in force at
		// searchDate, with both bounds inclusive.
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");

		QFilter idFilter = new QFilter("id", "in", routeVersionIdSet);

		QFilter dateFilter = new QFilter("effectdate", "<=", searchDate);
		dateFilter.and(new QFilter("invaliddate", ">=", searchDate));

		// 查询结果按生效时间降序排序，按名称降序排序
		String orderBys = "effectdate desc,name desc";
		// Ordered by effect date, newest first, then by name descending, so the first id is the
		// version that took effect last.
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new", "id",
				new QFilter[]{idFilter, status, enable, dateFilter}, orderBys);
		return coll.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * Reads the material control ids from the manufacturing info entries of the material that are
	 * enabled, audited and visible to the org.
	 */
	private static Set<Long> getMaterialControlentry(long orgId, long materialId) {
		String selectProperties = "mftcontrolentry.materialcontrol materialcontrol";
		QFilter qFilter = new QFilter("masterid", "=", materialId);
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_materialmftinfo", selectProperties,
				new QFilter[]{qFilter});
		return coll.stream().map(p -> p.getLong("materialcontrol")).collect(Collectors.toSet());

	}

	/**
	 * 添加工艺路线过滤条件
	 *
	 * @param allFilter
	 * @param versionId
	 * @param replaceId
	 * @param wbsId
	 * @return
	 */
	private static QFilter[] addRouteQfilter(QFilter[] allFilter, long versionId, long replaceId, long wbsId) {
		// Returns the given array when wbsId is 0, otherwise the array with a wbs condition
		// appended.
		QFilter[] newFilters = allFilter;
		if (wbsId != 0) {
			newFilters = ArrayUtils.add(newFilters, new QFilter("wbs", "=", wbsId));
		}
		return newFilters;
	}

	/**
	 * 返回物料替代物料拼接的表字符串
	 *
	 * @return
	 */
	private static String getDtbMaterialSp() {
		// Field list for pdm_promaterdtb, with aliases used as column names by
		// queryPromaterDtbData's callers.
		StringBuilder sf = new StringBuilder();
		sf.append("id,");
		sf.append("bom,");
		sf.append("dtbmaterentry dtbmaterentryid,");
		sf.append("dtbmaterentry.dtballocatbomentryid dtballocatbomentryid,");
		sf.append("dtbmaterentry.dtballocatqty dtballocatqty,");
		sf.append("dtbmaterentry.dtballocatqtydeno dtballocatqtydeno,");
		sf.append("dtbmaterentry.dtballocatoperaname dtballocatoperaname,");
		sf.append("dtbmaterentry.dtballocatoprentryid dtballocatoprentryid,");
		sf.append("dtbmaterentry.dtballocatoperationno dtballocatoperationno,");
		sf.append("dtbmaterentry.dtballocatprocessseq dtballocatprocessseq,");
		// Constant placeholder column that queryPromaterDtbData overwrites on each row with the
		// route's sequence type.
		sf.append("'A' as dtballocatprocessseqtype");
		return sf.toString();
	}

	/**
	 * 查询工艺路线的所有序列类型
	 *
	 * @param routeId
	 * @return key：工艺路线ID+"_"+序列ID字符串
	 */
	public static Map<String, DynamicObject> queryRouteProcessType(Long routeId) {
		// Maps "route id_sequence id" to the sequence row of the route; a later row with the same
		// sequence overwrites an earlier one.
		QFilter idQfilter = new QFilter("id", "=", routeId);
		String selectProp = "id," +
				"entryentity.processseq processseq," +
				"entryentity.processseqname processseqname," +
				"entryentity.processseqtype processseqtype";
		DynamicObjectCollection coll = QueryServiceHelper.query(ENTITY_ROUTE, selectProp,
				new QFilter[]{idQfilter}, "");
		// Sized to the number of sequence rows read.
		Map<String, DynamicObject> dataMap = new HashMap<>(coll.size());
		for (DynamicObject data : coll) {
			String keyString = data.getLong("id") + "_" + data.getString("processseq");
			dataMap.put(keyString, data);
		}
		return dataMap;
	}

	/**
	 * 查询适用BOM，适用工艺的所有替代物料
	 *
	 * @param bomIdList
	 * @param routeId
	 * @param searchDate
	 * @return
	 */
	public static DynamicObjectCollection queryPromaterDtbData(List<Long> bomIdList, long routeId, Date searchDate, long orgId) {

		// Loads distribution material rows for the given BOMs and route that are enabled, audited,
		// visible to the org, and whose header and entry are both in force at searchDate. Each row
		// then receives the route's sequence type for its process sequence.
		Map<String, DynamicObject> processTypeMap = queryRouteProcessType(routeId);

		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_promaterdtb", orgId);
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterBOM = new QFilter("bom", "in", bomIdList);
		QFilter qFilterProvessrote = new QFilter("processroute", "=", routeId);
		QFilter dateFilter = new QFilter("effectdate", "<=", searchDate);
		dateFilter.and(new QFilter("invaliddate", ">=", searchDate));
		QFilter dateFilterEntry = new QFilter("dtbmaterentry.dtballocavaliddate", "<=", searchDate);
		dateFilterEntry.and(new QFilter("dtbmaterentry.dtballocainvaliddate", ">=", searchDate));
		// Ordered by BOM, then by entry sequence, so each BOM's rows stay together in entry order.
		String orderBy = "bom,dtbmaterentry.seq";
		DynamicObjectCollection coll = QueryServiceHelper
				.query("pdm_promaterdtb", getDtbMaterialSp(),
						new QFilter[]{orgFilter, qFilterBOM, qFilterProvessrote, qFilterStatus, qFilterEnable,
								dateFilter, dateFilterEntry},
						orderBy);
		// Sequence types are matched through the same "route id_sequence id" key that
		// queryRouteProcessType builds.
		for (DynamicObject data : coll) {
			String processseq = data.getString("dtballocatprocessseq");
			String seqKeyString = routeId + "_" + processseq;
			DynamicObject processType = processTypeMap.get(seqKeyString);
			// A sequence not found on the route gets an empty type instead of the placeholder "A".
			data.set("dtballocatprocessseqtype", processType == null ? "" : processType.getString("processseqtype"));
		}
		return coll;
	}

}
