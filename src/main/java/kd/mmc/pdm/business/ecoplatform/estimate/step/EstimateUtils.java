/*
 * Static helpers shared by the estimate steps. They read the source or destination field flags
 * from a bill field transfer, store strings in one distributed cache region, build per-log cache
 * keys for the effect-range data, and read two PDM parameters: byte mode and cache lifetime.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class EstimateUtils {
	public static final String REDIS_PATCH="mmc-pdm-ecoestimate";

	/**
	 * A single cache instance for the region is shared by all callers in the process.
	 */
	private static final DistributeSessionlessCache cache=CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REDIS_PATCH);

    /**
     * A null-long transfer id gives an empty list. Otherwise one flag per relation entry is
     * returned in entry order, source flags when isFrom is true and destination flags when it is
     * false.
     */
    public static List<String> getSRFields(Long bftransferId, boolean isFrom){
        if(PlatformUtils.isNullLong(bftransferId)) {
            return new ArrayList<String>(16);
        }

        DynamicObject transfer=BusinessDataServiceHelper.loadSingleFromCache(bftransferId, "mrp_billfieldtransfer");
        DynamicObjectCollection relations = transfer.getDynamicObjectCollection("entryentity");
        String fromKey="sourcefieldflag";
        String toKey="destfieldflag";
        List<String> ret=new ArrayList<String>();
        for (DynamicObject relation:relations) {
            if(isFrom) {
                ret.add(relation.getString(fromKey));
            }else {
                ret.add(relation.getString(toKey));
            }
        }
        return ret;
    }

    /**
     * In byte mode the value is stored encoded, so readers must decode it the same way. Both
     * branches use the parameter-driven lifetime.
     */
    public static void putCache(String key, String value) {
		if(getRedisByteMode()) {
			cache.put(key, PlatformUtils.encode(value), getRedisTimeLong());
		}else {
			cache.put(key, value, getRedisTimeLong());
		}
	}

	/**
	 * The key ends in the log id, so every calculation log gets its own entry. A null id yields
	 * the suffix "null".
	 */
	public static String genRedisEcoBomEntryIdKey(Long logId) {
		return "ecneffectrange_ecobomentryids_" + String.valueOf(logId);
	}

	public static String genRedisEcoBomCopEntryIdKey(Long logId) {
		return "ecneffectrange_ecobomcopentryids_" + String.valueOf(logId);
	}

	public static String genRedisEcnPEntryIdKey(Long logId) {
		return "ecneffectrange_ecnpentryids_" + String.valueOf(logId);
	}

	public static String genRedisIsParentQueryKey(Long logId) {
		return "ecneffectrange_parentquery_" + String.valueOf(logId);
	}

	public static boolean getRedisByteMode() {
		return PdmParamSetHelper.getBooleanParamValue("ECN_RedisByteMode");
	}

	/**
	 * A missing or non-positive parameter falls back to 1200. For example, 0 gives 1200 and 600
	 * stays 600.
	 */
	public static int getRedisTimeLong() {
		int paramValue = PdmParamSetHelper.getIntParamValue("ECNEstimate_RedisTimeOutLong");
		if (paramValue <= 0) {
			paramValue = 1200;
		}

		return paramValue;
	}
}
