/*
 * Shared helpers of the PDM module: the rows of a DataSet as mutable maps keyed by field name, and
 * such maps back as a DataSet of a given row meta.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.common.bom.bean.Fraction;

public class MMCUtils {

	/**
	 * Reads the rows left in the DataSet into maps keyed by its field names (as the row meta spells
	 * them), each value as the row holds it; a null DataSet gives an empty list.
	 */
	public static List<Map<String, Object>> parseToList(DataSet dataSet) {
		List<Map<String, Object>> list = new ArrayList<>(16);
		if (dataSet == null) {
			return list;
		}
		String[] names = dataSet.getRowMeta().getFieldNames();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Map<String, Object> map = new LinkedHashMap<>(names.length * 2);
			for (int i = 0; i < names.length; i++) {
				map.put(names[i], row.get(i));
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * A DataSet of the row meta, one row per map, each column taken from the map by its field name
	 * (null when the key is absent). The owner (a name, a class or an object) names the algo key.
	 */
	public static DataSet parseToDataSet(Object owner, List<Map<String, Object>> dataList, RowMeta rowMeta) {
		String algoKey = owner instanceof String ? (String) owner
				: (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getName();
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
		String[] names = rowMeta.getFieldNames();
		for (Map<String, Object> map : dataList) {
			Object[] values = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				values[i] = map.get(names[i]);
			}
			builder.append(values);
		}
		return builder.build();
	}

	/** a / b to 34 digits (exact when it terminates); 0 when a or b is missing or b is 0. */
	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		if (a == null || b == null || b.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return a.divide(b, MathContext.DECIMAL128);
	}

	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return a.multiply(b);
	}

	/** a x b / c, as divide does it. */
	public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
		return divide(a == null || b == null ? null : a.multiply(b), c);
	}

	/** As parseToList; the list is not shared between threads. */
	public static List<Map<String, Object>> parseNonSyncronizedToList(DataSet dataSet) {
		return parseToList(dataSet);
	}

	public static Set<Map<String, Object>> parseToSet(DataSet dataSet) {
		return new LinkedHashSet<>(parseToList(dataSet));
	}

	/**
	 * The workstation mode of the BOM expansions: true (PDM parameter "NewWorkStationMode") splits rows
	 * after the filters by WorkStationSplitBusiness along their material path; false splits each child
	 * as it is read.
	 */
	public static boolean isNewWsMode() {
		return PdmParamSetHelper.getBooleanParamValue("NewWorkStationMode");
	}

	/** A shallow copy that keeps the key order. */
	public static Map<String, Object> mapCopy(Map<String, Object> map) {
		return new LinkedHashMap<>(map);
	}

	/** The replacement quantity (a/d) x (b/e) x (c/f) as the fraction a*b*c / (d*e*f). */
	public static Fraction replaceMultiply(BigDecimal a, BigDecimal b, BigDecimal c,
			BigDecimal d, BigDecimal e, BigDecimal f) {
		return new Fraction(a.multiply(b).multiply(c), d.multiply(e).multiply(f));
	}

	/** (a/d) x (b/e) / (c/f) as the fraction a*b*f / (d*e*c). */
	public static Fraction replaceMultiplyAndDivide(BigDecimal a, BigDecimal b,
			BigDecimal c, BigDecimal d, BigDecimal e, BigDecimal f) {
		return new Fraction(a.multiply(b).multiply(f), d.multiply(e).multiply(c));
	}
}
