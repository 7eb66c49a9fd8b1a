/*
 * Expands product configuration BOMs for a list of configuration codes, either in-process through
 * ProductConifgListBusiness or by splitting the codes into batches run as a distributed BatchTask
 * whose results are read back from a distributed cache. Both public entry points check the JSON
 * request first: a non-zero uuid is required and cacheRedis is set to true. getIsBatchCompute then
 * picks the path. Each path returns a status/msg/data JSON whose data lists cache keys and the
 * cache path. The variant-material entry first maps variant materials to configuration materials,
 * then copies each cached result to a key prefixed with the variant and configuration material
 * ids, rewriting the material ids, and deletes the original entries. clearRedisCache removes those
 * copied keys, or the plain per-configuration keys when that attempt fails.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BOMSearchQueryHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.batchtask.ConfigBomExpandBatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

import org.apache.log4j.Logger;

public class BatchProConfigFeatureListBusiness extends ProductConfigCommonBusiness {

	private static Logger logger = Logger.getLogger(BatchProConfigFeatureListBusiness.class);
	/**
	 * Timeout given to every BatchTask created by execBatchCompute: 3600 * 1000L = 3,600,000.
	 */
	public static final Long TASKTIMEOUTLONG = 3600 * 1000L;

	// 静态成员变量
	private static BatchProConfigFeatureListBusiness batchProConfigFeatureListBusiness;

	/**
	 * 返回静态对象
	 */
	public static BatchProConfigFeatureListBusiness getInstance() {
		if (batchProConfigFeatureListBusiness == null) {
			batchProConfigFeatureListBusiness = new BatchProConfigFeatureListBusiness();
		}
		return batchProConfigFeatureListBusiness;
	}

	/**
	 * Parses the raw request, adds cacheRedis=true and re-serialises it. A request whose uuid is
	 * absent, null or 0 is rejected with a KDBizException before either entry point does any
	 * computation.
	 */
	private String initJsonParam(String paramJsonString) {

		JSONObject paramsJson = JSONObject.parseObject(paramJsonString);
		paramsJson.put("cacheRedis", true);
		if (!paramsJson.containsKey("uuid")) {
			throw new KDBizException(
					new ErrorCode("parseException",
							ResManager.loadKDString("接口执行错误：缺少参数uuid。", "BatchProConfigFeatureListBusiness_01",
									"mmc-pdm-business", new Object[0])),
					new Object[] { "" });
		} else {
			// getLong yields null for an explicit JSON null, so a missing key, a null value and a
			// zero all produce the same error message.
			Long uuid = paramsJson.getLong("uuid");
			if (uuid == null || uuid.equals(0L)) {
				throw new KDBizException(
						new ErrorCode("parseException",
								ResManager.loadKDString("接口执行错误：缺少参数uuid。",
										"BatchProConfigFeatureListBusiness_01", "mmc-pdm-business", new Object[0])),
						new Object[] { "" });
			}
		}

		return paramsJson.toJSONString();

	}

	/**
	 * 通过特征配置获取配置bom （批量物料分布式计算入口）
	 * @param inparams 入参信息{ "org": orgid,"factoryOrgId": factoryorg,"useOrg": useorg,
	 *                 "dataBaseId": databaseId,"matId": matId, "matQty": 1,"baseUnitId": baseUnitId,
	 *                 "unitId":UnitId, "varianceFields":
	 *                 ["fabric1","fabric2","fabric3","fabric4","fabric5"], "fabric1":
	 *                 ["11","22"],"fabric2": ["33","44"],"fabric3":
	 *                 ["55","66"],"fabric4": ["77","88"], "fabric5":["99"],
	 *                 "unVarianceFields":{["LINING_SPEC":"LINING_SPEC",
	 *                 "LINING_COLOR":"LINING_COLOR"]},"configCodeList":"this.toString()"}
	 */
	public JSONObject getBatchProdConfigListByFeature(String inparams) {
		// Flow: check the request, then compute synchronously when batch computing is off or
		// configCodeList is empty, otherwise dispatch execBatchCompute. Any exception, including
		// the uuid check from initJsonParam, is rethrown as a KDBizException with the original as
		// its cause.
		String logMsg = String.format(
				ResManager.loadKDString("调用接口开始，调用参数:%s。", "BatchProConfigFeatureListBusiness_6", "mmc-pdm-business", new Object[0]),
				inparams);
		logger.info(logMsg);
		ProductConifgListBusiness imp = ProductConifgListBusiness.getInstance();
		JSONObject res = new JSONObject();
		try {
			String params = initJsonParam(inparams);
			long startTime = System.currentTimeMillis();
			// 获取是否需要分布式计算的判断值
			boolean isBatchCompute = getIsBatchCompute();
			if (!isBatchCompute) {
				return imp.getProdConfigListByFeature(params);
			} else {
				// 判断是否能够获取到计算队列节点
				getExpandQueue();
				JSONObject paramsJson = JSONObject.parseObject(params);
				// configCodeList is read as a JSON array string such as "[101, 102]". If the key
				// is missing, get returns null, toString throws, and the catch block below
				// rethrows.
				List<Long> configCodeList = JSONObject.parseArray(paramsJson.get("configCodeList").toString(),
						Long.class);
				if (configCodeList == null || configCodeList.isEmpty()) {
					return imp.getProdConfigListByFeature(params);
				}
				logger.info("by execBatchCompute");
				res = execBatchCompute(paramsJson, configCodeList);

				long enddate = System.currentTimeMillis() - startTime;

				logger.info("getBatchProdConfigListByFeature-end,configCodeList.size =" + configCodeList.size()
						+ ",totalcost:" + enddate + "ms");

				return res;
			}

		} catch (Exception e) {
			res.put("status", "failed");
			res.put("msg", String.format(
					ResManager.loadKDString("接口执行错误：%s。", "BatchProConfigFeatureListBusiness_2", "mmc-pdm-business",
							new Object[0]),
					e.toString()));
			// 其他信息封装至data 中
			res.put("data", new JSONObject());
			throw new KDBizException(e,
					new ErrorCode("parseException", ResManager.loadKDString("接口执行错误。",
							"BatchProConfigFeatureListBusiness_3", "mmc-pdm-business", new Object[0])),
					new Object[] { "" });
		}
	}

	/**
	 * BOM变式物料入口
	 * 
	 * @param inparams 入参信息{ "org": orgid,"factoryOrgId": factoryorg,"useOrg": useorg,
	 *                 "dataBaseId": databaseId,"matId": matId, "matQty": 1,"baseUnitId": baseUnitId,
	 *                 "unitId":UnitId, "varianceFields":
	 *                 ["fabric1","fabric2","fabric3","fabric4","fabric5"], "fabric1":
	 *                 ["11","22"],"fabric2": ["33","44"],"fabric3":
	 *                 ["55","66"],"fabric4": ["77","88"], "fabric5":["99"],
	 *                 "unVarianceFields":{["LINING_SPEC":"LINING_SPEC",
	 *                 "LINING_COLOR":"LINING_COLOR"]}}
	 */
	public JSONObject getBatchProdConfigListByVarMat(String inparams) {
		String logMsg = String.format(
				ResManager.loadKDString("调用接口开始，调用参数:%s。", "BatchProConfigFeatureListBusiness_6", "mmc-pdm-business", new Object[0]),
				inparams);
		logger.info(logMsg);
		ProductConifgListBusiness imp = ProductConifgListBusiness.getInstance();
		JSONObject res = new JSONObject();
		// Filled only on the batch path, where it is handed to execBatchCompute.
		List<Long> configCodeList = new ArrayList<>(10);
		try {
			String params = initJsonParam(inparams);
			long startTime = System.currentTimeMillis();
			// 获取是否需要分布式计算的判断值
			boolean isBatchCompute = getIsBatchCompute();
			JSONObject paramsJson = JSONObject.parseObject(params);

			// matId must be a JSON array of ids. It is removed before the parameters travel on,
			// matching clearRedisCache, which also removes matId before it builds its key string.
			List<Long> matidList = JSONObject.parseArray(paramsJson.get("matId").toString(), Long.class);
			paramsJson.remove("matId");
			boolean isEmptyParam = true;
			if (matidList != null && !matidList.isEmpty()) {
				// A missing org gives null from getLong; only a value that cannot be converted is
				// caught, and then orgid stays -1.
				Long orgid = -1L;
				try {
					orgid = paramsJson.getLong("org");
				} catch (Exception e) {
					logger.error("Org error:" + e.getMessage());
				}

				// Duplicate material ids collapse here before the configuration lookup.
				Set<Long> matIdSet = new HashSet<>(matidList.size());
				matIdSet.addAll(matidList);
				// 根据变式物料获取该变式物料下对应的配置物料
				List<Long> matAndConfig = BOMSearchQueryHelper.getAllConfig(matIdSet, orgid);
				// When no configuration materials are found, isEmptyParam stays true and a failed
				// response is returned instead of an exception being thrown.
				if (!matAndConfig.isEmpty()) {
					isEmptyParam = false;
					// Stored as List.toString, for example "[5, 7]", which parses back as a JSON
					// array wherever configCodeList is read.
					paramsJson.put("configCodeList", matAndConfig.toString());
					if (!isBatchCompute) {
						res = imp.getProdConfigListByFeature(paramsJson.toString());
						// 获取变式物料和对应的配置信息code 解析redis
						res = combineRes(res, matIdSet, orgid);
						return res;
					} else {
						logger.info("by execBatchCompute");
						configCodeList.addAll(matAndConfig);
						res = execBatchCompute(paramsJson, configCodeList);
						// 获取变式物料和对应的配置信息code 解析redis
						res = combineRes(res, matIdSet, orgid);

						long enddate = System.currentTimeMillis() - startTime;

						logger.info("getBatchProdConfigListByFeature-end,configCodeList.size ="
								+ configCodeList.size() + ",totalcost:" + enddate + "ms");
					}
				}
			}

			// Reached with isEmptyParam still true when matId was empty or null or no
			// configuration materials were found.
			if (isEmptyParam) {
				res.put("status", "failed");
				// 其他信息封装至data 中
				res.put("data", new JSONObject());
				res.put("msg",
						ResManager.loadKDString("查询结果为空，请检查变式物料或查询时间。", "BatchProConfigFeatureListBusiness_8",
								"mmc-pdm-business", new Object[0]));
			}
			return res;
		} catch (Exception e) {
			res.put("status", "failed");
			res.put("msg", String.format(
					ResManager.loadKDString("接口执行错误：%s。", "BatchProConfigFeatureListBusiness_2", "mmc-pdm-business",
							new Object[0]),
					e.toString()));
			// 其他信息封装至data 中
			res.put("data", new JSONObject());
			throw new KDBizException(e,
					new ErrorCode("parseException", ResManager.loadKDString("接口执行错误。",
							"BatchProConfigFeatureListBusiness_3", "mmc-pdm-business", new Object[0])),
					new Object[] { "" });

		}

	}

	/**
	 * Rewrites only a successful response whose data.configIdKeyList is an ArrayList; any other
	 * response is returned unchanged. Each map value is split by getStringMatAndConfig into
	 * [configuration material id, configuration id]. Every result key starting with "<configid>_" is
	 * copied by changeRedisData to a variant-specific key. For example, key "42_k" with mapping 7
	 * -> [9, 42] becomes "7_9_42_k". Keys matching no mapping are left out of the new list.
	 */
	private JSONObject combineRes(JSONObject res, Set<Long> matIdSet, Long orgid) {
		String status = res.getString("status");
		if ("success".equals(status)) {
			JSONObject js = res.getJSONObject("data");
			if (js != null) {
				Object configIdKeyListObj = js.get("configIdKeyList");
				if (configIdKeyListObj instanceof ArrayList) {
					String redisCachePath = js.getString("redisCachePath");
					DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
							.getDistributeSessionlessCache(redisCachePath);
					// 获取变式物料和对应的配置物料集合
					// 根据变式物料
					Map<Long, String> varmatAndConfigMat = BOMSearchQueryHelper.getVarmatAndConfigMat(matIdSet, orgid);
					@SuppressWarnings("unchecked")
					List<String> configIdKeyList = (ArrayList<String>) configIdKeyListObj;
					List<String> newConfigIdKeyList = new ArrayList<>(configIdKeyList.size());
					for (String item : configIdKeyList) {
						Iterator<Map.Entry<Long, String>> iterator = varmatAndConfigMat.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<Long, String> obj = iterator.next();
							List<Long> MatidAndConfigid = BOMSearchQueryHelper.getStringMatAndConfig(obj.getValue());

							if (MatidAndConfigid.size() == 2) {
								Long configmatid = MatidAndConfigid.get(0);
								Long configid = MatidAndConfigid.get(1);
								// 认为一定不存在相同的配置号，因此进行替换变式物料
								// 因此替换相应的变式物料和配置物料进行
								if (item.startsWith(configid.toString() + "_")) {
									newConfigIdKeyList
											.add(changeRedisData(cache, item, obj.getKey(), configmatid, configid));
								}
							}
						}
					}
					//删除配置物料下的相应缓存
					cache.remove(configIdKeyList.toArray(new String[0]));
					js.put("configIdKeyList", newConfigIdKeyList);
				}

			}
		}
		return res;
	}

	/**
	 * Reads the cached JSON for rediskey, rewrites its rows through dealVarMatJsonData and stores
	 * it as "<varmatid>_<configmatid>_<rediskey>" with the getRedisTimeOutLong timeout. For
	 * example, varmatid 7, configmatid 9 and key "42_k" give "7_9_42_k". If nothing parses for the
	 * key, nothing is written and the original key is returned.
	 */
	private String changeRedisData(DistributeSessionlessCache cache, String rediskey, Long varmatid, Long configmatid,
			Long configid) {
		String res = rediskey;
		String values = (String) cache.get(rediskey);
		JSONObject configBomInfoJSONObject = (JSONObject) JSON.parse(values);
		if (configBomInfoJSONObject != null) {
			int timeOutLong = getRedisTimeOutLong();
			// 替换变式物料信息
			JSONObject newobj = dealVarMatJsonData(configBomInfoJSONObject, varmatid, configmatid, configid);

			StringBuilder newkeys = new StringBuilder();
			newkeys.append(varmatid);
			newkeys.append('_');
			newkeys.append(configmatid);
			newkeys.append('_');
			newkeys.append(rediskey);
			res = newkeys.toString();
			cache.put(res, newobj.toJSONString(),timeOutLong);
		}

		return res;
	}

	/**
	 * Changes datas in place and returns the same object. In each treeentryentity row, the
	 * prodMatId, entrymaterial_id, entrymaterial and pmaterial values equal to configmatid become
	 * varmatid, and a configcode equal to configid becomes 0. Rows that are not JSON objects, or a
	 * missing tree, are left untouched.
	 */
	private JSONObject dealVarMatJsonData(JSONObject datas, Long varmatid, Long configmatid, Long configid) {
		Object treeobj = datas.get("treeentryentity");
		if (treeobj instanceof JSONArray) {
			JSONArray treeArray = (JSONArray) treeobj;

			for (Object item : treeArray) {
				if (item instanceof JSONObject) {
					JSONObject row = (JSONObject) item;

					if (configmatid.equals(row.get("prodMatId"))) {
						row.put("prodMatId", varmatid);
					}
					if (configmatid.equals(row.get("entrymaterial_id"))) {
						row.put("entrymaterial_id", varmatid);
					}
					if (configmatid.equals(row.get("entrymaterial"))) {
						row.put("entrymaterial", varmatid);
					}
					if (configmatid.equals(row.get("pmaterial"))) {
						row.put("pmaterial", varmatid);
					}
					if (configid.equals(row.get("configcode"))) {
						row.put("configcode", 0L);
					}

				}
			}
		}

		return datas;
	}

	/**
	 * 执行分布式计算
	 */
	public JSONObject execBatchCompute(JSONObject paramsObject, List<Long> configCodeList) {
		// Splits configCodeList into consecutive batches of getOneBatchCount codes. Each batch
		// becomes one event holding the full params JSON, its sublist of codes and a 1-based batch
		// number. After the task runs, the method does not read task output. It builds the keys
		// "<configId>_<paramKeyString>" that callers later read from the cache at getRedisPath.
		// For example, 25 codes with a batch size of 10 give events 1 and 2 of 10 codes each and
		// event 3 of 5.
		BatchTask task = BatchTask.create("ConfigBomExpandByTask");
		task.getCalcId();
		int oneBatchCount = this.getOneBatchCount();
		/** 创建批量分发计算任务 **/
		// 设置计算队列
		task.setQueueName(this.getExpandQueue());
		// 批次任务回调事件类
		task.registBizClass(ConfigBomExpandBatchTaskEvent.class);
		// 批次任务超时时间
		task.setTimeOut(TASKTIMEOUTLONG);
		// Built before the events take their copy of paramsObject: it fills in a missing searchTime,
		// so the events cache under these keys.
		String keyString = getParamKeyString(paramsObject);
		/** 按每批数量分发配置号 **/
		List<Long> batchConfigCodeList = new ArrayList<>(oneBatchCount);
		int size = configCodeList.size();
		// 目标执行的批次数
		int batch = 0;
		for (int i = 0; i < size; i++) {
			Long configId = configCodeList.get(i);
			batchConfigCodeList.add(configId);
			// 如果批量处理任务大于每次拼接任务数目，将本批配置号分发给服务器进行处理
			if (batchConfigCodeList.size() >= oneBatchCount) {
				batch++;
				Map<String, Object> batchParams = new HashMap<String, Object>(16);
				batchParams.put("params", paramsObject.toJSONString());
				// 将未分发的配置号分发至Task中 并且清空
				List<Long> oneConfigCodeList = new ArrayList<>(oneBatchCount);
				oneConfigCodeList.addAll(batchConfigCodeList);
				batchParams.put("configList", oneConfigCodeList);
				batchParams.put("batch", batch);

				// 加入events
				task.addEvent(batchParams);
				batchConfigCodeList.clear();

			}

		}

		// 不足每批数据的记录
		if (batchConfigCodeList.size() > 0) {
			batch++;
			Map<String, Object> batchParams = new HashMap<String, Object>(16);
			batchParams.put("params", paramsObject.toJSONString());
			// 将未分发的配置号分发至Task中 并且清空
			List<Long> oneConfigCodeList = new ArrayList<>(oneBatchCount);
			oneConfigCodeList.addAll(batchConfigCodeList);
			batchParams.put("configList", oneConfigCodeList);
			batchParams.put("batch", batch);

			task.addEvent(batchParams);
			batchConfigCodeList.clear();
		}

		long startTime = System.currentTimeMillis();
		boolean successful = true;

		try {
			logger.info("configBomExpand_BatchTask分布式计算调度开始，[" + configCodeList.size() + "]个配置号分发为共[" + batch + "]个任务...");
			task.startTask();
			logger.info("configBomExpand_BatchTask分布式计算调度结束...");
		} catch (Exception e) {
			logger.error("configBomExpand_BatchTask分布式计算出错：" + e.getMessage(), e);
			successful = false;
		} finally {
			// The task is terminated whether startTask finished or threw.
			task.terminate();
		}
		// A dispatch failure becomes a business exception only after terminate has run, so the
		// caller never gets the key list.
		if (!successful) {
			throw new KDBizException(
					ResManager.loadKDString("BOM配置批量计算失败。请查看日志了解详情。", "BatchProConfigFeatureListBusiness_4",
							"mmc-pdm-business", new Object[0]));
		}
		long enddate = System.currentTimeMillis() - startTime;

		logger.info("configBomExpand_BatchTask分布式计算,configCodeList.size =" + configCodeList.size() + ",cost:" + enddate + "ms");

		JSONObject res = new JSONObject();

		String cacheRedisPath = getRedisPath();

		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);

		JSONObject ret = new JSONObject();
		List<String> configIdKeyList = new ArrayList<>(size);
		// One key per input code, in input order, including duplicates.
		for (Long configId : configCodeList) {
			String configKeyString = String.valueOf(configId) + "_" + keyString;
			configIdKeyList.add(configKeyString);
		}

		ret.put("configIdKeyList", configIdKeyList);
		ret.put("redisCachePath", getRedisPath());

		res.put("status", "success");
		res.put("msg", ResManager.loadKDString("查询成功",
				"BatchProConfigFeatureListBusiness_5", "mmc-pdm-business", new Object[0]));

		res.put("data", ret);

		return res;
	}

	/**
	 * 当未能访问变式入口成功后，进行清理
	 * 
	 * @param params 入参信息
	 */
	public void clearRedisCache(String params) {
		// A null or empty request is a no-op.
		if (params == null || "".equals(params)) {
			return;
		} else {
			// First attempt: rebuild keys of the form
			// "<varmatid>_<configmatid>_<configid>_<paramKey>", the layout changeRedisData writes,
			// from the variant-material mapping, and delete them.
			JSONObject paramsJson = JSONObject.parseObject(params);
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache(getRedisPath());
			try {
				List<Long> matidList = JSONObject.parseArray(paramsJson.get("matId").toString(), Long.class);
				paramsJson.remove("matId");
				Long orgid = paramsJson.getLong("org");
				String varkeyString = getParamKeyString(paramsJson);

				Set<Long> matIdSet = new HashSet<>(matidList.size());
				matIdSet.addAll(matidList);
				Map<Long, String> varmatAndConfigMat = BOMSearchQueryHelper.getVarmatAndConfigMat(matIdSet, orgid);
				List<String> configIdKeyList = new ArrayList<>(varmatAndConfigMat.size());
				List<Long> matAndConfig = new ArrayList<>(varmatAndConfigMat.size());
				Iterator<Map.Entry<Long, String>> iterator = varmatAndConfigMat.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Long, String> obj = iterator.next();

					List<Long> MatidAndConfigid = BOMSearchQueryHelper.getStringMatAndConfig(obj.getValue());
					if (MatidAndConfigid.size() == 2) {
						StringBuilder newkeys = new StringBuilder();
						newkeys.append(obj.getKey());
						newkeys.append('_');
						newkeys.append(MatidAndConfigid.get(0));
						newkeys.append('_');
						newkeys.append(MatidAndConfigid.get(1));
						matAndConfig.add(MatidAndConfigid.get(1));
						newkeys.append('_');
						newkeys.append(varkeyString);
						configIdKeyList.add(newkeys.toString());
					}
				}

				paramsJson.put("configCodeList", matAndConfig.toString());
				cache.remove(configIdKeyList.toArray(new String[0]));

			} catch (Exception e) {
				logger.info("clear varmat redis:" + e.getMessage());
				// Without configuration codes there are no plain keys to clear.
				if (paramsJson.get("configCodeList") == null) {
					return;
				}
				List<Long> configObj = JSONObject.parseArray(paramsJson.get("configCodeList").toString(), Long.class);
				String keyString = getParamKeyString(paramsJson);
				List<String> moveKey = new ArrayList<>(2);
				for (Long ids : configObj) {
					String configKeyString = String.valueOf(ids) + "_" + keyString;

					// 如存在则加入删除对象
					if (isContains(cache, configKeyString)) {
						moveKey.add(configKeyString);
					}
				}
				cache.remove(moveKey.toArray(new String[moveKey.size()]));
			}

		}
	}

	/**
	 * 判断缓存中是否存在该关键字
	 * 
	 * @param cache 缓存对象
	 * @param configKeyString 关键字
	 * @return boolean
	 */
	public boolean isContains(DistributeSessionlessCache cache, String configKeyString) {
		return cache.contains(configKeyString);
	}

}
