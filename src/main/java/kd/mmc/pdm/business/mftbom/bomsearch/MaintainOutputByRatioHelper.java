/*
 * Adjusts BOM expansion rows whose BOM type is marked as percent-based so that their quantities
 * account for co-product output ratios. execute runs only when the expand definition
 * isallocatepercent is true and at least one such BOM type exists. It splits the rows on the type
 * column, looks up for each affected BOM the summed co-product output percent valid at queryTime,
 * and left-joins it onto those rows. MaintainOutputByRatioMapFunction then rescales numerator and
 * commonused. Rows of other types pass through unchanged and are unioned back with the adjusted
 * ones.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Input;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.util.ConvertUtils;

public class MaintainOutputByRatioHelper {
	public static DataSet execute(DataSet dataSet,
								  Map<String, TreeMap<Integer, Object>> bomExpandDefMap,
								  BigDecimal demandCount,
								  Date queryTime) {

		// Either early return hands back the input dataset untouched.
		if (!test(bomExpandDefMap)) {
			return dataSet;
		}

		Set<Object> bomTypeIds = getBomTypeIds();
		if (bomTypeIds.isEmpty()) {
			return dataSet;
		}

		RowMeta rowMeta = dataSet.getRowMeta();
		Algo algo = Algo.create("maintainOutputByRatio");

		// Split the dataset into 2 different datasets.
		DataSetBuilder oldDataSetBuilder = algo.createDataSetBuilder(rowMeta);
		DataSetBuilder newDataSetBuilder = algo.createDataSetBuilder(rowMeta);
		// Rows are routed by whether their type value is one of the percent BOM type ids.
		int bomTypeIndex = rowMeta.getFieldIndex("type");
		for (Row row : dataSet) {
			if (bomTypeIds.contains(row.get(bomTypeIndex))) {
				newDataSetBuilder.append(row);
			} else {
				oldDataSetBuilder.append(row);
			}
		}

		DataSet oldDataSet = oldDataSetBuilder.build();
		DataSet newDataSet = newDataSetBuilder.build();
		if (!newDataSet.isEmpty()) {
			newDataSet = doMaintainOutputByRatio(newDataSet, demandCount, queryTime);
		}

		// Both parts have the source columns only, since the map function drops the joined ratio
		// column.
		return oldDataSet.union(newDataSet);
	}

	/**
	 * Conditions to do "Maintain output by ratio" operation.
	 *
	 * @param bomExpandDefMap expand definitions
	 * @return true or false
	 */
	private static boolean test(Map<String, TreeMap<Integer, Object>> bomExpandDefMap) {
		TreeMap<Integer, Object> map = bomExpandDefMap.get("isallocatepercent");
		// The flag is read from entry 1 of the isallocatepercent definition; a missing definition
		// means no adjustment.
		return map != null && ConvertUtils.toBoolean(map.get(1));
	}

	/**
	 * Adjust the commonused according to the old output ratio (entryoutputratio) and new output ratio(outputratio).
	 *
	 * @param dataSet      input dataset (BOM new type only)
	 * @param demandCount  demand count
	 * @param queryTime    search time
	 * @return dataset
	 */
	private static DataSet doMaintainOutputByRatio(DataSet dataSet, BigDecimal demandCount, Date queryTime) {
		DataSet outputRatioDataSet = getOutputRatioDataSet(dataSet, queryTime);
		RowMeta sourceRowMeta = dataSet.getRowMeta();
		// Source columns are selected first in their original order, so their indexes are
		// unchanged in the joined RowMeta. A BOM with no co-product entry valid at queryTime finds
		// no match and gets a null entryoutputratio.
		dataSet = dataSet.leftJoin(outputRatioDataSet)
				.on("bomId", "id")
				.select(sourceRowMeta.getFieldNames(),
						new String[]{"entryoutputratio"})
				.finish();
		// The map function reads indexes from the joined RowMeta but outputs only the source
		// columns.
		return dataSet.map(new MaintainOutputByRatioMapFunction(sourceRowMeta, dataSet.getRowMeta(), demandCount));
	}

	/**
	 * Get current output ratio.
	 *
	 * @param dataSet   BOM information
	 * @param queryTime search time
	 * @return dataset
	 */
	private static DataSet getOutputRatioDataSet(DataSet dataSet, Date queryTime) {

		Set<Long> bomIds = new HashSet<>(16);
		List<Input> inputs = new ArrayList<>(10);

		int bomIdIndex = dataSet.getRowMeta().getFieldIndex("bomId");
		// A copy is iterated so that dataSet itself is still available for the join that follows.
		for (Row row : dataSet.copy()) {
			bomIds.add(row.getLong(bomIdIndex));
			// BOM ids are queried in batches of 5000; for example, 12000 distinct ids give three
			// inputs of 5000, 5000 and 2000.
			if (bomIds.size() == 5000) {
				inputs.add(buildBomInput(bomIds, queryTime));
				bomIds.clear();
			}
		}
		if (!bomIds.isEmpty()) {
			inputs.add(buildBomInput(bomIds, queryTime));
		}

		DataSet resultSet = Algo.create("getOutputRatioDataSet")
				.createDataSet(inputs.toArray(new Input[0]));
		// Sums the output percent of all valid co-product entries per BOM into one
		// entryoutputratio row per id.
		return resultSet.groupBy(new String[]{"id"})
				.sum("entryoutputratio").finish();
	}

	private static Input buildBomInput(Set<Long> bomIds, Date queryTime) {
		final String selectFields =
				"id, " +
				"copentry.outputpercent entryoutputratio";
		final QFilter[] filters =
				new QFilter[]{new QFilter("id", "in", new ArrayList<>(bomIds)),
						new QFilter("copentry.copentryvaliddate", "<=", queryTime),
						new QFilter("copentry.copentryinvaliddate", ">=", queryTime)};
		return new OrmInput("buildBomInput", "pdm_mftbom", selectFields, filters);
	}

	private static Set<Object> getBomTypeIds() {
		// Percent BOM types are those with ispercent equal to "1", loaded through the cache; an
		// empty result disables the adjustment.
		final QFilter[] filters = new QFilter[]{new QFilter("ispercent", "=", "1")};
		Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(
				"mpdm_bomtype",
				"id",
				filters);
		return cache.isEmpty() ? Collections.<Object>emptySet() : cache.keySet();
	}

	private static class MaintainOutputByRatioMapFunction extends MapFunction {

		private static final long serialVersionUID = 2904275150427963893L;

		/**
		 * These are indexes into the joined RowMeta; because the source columns come first, the
		 * same indexes are valid in the output array.
		 */
		private final int numeratorIndex;
		private final int denominatorIndex;
		private final int outputRatioIndex;
		private final int standardUsageIndex;
		private final int entryOutputRatioIndex;
		private final RowMeta sourceRowMeta;
		private final BigDecimal demandCount;

		MaintainOutputByRatioMapFunction(RowMeta sourceRowMeta, RowMeta rowMeta, BigDecimal demandCount) {
			this.demandCount = demandCount;
			this.sourceRowMeta = sourceRowMeta;
			this.outputRatioIndex = rowMeta.getFieldIndex("outputratio");
			this.standardUsageIndex = rowMeta.getFieldIndex("commonused");
			this.numeratorIndex = rowMeta.getFieldIndex("entryqtynumerator");
			this.denominatorIndex = rowMeta.getFieldIndex("entryqtydenominator");
			this.entryOutputRatioIndex = rowMeta.getFieldIndex("entryoutputratio");
		}

		@Override
		public Object[] map(Row row) {
			// Copy the source fields.
			Object[] values = new Object[sourceRowMeta.getFieldCount()];
			for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
				values[i] = row.get(i);
			}
			BigDecimal outputRatio = ConvertUtils.toBigDecimal(row.get(outputRatioIndex));
			BigDecimal sumOutputRatio =  ConvertUtils
					.toBigDecimal(row.get(entryOutputRatioIndex)).add(outputRatio);
			// When the co-product and own ratios sum to zero, or the own ratio, the divisor below,
			// is zero, the row is left as it was.
			if (sumOutputRatio.compareTo(BigDecimal.ZERO) == 0 || outputRatio.compareTo(BigDecimal.ZERO) == 0) {
				return values;
			}

			// Update the numerator according to the rule(numerator = numerator * (old output ratio + new output ratio) / new output ratio).
			BigDecimal numerator = ConvertUtils.toBigDecimal(row.get(numeratorIndex));
			// Example: numerator 2, outputratio 80 and entryoutputratio 20 give a sum of 100 and a
			// numerator of 2 × 100 / 80 = 2.5, kept to 10 decimals with half-up rounding.
			numerator = numerator.multiply(sumOutputRatio).divide(outputRatio, 10, RoundingMode.HALF_UP);
			values[numeratorIndex] = numerator;

			// Update the commonused according to the rule (commonused = (demandCount * numerator) / denominator).
			BigDecimal denominator = ConvertUtils.toBigDecimal(row.get(denominatorIndex));
			// Continuing the example, demandCount 10 and denominator 1 give commonused 2.5 × 10 /
			// 1 = 25.
			values[standardUsageIndex] = numerator.multiply(demandCount)
					.divide(denominator, 10, RoundingMode.HALF_UP);
			return values;
		}

		@Override
		public RowMeta getResultRowMeta() {
			return sourceRowMeta;
		}
	}
}
