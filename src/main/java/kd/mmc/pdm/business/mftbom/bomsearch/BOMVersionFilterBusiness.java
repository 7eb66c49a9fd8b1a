/*
 * BOM version look-ups of the BOM search: which of some BOM versions (bd_bomversion_new) are in
 * force at a date, and, per material, those versions from newest to oldest. A version is in force
 * when it is audited, enabled and its effect date <= date <= invalid date.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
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
