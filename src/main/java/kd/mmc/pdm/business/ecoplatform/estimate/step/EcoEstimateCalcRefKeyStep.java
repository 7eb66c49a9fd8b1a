/*
 * Turns the cached supply rows of each requirement/supply key into a DataSet and loads the
 * matching eco BOM data from it. It then runs a data-stream graph that adds a refkeytype to each
 * entryrefno, aggregates by unique key and by ref number, and outputs the rows with their ref
 * primary key. Next it reads tranqty and refkey from the pdm_ecobom entries and writes them back
 * as qty and refkey into the same cached JSON arrays. The base class supplies the cache access,
 * the key builders and getLogId. getLogId also names both execution environments, so they stay
 * separate per calculation log.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.DataStreamInput;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.business.ecoplatform.CalculatePendingQtyHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ConvertUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 工程变更平台-评估计算主键标识
 */
public class EcoEstimateCalcRefKeyStep extends EcoEstimateBaseStep {

	/**
	 * Returns an empty string on success. When a check finds no data it returns a localized
	 * message and stops.
	 */
	@Override
	public String doWork(ExecutionEnv execEnv, int stepIndex) {
		// The DataSets built below belong to this Algo context. It is closed on every return path,
		// including the early ones.
		try (AlgoContext ignored = Algo.newContext()) {
			super.doWork(execEnv, stepIndex);
			// 获取缓存数据。
			String supAndReqKeys = getCacheValue(getReqSupCacheString());
			Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
			// With no keys cached, nothing is computed, no log is updated and the cache is left
			// untouched.
			if (supAndReqKeySet.isEmpty()) {
				return ResManager.loadKDString("获取工程变更模型数据为空。",
						"EcoEstimateCalcRefKeyStep_0", "mmc-pdm-business");
			}

			// Each cached JSON object is read by these field names, in this order. A missing key
			// becomes a null column value.
			RowMeta rowMeta = new RowMeta(new Field[] { new Field("qty", DataType.BigDecimalType),
					new Field("refkey", DataType.BooleanType), new Field("ecotypeid", DataType.LongType),
					new Field("entryrefno", DataType.StringType), new Field("ecobomentryid", DataType.LongType) });
			DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getSimpleName()).createDataSetBuilder(rowMeta);
			String[] fieldNames = rowMeta.getFieldNames();
			for (String cacheKeyString : supAndReqKeySet) {
				String supplyKeys = getSupplyCacheString(cacheKeyString);
				String supplys = getCacheValue(supplyKeys);
				JSONArray supplyArray = JSONObject.parseArray(supplys);
				// A key whose cache value is not a JSON array is skipped, so it adds no rows.
				if (supplyArray != null) {
					// The array is walked from its end, so the rows of each key are appended in
					// reverse cache order.
					for (int i = supplyArray.size() - 1; i >= 0; i--) {
						JSONObject jsonObject = supplyArray.getJSONObject(i);
						Object[] values = Arrays.stream(fieldNames)
								.map(jsonObject::get)
								.toArray();
						dataSetBuilder.append(values);
					}
				}
			}

			// ecnDataSet is needed three times: for the BOM lookup, as a copy feeding the stream,
			// and again when the cache is rewritten.
			DataSet ecnDataSet = dataSetBuilder.build();
			DataSet ecoBomDataSet = CalculatePendingQtyHelper.getEcoBomDataSet(ecnDataSet);
			// No eco BOM rows means nothing to aggregate. Only the modify log is written and the
			// cache is not rewritten.
			if (ecoBomDataSet.isEmpty()) {
				CalculatePendingQtyHelper.addModifyLogByPendingQty(getLogId());
				return ResManager.loadKDString("根据实施号获取工程变更BOM数据为空。",
						"EcoEstimateCalcRefKeyStep_1", "mmc-pdm-business");
			}

			// The same input both creates the environment and becomes the BOM stream below.
			DataStreamInput dataStreamInput = new DataStreamInput(ecoBomDataSet);
			ExecutionEnvironment executionEnvironment = ExecutionEnvironmentFactory.getExecutionEnvironment(
					dataStreamInput, "CalcRefPrimaryKey_" + getLogId());
			DataStream ecnDataStream = executionEnvironment.fromInputs(
					new Input[] { new DataSetInput(ecnDataSet.copy()) });
			DataStream ecoTypeDataStream = CalculatePendingQtyHelper.getEcoTypeDataStream(executionEnvironment);
			// Matches ecotypeid to the type id. The result keeps only entryrefno from the left and
			// refkeytype from the right, which is the shape addRefKeyType receives.
			ecnDataStream = ecnDataStream.join(ecoTypeDataStream)
							.on("ecotypeid", "id")
							.select(new String[]{ "entryrefno" }, new String[]{ "refkeytype" })
							.finish();

			DataStream ecoBomDataStream = executionEnvironment.fromInputs(
					new Input[] { dataStreamInput });
			ecoBomDataStream = CalculatePendingQtyHelper.addRefKeyType(ecnDataStream, ecoBomDataStream);
			DataStream aggregatedDataStream = CalculatePendingQtyHelper.aggregateByUniqueKey(ecoBomDataStream);
			aggregatedDataStream = CalculatePendingQtyHelper.aggregateByRefNo(aggregatedDataStream);
			CalculatePendingQtyHelper.outputWithRefPrimaryKey(ecoBomDataStream, aggregatedDataStream, executionEnvironment,
					String.valueOf(getLogId()));
			// Runs the graph built above with a one-hour limit. The cache is rewritten only after
			// this returns.
			executionEnvironment.commit(1, TimeUnit.HOURS);

			// 回写工程变更执行缓存
			resetSupplyCache(execEnv, ecnDataSet, supAndReqKeySet);
			// 更新计算日志状态
			CalculatePendingQtyHelper.addModifyLog(getLogId());

			return "";
		}
	}

	/**
	 * Replaces qty and refkey in every cached supply row with tranqty and refkey of its pdm_ecobom
	 * entry.
	 */
	private void resetSupplyCache(ExecutionEnv executionEnv,
			DataSet ecoDataSet,
			Set<String> supAndReqKeySet) {
		// The underscore aliases keep the entry fields from clashing with the left-side qty and
		// refkey names in the join.
		String selectFields = "entry.id _entryid, entry.tranqty _tranqty, entry.refkey _refkey";
		// Rows with ecobomentryid 0 add no id to the lookup. The ids that remain are queried in
		// batches through an "in" filter on entry.id.
		DataSet ecoBomEntryDataSet = DataSetUtils.batchCreateByInput(ecoDataSet,
				"ecobomentryid",
				row -> !Objects.equals(row.getLong("ecobomentryid"), 0L),
				values -> {
					QFilter[] filters = new QFilter[]{
							new QFilter("entry.id", "in", values)
					};
					return new OrmInput(this.getClass().getSimpleName(),
							"pdm_ecobom",
							selectFields,
							filters);
				});

		DataStreamInput dataStreamInput = new DataStreamInput(ecoDataSet);
		ExecutionEnvironment executionEnvironment = ExecutionEnvironmentFactory.getExecutionEnvironment(
				dataStreamInput, "ResetSupplyCache_" + getLogId());
		DataStream ecoDataStream = executionEnvironment.fromInputs(new Input[]{ dataStreamInput });
		DataStream ecoBomEntryDataStream = executionEnvironment.fromInputs(
				new Input[]{ new DataSetInput(ecoBomEntryDataSet) });

		RowMeta resultRowMeta = ecoDataStream.getRowMeta();
		RowMeta rightRowMeta = ecoBomEntryDataStream.getRowMeta();
		int leftPendingQtyIndex = resultRowMeta.getFieldIndex("qty");
		int leftRefPrimayKeyIndex = resultRowMeta.getFieldIndex("refkey");
		int rightPendingQtyIndex = rightRowMeta.getFieldIndex("_tranqty");
		int rightRefPrimayKeyIndex = rightRowMeta.getFieldIndex("_refkey");

		// A left join keeps every supply row. The result row meta is the left meta, so only the
		// qty and refkey slots are overwritten.
		ecoDataStream = ecoDataStream.leftJoin(ecoBomEntryDataStream)
				.on("ecobomentryid", "_entryid")
				.with(new CommonJoinFunction() {
					private static final long serialVersionUID = 3902318872285692362L;

					@Override
					protected Object[] join(Object[] leftValues, Object[] rightValues) {
						leftValues[leftPendingQtyIndex] = ConvertUtils.toBigDecimal(
								rightValues[rightPendingQtyIndex]);
						leftValues[leftRefPrimayKeyIndex] = ConvertUtils.toBoolean(
								rightValues[rightRefPrimayKeyIndex]);

						return leftValues;
					}

					@Override
					public RowMeta getResultRowMeta() {
						return resultRowMeta;
					}
				});
		// Outputs the joined stream and runs it. The output is then read back by its cache id as
		// the DataSet used to rewrite the cache.
		String cacheId = executionEnvironment.output(ecoDataStream);
		executionEnvironment.commit(1, TimeUnit.HOURS);

		ecoDataSet = executionEnvironment.readDataSet(cacheId);

		doResetSupplyCache(executionEnv, ecoDataSet, supAndReqKeySet);
	}

	private void doResetSupplyCache(ExecutionEnv executionEnv,
			DataSet ecoDataSet,
			Set<String> supAndReqKeySet) {
		List<Map<String, Object>> ecoDataList = MMCUtils.parseToList(ecoDataSet);
		// Indexes the joined rows by ecobomentryid. When two rows share an id, the later one wins:
		// with rows for id 5 in order X then Y, Y is kept.
		Map<Long, Map<String, Object>> ecoBomEntryMap = ecoDataList.stream()
				.collect(Collectors.toMap(
						map -> ConvertUtils.toLong(map.get("ecobomentryid")),
						Function.identity(),
						(v1, v2) -> v2));

		// The cache lifetime comes from a parameter and falls back to 1200 when that is not
		// positive.
		int redisTimeLong = EstimateUtils.getRedisTimeLong();
		for (String cacheKeyString : supAndReqKeySet) {
			String supplyKeys = getSupplyCacheString(cacheKeyString);
			String supplys = getCacheValue(supplyKeys);
			JSONArray supplyArray = JSONObject.parseArray(supplys);
			if (supplyArray == null) {
				continue;
			}

			// Updates the parsed objects in place. A supply row whose ecobomentryid has no joined
			// row keeps its old qty and refkey.
			for (int i = 0; i < supplyArray.size(); i++) {
				JSONObject rawMap = supplyArray.getJSONObject(i);
				Long ecoBomEntryId = ConvertUtils.toLong(rawMap.get("ecobomentryid"));
				Map<String, Object> map = ecoBomEntryMap.get(ecoBomEntryId);

				if (map == null || map.isEmpty()) {
					continue;
				}

				rawMap.put("qty", map.get("qty"));
				rawMap.put("refkey", map.get("refkey"));
			}

			// The whole array is stored again under the same key, even if no row was changed.
			setCacheValue(executionEnv,
					supplyKeys,
					supplyArray.toJSONString(),
					redisTimeLong);
		}
	}

}
