/*
 * BOM version look-ups of the BOM search: which of some BOM versions (bd_bomversion_new) are in
 * force at a date, and, per material, those versions from newest to oldest. A version is in force
 * when it is audited, enabled and its effect date <= date <= invalid date.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOMVersionFilterBusiness {

	private static final String ENTITY_BOMVERSION = "bd_bomversion_new";

	/** The given version ids in force at searchTime. */
	public static Set<Long> getIsEnableVersionIdSet(Set<Long> versionIdSet, Date searchTime) {
		return queryEnableVersion(versionIdSet, searchTime).stream().map(p -> p.getLong("id"))
				.collect(Collectors.toSet());
	}

	/**
	 * The given version ids in force at searchTime, by material: newest effect date first, then by
	 * name descending, so the first id of a list is the material's current version.
	 */
	public static Map<Long, List<Long>> getNewBomVersionIdList(Set<Long> versionIdSet, Date searchTime) {
		Map<Long, List<Long>> materialVersionMap = new HashMap<>(16);
		for (DynamicObject version : queryEnableVersion(versionIdSet, searchTime)) {
			materialVersionMap.computeIfAbsent(version.getLong("material"), k -> new ArrayList<>(4))
					.add(version.getLong("id"));
		}
		return materialVersionMap;
	}

	public static boolean isVerEnable(long verId, Date searchTime, String no) {
		return getIsEnableVersionIdSet(Collections.singleton(verId), searchTime).contains(verId);
	}

	/** The rows of version verId (column "bomVer" + no, else "pversion" + no; 0 is no version). */
	public static List<Map<String, Object>> versionFilter(List<Map<String, Object>> dataList, long verId,
			Date searchTime, String no) {
		return dataList.stream().filter(row -> versionOf(row, no) == verId).collect(Collectors.toList());
	}

	public static long getTheLastVerOfMaterial(List<Map<String, Object>> dataList, Date searchTime, String no) {
		return getTheLastVerOfMaterial(dataList, searchTime, no, null);
	}

	/**
	 * Of the rows' versions, the newest one effective at searchTime, whether enabled or not (the
	 * callers check that against isVerEnable or the enabled ids they hold); 0 when there is none.
	 */
	public static long getTheLastVerOfMaterial(List<Map<String, Object>> dataList, Date searchTime, String no,
			Set<Long> enableVersionIds) {
		Set<Long> ids = dataList.stream().map(row -> versionOf(row, no)).collect(Collectors.toSet());
		QFilter filter = new QFilter("id", "in", ids).and(new QFilter("effectdate", "<=", searchTime))
				.and(new QFilter("invaliddate", ">=", searchTime));
		DynamicObjectCollection versions = QueryServiceHelper.query(ENTITY_BOMVERSION, "id", filter.toArray(),
				"effectdate desc,name desc");
		return versions.isEmpty() ? 0L : versions.get(0).getLong("id");
	}

	private static long versionOf(Map<String, Object> row, String no) {
		return BOMExpandConfigBusiness.getLongValue(row.containsKey("bomVer" + no) ? row.get("bomVer" + no) : row.get("pversion" + no));
	}

	private static DynamicObjectCollection queryEnableVersion(Set<Long> versionIdSet, Date searchTime) {
		QFilter filter = new QFilter("id", "in", versionIdSet);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("effectdate", "<=", searchTime));
		filter.and(new QFilter("invaliddate", ">=", searchTime));
		return QueryServiceHelper.query(ENTITY_BOMVERSION, "id,material", new QFilter[] {filter},
				"effectdate desc,name desc");
	}
}
