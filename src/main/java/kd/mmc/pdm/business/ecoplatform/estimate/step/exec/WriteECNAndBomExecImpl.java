/*
 * Writes estimate results back to the ECO BOM entry table in one new transaction. It reads result
 * rows and the current entry values, works out each entry's effective status, actual time and used
 * quantity, and batch-updates only entries whose values changed. It also saves change logs and
 * passes the changed entries on to EcoUtils for dependent updates. On any failure it rolls back
 * and stamps the error on every result row. When caching is on, it adds the error count and the
 * entry ids that follow the ECO type's auto-update-order flag to shared cache values.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEcoLogUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class WriteECNAndBomExecImpl extends EcoEstimateBaseStep {

	private static final Log log = LogFactory.getLog(WriteECNAndBomExecImpl.class);

	/**
	 * The four statements bind parameters in their column order; the Object[] rows built in exec
	 * must match them, ending with the entry id or result id.
	 */
	private static final String updateSql1 = " update t_fmm_ecobomentry set facttime = ?,fusedqty = ?,festimatestatus = ? where fentryid  = ? ";
	private static final String updateSql2 = " update t_fmm_ecobomentry set fusedqty = ? ,festimatestatus = ? where fentryid  = ? ";
	private static final String updateSql3 = " update t_fmm_ecobomentry set fvaliddate = ?,facttime = ?,fusedqty = ?,festimatestatus = ? where fentryid  = ? ";
	private static final String updateSql4 = " update T_PDM_ESTIMATERESULT set fupdateecoresultmsg = ?,FUPDATEECORESULT = ? where fid  = ? ";

	/**
	 * getInstance creates this shared instance on its first call and returns the same object on
	 * every later call.
	 */
	private static WriteECNAndBomExecImpl impl = null;

	public static WriteECNAndBomExecImpl getInstance() {
		if (impl == null) {
			impl = new WriteECNAndBomExecImpl();
		}
		return impl;
	}

	/**
	 * Returns a map with "success" and "ecoBomEntryIdSet"; the set is emptied when writing fails,
	 * so callers never get ids from a rolled-back batch.
	 */
	public Map<String, Object> exec(ExecutionEnv env, DynamicObject runLog, Map<String, String> envCacheMap,
			Set<Long> resultIdSet, final List<DynamicObject> sameBatchResultList, boolean isCache) {
		if (env != null) {
			this.init(env);
			envCacheMap = env.getParams();
		} else {
			this.init(runLog);
		}
		List<DynamicObject> resultList = new ArrayList<>(16);
		// A non-empty id set takes priority and reloads the rows from the database; otherwise the
		// caller's already-loaded list is used as is.
		if (resultIdSet != null && !resultIdSet.isEmpty()) {
			QFilter qfilter = new QFilter("id", "in", resultIdSet);
			DynamicObjectCollection resultColl = QueryServiceHelper.query("pdm_ecoestimate_result",
					getResultSelectPropertirs(), new QFilter[] { qfilter });
			for (DynamicObject result : resultColl) {
				resultList.add(result);
			}
		} else {
			resultList.addAll(sameBatchResultList);
		}
		int size = resultList.size();

		List<Object[]> paramList1 = new ArrayList<>(size);
		List<Object[]> paramList2 = new ArrayList<>(size);
		List<Object[]> paramList3 = new ArrayList<>(size);
		Set<Long> ecoBomEntryIdSet = new HashSet<>(size);

		// These stay empty unless a catch block fills them, and an empty detail string is later
		// read as success.
		String errorDetialString = "";
		String errorSimpleString = "";

		Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);

		// logger
		final DynamicObject firstResult = resultList.get(0);
		String logremark = String.format(
				ResManager.loadKDString("工程变更评估运算：%1$s。", "EcoEstimateWriteData_2", "mmc-pdm-business", new Object[0]),
				new Object[] { firstResult.getString("billno") });
		// A separate transaction lets this batch roll back without affecting the caller's
		// transaction.
		try (TXHandle required = TX.requiresNew("mmc-pdm-EcoEstimateWriteData");) {
			String ecnBills = "";
			try {
				Set<Long> updateOthersEntryIdSet = new HashSet<>(size);

				List<DynamicObject> ecoRecordLogList = new ArrayList<>(size);
				Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(size);

				Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);
				// The first pass only gathers entry ids, so all current entry values can be read
				// in one query instead of one per result.
				for (int i = 0; i < size; i++) {
					DynamicObject result = resultList.get(i);
					if (isExceptionError(result)) {
						continue;
					}
					Long entryId = result.getLong("ecobomentryid");
					allEcoBomEntryIdSet.add(entryId);
				}
				Map<Long, DynamicObject> entryMap = new HashMap<>(16);
				if (!allEcoBomEntryIdSet.isEmpty()) {
					DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecobom_entryf7",
							"entryid,acttime,estimatestatus,usedqty",
							new QFilter[] { new QFilter("entryid", "in", allEcoBomEntryIdSet) });
					for (DynamicObject bomentry : coll) {
						entryMap.put(bomentry.getLong("entryid"), bomentry);
					}
				}

				for (int i = 0; i < size; i++) {
					DynamicObject result = resultList.get(i);
					if (isExceptionError(result)) {
						continue;
					}
					ecnBills += result.getString("supplybillno") + ";";
					Long entryId = result.getLong("ecobomentryid");

					Date actTime = getActTime(result);
					String estimateStatus = result.getString("estimatestatus");
					String oldEstimateStatus = result.getString("oldestimatestatus");
					Date oldActTime = result.getDate("initacttime");

					// Status falls back from the new value to the old one, then to "A" if both are
					// empty.
					if (StringUtils.isEmpty(estimateStatus)) {
						estimateStatus = oldEstimateStatus;
					}
					if (StringUtils.isEmpty(estimateStatus)) {
						estimateStatus = "A";
					}

					Long ecoTypeId = getEcoTypeId(result);

					// The old status can override the computed one: "C" always stays "C", and "B"
					// turns a computed "A" into "B". For example, old "B" with computed "A" gives
					// "B", but old "B" with computed "C" keeps "C".
					if ("C".equals(oldEstimateStatus)) {
						estimateStatus = "C";
					} else if ("B".equals(oldEstimateStatus)) {
						if ("A".equals(estimateStatus)) {
							estimateStatus = "B";
						}
					}

					BigDecimal oldUseQty = result.getBigDecimal("useqty");
					BigDecimal useQty = getUseQty(result);

					// BOM
					DynamicObject ecoBomEntry = entryMap.get(entryId);
					// When the entry exists, the comparison uses its live values instead of the
					// result's initial snapshot, so an entry already holding the new values is not
					// rewritten.
					if (ecoBomEntry != null) {
						oldUseQty = ecoBomEntry.getBigDecimal("usedqty");
						oldActTime = ecoBomEntry.getDate("acttime");
						oldEstimateStatus = ecoBomEntry.getString("estimatestatus");
					}

					// 更新
					if (PlatformUtils.isDiffDate(oldActTime, actTime)
							|| PlatformUtils.isDiffString(oldEstimateStatus, estimateStatus)
							|| PlatformUtils.isDiffBigdecimal(oldUseQty, useQty)) {
						// With no actual time, only quantity and status are written and the stored
						// time is left unchanged. With a time, entry mode "A" also sets the valid
						// date to that time.
						if (actTime == null) {
							paramList2.add(new Object[] { useQty, estimateStatus, entryId });
						} else {
							if ("A".equals(result.getString("entrymode"))) {
								paramList3.add(new Object[] { actTime, actTime, useQty, estimateStatus, entryId });
							} else {
								paramList1.add(new Object[] { actTime, useQty, estimateStatus, entryId });
							}
						}
						// Only entries that were actually rewritten are passed to the
						// dependent-data updates below.
						updateOthersEntryIdSet.add(entryId);
						addEcoLog(result, ecoRecordLogMap, ecoRecordLogList, logremark, actTime, estimateStatus);
					}
					// This check is separate from the change check. An entry with an actual time
					// whose ECO type has autoupdateorder set is reported even if nothing was
					// written for it.
					if ((actTime != null) && (!PlatformUtils.isNullLong(ecoTypeId)) && isUpdateOrder(ecoTypeId, ecoTypeMap)) {
						ecoBomEntryIdSet.add(entryId);
					}
				}

				// Only the last batch that ran is recorded. For example, if lists 1 and 3 both
				// run, execTag ends at 3.
				int execTag = 0;

				if (!paramList1.isEmpty()) {
					DB.executeBatch(scmDBRoute, updateSql1, paramList1);
					execTag = 1;
				}
				if (!paramList2.isEmpty()) {
					DB.executeBatch(scmDBRoute, updateSql2, paramList2);
					execTag = 2;
				}
				if (!paramList3.isEmpty()) {
					DB.executeBatch(scmDBRoute, updateSql3, paramList3);
					execTag = 3;
				}
				// Logs are saved in the same transaction as the SQL updates, so a rollback
				// discards them too.
				if (!ecoRecordLogList.isEmpty()) {
					SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
							OperateOption.create());
				}

				// updateRefDataActtime returns the related entries it changed, and those are then
				// passed to updateMftBomData.
				if (!updateOthersEntryIdSet.isEmpty()) {
					List<DynamicObject> othersEcoBomEntryList = EcoUtils.updateRefDataActtime(updateOthersEntryIdSet,
							"estimatecompute", logremark);

					EcoUtils.updateMftBomData(othersEcoBomEntryList, "estimatecompute");
				}
				log.info("----------WriteECNAndBomExecImpl.success:" + ecnBills + ",execTag=" + execTag);
			} catch (KDException e) {
				log.error(e);
				errorDetialString = getExceptionString(e);
				errorSimpleString = getExceptionSampleString(e);
				log.info("----------WriteECNAndBomExecImpl.error:" + ecnBills + ",errorSimpleString=" + errorSimpleString);
				// Both catch blocks handle the error the same way. The error is logged, turned
				// into detail and short strings, and the transaction is marked for rollback.
				required.markRollback();
			} catch (Exception e) {
				log.error(e);
				errorDetialString = getExceptionString(e);
				errorSimpleString = getExceptionSampleString(e);
				log.info("----------WriteECNAndBomExecImpl.error:" + ecnBills + ",errorSimpleString=" + errorSimpleString);
				required.markRollback(); 
			}
		}
		Map<String, Object> retMap = new HashMap<>(16);
		int errorCount = 0;
		// This runs after the transaction block has closed, so the error text is written to the
		// result rows even though the data changes were rolled back.
		if (!StringUtils.isEmpty(errorDetialString)) {// 异常
			this.updateErrorInfo(resultList, errorDetialString, errorSimpleString);
			errorCount = resultList.size();
			// After a failure every result counts as failed, and no entry ids are reported.
			ecoBomEntryIdSet.clear();
			retMap.put("success", false);
		} else {// 成功
			retMap.put("success", true);
		}
		retMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);

		if (isCache) {
			int redisTimeLong = getRedisTimeLong();
			// 更新运算失败数量
			if (errorCount > 0) {
				// The cached failure count is cumulative. For example, a cached value of 3 plus 5
				// failures in this batch stores "8". The lock keeps concurrent batches from losing
				// each other's counts.
				String errorDataAmountCacheStr = getWriteECNErrorCountCacheString();
				String lockKey = "ecoestimate:" + errorDataAmountCacheStr;
				DLock lock = DLock.create(lockKey, lockKey);
				lock.lock();
				try {
					errorCount += getIntegerCacheValue(errorDataAmountCacheStr);
					setCacheValue(envCacheMap, errorDataAmountCacheStr, String.valueOf(errorCount), redisTimeLong);
				} finally {
					lock.unlock();
				}
			}

			// 写顺延切换生效信息
			if (!ecoBomEntryIdSet.isEmpty()) {
				String lockCacheStr = getEffectOrderIdCacheString();
				String lockKey = "ecoestimate:" + lockCacheStr;
				// The distributed lock makes the read-merge-write of the shared id list atomic
				// across concurrent batches, so ids from one batch are not overwritten by another.
				DLock lock = DLock.create(lockKey, lockKey);
				lock.lock();
				try {
					String oldDatas = getCacheValue(lockCacheStr);
					Set<Long> allEcoBomEntryIdSet = new HashSet<>(64);
					allEcoBomEntryIdSet.addAll(ecoBomEntryIdSet);
					if (!StringUtils.isEmpty(oldDatas)) {
						Set<Long> cacheEcoBomEntryIdSet = PlatformUtils.ParseStringToLongSet(oldDatas);
						if (cacheEcoBomEntryIdSet != null && !cacheEcoBomEntryIdSet.isEmpty()) {
							allEcoBomEntryIdSet.addAll(cacheEcoBomEntryIdSet);
						}
					}
					// The merged set is stored in Set.toString() form, the same text that
					// ParseStringToLongSet reads back above.
					setCacheValue(envCacheMap, lockCacheStr, allEcoBomEntryIdSet.toString(), getRedisTimeLong());
				} finally {
					lock.unlock();
				}
			}
		}
		return retMap;
	}

	/**
	 * Every result row gets the same short and detail message, even rows that were skipped as
	 * exception errors.
	 */
	public void updateErrorInfo(List<DynamicObject> resultList, String detialErrorString, String simpleErrorString) {
		List<Object[]> paramList = new ArrayList<>(resultList.size());
		for (DynamicObject dy : resultList) {
			Long resultId = dy.getLong("id");
			paramList.add(new Object[] { simpleErrorString, detialErrorString, resultId });
		}
		DB.executeBatch(scmDBRoute, updateSql4, paramList);
	}

	/**
	 * Only the first 240 characters of the message are kept before it is put into the localized
	 * "failed" template; a null message is formatted as is.
	 */
	public String getExceptionSampleString(final Exception ex) {
		String msg = ex.getMessage();
		if ((msg != null) && (msg.length() > 240)) {
			msg = msg.substring(0, 240);
		}
		return String.format(ResManager.loadKDString("失败:%1$s。", "EcoEstimateWriteData_3", "mmc-pdm-business", new Object[0]), new Object[] { msg });
	}

	/**
	 * Text longer than 1999 characters is cut to 1998. For example, 2500 characters become 1998,
	 * while exactly 1999 characters are kept whole.
	 */
	public String getExceptionString(final Exception ex) {
		String sOut = PlatformUtils.getExceptionString(ex);
		if (sOut.length() > 1999) {
			sOut = sOut.substring(0, 1998);
		}
		return sOut;
	}

	/**
	 * The log compares against the result's initial time and status, not the live entry values,
	 * and ignores quantity. A change in quantity alone therefore writes no log.
	 */
	private void addEcoLog(final DynamicObject result, final Map<String, DynamicObject> ecoRecordLogMap,
			final List<DynamicObject> ecoRecordLogList, String logremark, Date newActTime, String newEstimatestatus) {
		Date oldActTime = result.getDate("initacttime");
		String oldEstimateStatus = result.getString("oldestimatestatus");
		if (PlatformUtils.isDiffDate(oldActTime, newActTime)
				|| PlatformUtils.isDiffString(oldEstimateStatus, newEstimatestatus)) {
			AddEcoLogUtils.addEcoLogByEstimate(result, ecoRecordLogMap, ecoRecordLogList, logremark, oldActTime,
					oldEstimateStatus, newActTime, newEstimatestatus);
		}
	}

	/**
	 * The after-estimate time is preferred, and the initial time is used when the after value is
	 * null.
	 */
	private Date getActTime(DynamicObject result) {
		return (result.getDate("afteracttime") == null) ? result.getDate("initacttime") : result.getDate("afteracttime");
	}

	/**
	 * No fallback is applied here; a null quantity goes straight into the comparison and the SQL
	 * parameter.
	 */
	private BigDecimal getUseQty(DynamicObject result) {
		return result.getBigDecimal("afteruseqty");
	}

	/**
	 * The field may hold a loaded object or a raw id. A missing value gives 0L, which exec tests
	 * with isNullLong before looking up the type.
	 */
	private Long getEcoTypeId(DynamicObject result) {
		Object ecoType = result.get("ecotype");
		if (ecoType == null) {
			return 0L;
		}
		if (ecoType instanceof DynamicObject) {
			return ((DynamicObject) ecoType).getLong("id");
		}
		return (Long) ecoType;
	}

	/**
	 * 判断更新顺延，切换生效
	 */
	private boolean isUpdateOrder(Long ecoTypeId, Map<Long, DynamicObject> ecoTypeMap) {
		// The map passed in from exec lives for the whole loop, so each ECO type is loaded at most
		// once per batch. A null map only caches for this single call.
		if (ecoTypeMap == null) {
			ecoTypeMap = new HashMap<>(16);
		}
		DynamicObject ecoType = ecoTypeMap.get(ecoTypeId);
		if (ecoType == null) {
			ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoTypeId, "pdm_ecotype");
			ecoTypeMap.put(ecoTypeId, ecoType);
		}
		return ecoType.getBoolean("autoupdateorder");
	}

}
