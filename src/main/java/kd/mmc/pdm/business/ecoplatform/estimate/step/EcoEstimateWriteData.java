/*
 * Loads the estimate results of the current calculation log whose exceptiontype is A or B. It
 * groups them into batches whose rows must be written together, then writes each batch back to ECN
 * and BOM. Writing runs either as events of a BatchTask on a consumer queue or serially through
 * WriteECNAndBomExecImpl, depending on the batch-compute setting. Afterwards it updates the log's
 * data amount and returns a summary with counts and elapsed time. In serial mode it also caches
 * the affected eco BOM entry ids under the effect-order key.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.WriteECNAndBomExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 评估数据结果回写
 */
public class EcoEstimateWriteData extends EcoEstimateBaseStep {
	private final static Log log = LogFactory.getLog(EcoEstimateWriteData.class);

	/**
	 * Returns a localized message when there are no results. A failed task run is thrown as a
	 * KDBizException rather than returned.
	 */
	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		super.doWork(env, stepIdx);
		// Only results of this execution's context id are written.
		QFilter qfilter = new QFilter("ecocallog.id", "=", env.getCtxId());
		qfilter.and(new QFilter("exceptiontype", "in", Arrays.asList("A", "B")));
		DynamicObjectCollection resultColl = QueryServiceHelper.query("pdm_ecoestimate_result",
				getResultSelectPropertirs(),
				new QFilter[] { qfilter });
		if (resultColl == null || resultColl.isEmpty()) {
			return ResManager.loadKDString("未找到评估结果数据。",
					"EcoEstimateWriteData_0", "mmc-pdm-business");
		}

		// 获取计算量，更新计算日志计算量
		int dataAmount = resultColl.size();
		Map<String, List<DynamicObject>> sameBatchMap = initSameBatchData(resultColl);
		boolean isBatchCompute = isBatchCompute();
		int batchCount = getWriteECNBatchCount();
		// Task mode needs both batch computing switched on and a positive ECN batch count.
		// Otherwise every batch is written serially in this thread.
		boolean isByTask = isBatchCompute && batchCount > 0;

		long startTime=System.currentTimeMillis();
		Set<Long> ecoBomEntryIdSet = new HashSet<>(64);
		int errorcount = 0;
		if (isByTask) {
			// Each batch becomes one event that carries its result ids, the environment params,
			// the run log and a 1-based batch number. The events are handled by the registered
			// EstimateBatchTaskEvent class.
			BatchTask task = BatchTask.create("EcoEstimateWriteData");
			String taskId = task.getCalcId();
			task.setQueueName(getConsumerQueue());
			task.registBizClass(EstimateBatchTaskEvent.class);
			task.setTimeOut(TASKTIMEOUTLONG);

			// 写入任务
			int batch = 0;
			int allDataSize = 0;
			for (Entry<String, List<DynamicObject>> entry : sameBatchMap.entrySet()) {
				Set<Long> resultIdSet = getResultIdSet(entry.getValue());
				batch++;
				allDataSize = allDataSize + resultIdSet.size();
				Map<String, Object> batchParams = new HashMap<>(16);
				batchParams.put("resultidset", resultIdSet);
				batchParams.put("envCacheMap", env.getParams());
				batchParams.put("taskname", "Estimate_WriteData");
				batchParams.put("runLog", env.getRunLog());
				batchParams.put("batch", batch);
				task.addEvent(batchParams);
			}

			addTaskLog(taskId);

			// 提交任务：启动任务
			boolean successful = true;
			String errorMsg = "";
			// The task is terminated whether or not it started cleanly. A start failure is kept as
			// text and rethrown after termination.
			try {
				task.startTask();
			} catch (Exception e) {
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			} finally {
				task.terminate();
			}

			// 判断任务是否完成
			if (!successful) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("工程变更评估结果反写ECN及BOM存在失败，详情请查看日志。%1$s",
								"EcoEstimateWriteData_5", "mmc-pdm-business"), errorMsg));
			}

			// In task mode the error count is read from the write-ECN error cache key instead of
			// being counted here.
			errorcount = getIntegerCacheValue(getWriteECNErrorCountCacheString());

			// The cached effect-order ids are only logged here. ecoBomEntryIdSet stays empty, so
			// nothing is written to that key again in task mode.
			String oldDatas = getCacheValue(getEffectOrderIdCacheString());
			if(!StringUtils.isEmpty(oldDatas)) {
				Set<Long> cacheEcoBomEntryIdSet = PlatformUtils.ParseStringToLongSet(oldDatas);
				log.info("-----------EcoEstimateWriteData----effectOrderEcoBomEntryIds-----from cache----ecoBomEntryIdSet.size:" + cacheEcoBomEntryIdSet.size());
			}


		} else {//串行
			for (Entry<String, List<DynamicObject>> entry : sameBatchMap.entrySet()) {
				List<DynamicObject> sameBatchResultList = entry.getValue();
				// A failed batch counts all of its rows as errors. For example, a failing batch of
				// 3 results adds 3 to errorcount, and its entry ids are not collected.
				Map<String, Object> retMap = WriteECNAndBomExecImpl.getInstance().exec(env, null, null, null, sameBatchResultList,false);
				boolean isSuccess = (boolean) retMap.get("success");
				if (!isSuccess) {
					errorcount = errorcount + sameBatchResultList.size();
					continue;
				}
				Set<Long> succEntryIdSet = (HashSet<Long>) retMap.get("ecoBomEntryIdSet");
				if (!PlatformUtils.isNullSet(succEntryIdSet)) {
					ecoBomEntryIdSet.addAll(succEntryIdSet);
				}
			}
		}

		// Timing starts after grouping, so the elapsed time covers only the writing.
		long execTimeLong=System.currentTimeMillis()-startTime;
		// 更新计算日志计算量
		updateLogCount(stepIdx, dataAmount);

		// 返回执行结果
		String resultStr =String.format(
				ResManager.loadKDString("评估结果共“%1$s”条，分“%2$s”个批次进行运算，反写ECN单据发生错误“%3$s”条，更新工程变更单及BOM数据耗时“%4$s”ms。",
						"EcoEstimateWriteData_1", "mmc-pdm-business"), dataAmount,
				sameBatchMap.size(),
				errorcount, execTimeLong);

		// Stores the affected entry ids only after a serial run that collected at least one.
		if (!isByTask && !ecoBomEntryIdSet.isEmpty()) {
			// 缓存受影响的工程变更BOM分录ID
			setCacheValue(env, getEffectOrderIdCacheString(), ecoBomEntryIdSet.toString(), getRedisTimeLong());
			log.info("-----------EcoEstimateWriteData----effectOrderEcoBomEntryIds---------ecoBomEntryIdSet.size:" + ecoBomEntryIdSet.size());

		}

		return resultStr;
	}

	/**
	 * 获取相同批次数据
	 */
	private Map<String, List<DynamicObject>> initSameBatchData(DynamicObjectCollection resultColl) {
		// Batching keys: an ungrouped row goes under "refno_" plus its refno, or under "self_"
		// plus its id when the refno is blank. A grouped row is placed in a second pass using the
		// refnos that its group (supplyentryid plus groupno) collected in the first pass.
		Map<String, List<DynamicObject>> sameBatchMap = new HashMap<>(resultColl.size());

		// 组编码对应的实施号集合
		Map<String, Set<String>> groupNoMap = new HashMap<>(16);

		// 已分配批次的结果ID
		Set<Long> execEndIdSet = new HashSet<>(resultColl.size());

		log.info("------EcoEstimateWriteData.initSameBatchData begin,resultColl.size =" + resultColl.size());

		// 第一遍遍历
		for (DynamicObject result : resultColl) {
			Long resultId = result.getLong("id");
			// A null entryrefno is treated as blank, which sends the row to its own "self_" batch.
			String refno = result.get("entryrefno") == null ? "" : result.getString("entryrefno");
			String groupNo = result.getString("entrygroupno");
			String pentryId = result.getString("supplyentryid");

			String keyString = "";
			if (StringUtils.isEmpty(groupNo)) {
				if (!StringUtils.isEmpty(refno)) {
					keyString = "refno_" + refno;
				} else {
					keyString = "self_" + resultId;
				}
				List<DynamicObject> sameBatchDynamicObjectList = sameBatchMap.get(keyString);
				if (sameBatchDynamicObjectList == null) {
					sameBatchDynamicObjectList = new ArrayList<DynamicObject>(16);
				}

				execEndIdSet.add(resultId);
				sameBatchDynamicObjectList.add(result);
				sameBatchMap.put(keyString, sameBatchDynamicObjectList);
			} else {
				// The first pass only records the group's non-blank refnos here. The grouped row
				// itself is placed in the second pass.
				String groupKeyString = "groupno_" + PlatformUtils.getUnionString(pentryId, groupNo);
				Set<String> refNoSet = groupNoMap.get(groupKeyString);
				if(refNoSet== null) {
					refNoSet = new HashSet<>(16);
				}
				if (!StringUtils.isEmpty(refno)) {
					refNoSet.add(refno);
				}
				groupNoMap.put(groupKeyString, refNoSet);
			}
		}

		// 第二遍遍历
		if (groupNoMap != null && !groupNoMap.isEmpty()) {
			log.info("------EcoEstimateWriteData.initSameBatchData exec groupno,groupNoMap.size =" + groupNoMap.size());
			for (DynamicObject result : resultColl) {

				Long resultId = result.getLong("id");
				// Skips rows already placed in the first pass. A repeated result id is also placed
				// only once.
				if(!execEndIdSet.add(resultId)) {
					continue;
				}

				String refno = result.get("entryrefno") == null ? "" : result.getString("entryrefno");
				String groupNo = result.getString("entrygroupno");
				String pentryId = result.getString("supplyentryid");

				String groupKeyString = "groupno_" + PlatformUtils.getUnionString(pentryId, groupNo);
				Set<String> refNoSet = groupNoMap.get(groupKeyString);
				String keyString = "self_" + resultId;
				// A group without refnos shares one group key. Otherwise its rows join the refno
				// batch of the ungrouped rows. For example, A (no group, R1), B (group G, R1) and
				// C (group G, blank refno) all land in "refno_R1".
				if(refNoSet!=null) {
					if(refNoSet.isEmpty()) {
						keyString = groupKeyString;
					}else {
						if(StringUtils.isEmpty(refno)) {
							// A blank refno borrows one refno of its group. The choice comes from
							// HashSet iteration, so it is arbitrary when the group has several
							// refnos.
							refno = refNoSet.iterator().next();
						}
						keyString = "refno_" + refno;
					}
				}

				List<DynamicObject> sameBatchDynamicObjectList = sameBatchMap.get(keyString);
				if (sameBatchDynamicObjectList == null) {
					sameBatchDynamicObjectList = new ArrayList<DynamicObject>(16);
				}

				sameBatchDynamicObjectList.add(result);
				sameBatchMap.put(keyString, sameBatchDynamicObjectList);
			}
		}

		log.info("------EcoEstimateWriteData.initSameBatchData end,sameBatchMap.size =" + sameBatchMap.size());
		return sameBatchMap;
	}

	/**
	 * 获取一个批次ID列表
	 */
	private Set<Long> getResultIdSet(List<DynamicObject> sameBatchResultList) {
		// Duplicate ids collapse, so an event may carry fewer ids than the batch has rows.
		return sameBatchResultList.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
	}
}
