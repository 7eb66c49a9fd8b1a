/*
 * Checks the implementation time of a co-product (联副产品) line on an engineering change order
 * against the validity window of the matching BOM co-product entry. It returns the collected
 * localized error text, or an empty string when every check passes. The Date/entry overload packs
 * the change-order entry into an ActTimeCopBean and passes it to the bean overload, which branches
 * on the entry mode and the bill status. For audited bills it reads the current BOM entry dates
 * through getBomCopEntryData; for any other status it compares against the dates carried in the
 * bean. Material numbers are looked up only when a message is actually built.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class ActTimeCopValidataBusiness {

	/**
	 * Created on the first getInstance call and reused after that; the class keeps no other state,
	 * so all callers share this one object.
	 */
	private static ActTimeCopValidataBusiness business;

	public static ActTimeCopValidataBusiness getInstance() {
		if (business == null) {
			business = new ActTimeCopValidataBusiness();
		}
		return business;
	}

	/**
	 * 遍历工程变更单联副产品当前行时，联副产品实施时间验证；BOM联副产品关联的工程变更单状态为已审核时： 校验1：替换后联副产品：工程变更单联副产品实施时间 
	 * ≤ BOM联副产品分录行在当前工程变更单修改前失效时间；且工程变更单联副产品实施时间 > BOM联副产品分录行在当前工程变更单修改前生效时间；
	 * 校验2：被替换联副产品：当前工程变更单的联副产品实施时间 > BOM联副产品分录行在当前工程变更单修改前的生效时间；
	 * 	BOM联副产品关联的工程变更单为暂存期间最新单据：
	 * 	替换后联副产品：工程变更单联副产品实施时间 ≤ BOM联副产品分录行中记录的失效时间；
	 * 	被替换联副产品：当前工程变更单的联副产品实施时间 > BOM联副产品分录行联中记录的失效时间
	 * 
	 * @param actTime
	 * @param ecoBomCopEntry
	 * @param ecoBillNumber
	 * @param ecoBillId
	 * @param billStatus
	 * @return
	 */
	public String checkValidData(Date actTime, DynamicObject ecoBomCopEntry, String ecoBillNumber, Long ecoBillId, String billStatus) {
		// A missing entry or a missing time means there is nothing to validate, so no error is
		// reported.
		if (ecoBomCopEntry == null || actTime == null) {
			return "";
		}
		// 获得联副产品物料id
		Long materialId = ecoBomCopEntry.getDynamicObject("copentrymaterialid").getLong("id");
		// The bean carries the change-order entry's valid and invalid dates, the touched BOM entry
		// id and its replacement id, the bill id and number, the mode, the status and the material
		// id, so the bean overload needs no further entry access.
		ActTimeCopBean bean = new ActTimeCopBean(actTime, ecoBomCopEntry.getDate("copentryvaliddate"), ecoBomCopEntry.getDate("copentryinvaliddate"),
				ecoBomCopEntry.getLong("oldcopentryid"), ecoBomCopEntry.getLong("newcopentryid"), ecoBillId, ecoBillNumber, ecoBomCopEntry.getString("copentrymode"), billStatus,
				materialId);
		return checkValidData(bean);
	}

	/**
	 * 联副产品实施时间验证，规则同上。
	 * 
	 * @param bean
	 * @return
	 */
	public String checkValidData(ActTimeCopBean bean) {
		String entrymode = bean.getEntryMode();
		// Mode "C" is never validated and always yields an empty result.
		if ("C".equals(entrymode)) {
			return "";
		}
		// Gathers the entry ids for a single BOM query: the replacement entry (mode "B" only,
		// skipped when PlatformUtils.isNullLong holds) plus the entry the order touches. The set
		// drops the id if both are equal.
		Set<Long> copEntryIdset = new HashSet<Long>(16);
		Long copAfterEntryId = 0L;
		if ("B".equals(bean.getEntryMode())) {
			copAfterEntryId = bean.getCopEntryAfterId(); // 替换后联副产品分录id
			if(!PlatformUtils.isNullLong(copAfterEntryId)) {
				copEntryIdset.add(copAfterEntryId);
			}
		}
		// copentryid 1.新增分录id，修改、删除、替换分录id为老BOM联副产品分录id
		Long copEntryId = bean.getCopEntryId(); 
		copEntryIdset.add(copEntryId);
		
		// Each failed rule appends its own text, so one call can report several violations; for
		// example, mode "B" can fail both the upper-bound and the lower-bound rule.
		StringBuilder message = new StringBuilder(); // 错误提示信息
		// 以下参数需要手工校验，需确保不为空
		Date actTime = bean.getActtime();
		String ecoBillNumber = bean.getEcoBillNumber();
		Long ecoBillId = bean.getEcoBillId();
		Long materialId = bean.getMaterialId();
		// 日期格式化
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 当前工程变更单状态为已审核
		if ("C".equalsIgnoreCase(bean.getBillStatus())) {
			// 获取BOM分录数据
			Map<Long, Map<String, Object>> bomMap = getBomCopEntryData(copEntryIdset);
			// 校验
			if ("B".equals(entrymode)) {
				// 新增替换后分录行
				Map<String, Object> entryBomAfter = bomMap.get(copAfterEntryId);
				// A missing BOM row or an open-ended invalid date skips this bound.
				if (entryBomAfter != null && entryBomAfter.get("entryinvaliddate") != null) {
					// 工程变更单联副产品实施时间 ≤ BOM联副产品分录行在当前工程变更单修改前失效时间；
					Date ecoEntryAfterInvalidDate = (Date)entryBomAfter.get("entryinvaliddate");
					// compareTo > 0 fails only when actTime is strictly later, so an actTime equal
					// to the invalid date passes (the ≤ rule).
					if (actTime.compareTo(ecoEntryAfterInvalidDate) > 0) {
						String materialNumber = getMaterialNumber(materialId);
						message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”须小于等于BOM联副产品分录行的失效时间“%4$s”。",
								"ActTimeCopValidataBusiness_01", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
								sdf.format(actTime), sdf.format(ecoEntryAfterInvalidDate)));
					}
				}
				// 被新替换的分录行
				Map<String, Object> entryBomBefore = bomMap.get(copEntryId);
				if (entryBomBefore != null && entryBomBefore.get("entryvaliddate") != null) {
					// 当前工程变更单的联副产品实施时间 > BOM联副产品分录行在当前工程变更单修改前的生效时间
					Date ecoEntryvaliddate = (Date)entryBomBefore.get("entryvaliddate");
					// <= 0 fails on equality too, so actTime must be strictly after the valid
					// date.
					if (actTime.compareTo(ecoEntryvaliddate) <= 0) {
						String materialNumber = getMaterialNumber(materialId);
						message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”不能小于等于BOM联副产品分录行的生效时间“%4$s”。",
								"ActTimeCopValidataBusiness_02", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
								sdf.format(actTime), sdf.format(ecoEntryvaliddate)));
					}
				}
			} else if ("E".equals(entrymode)){
				// 联副产品实施时间 > BOM联副产品分录行在当前工程变更单修改前的生效时间
				Map<String, Object> entryBom = bomMap.get(copEntryId);
				// Mode "E" stops here with only this message, because every later step depends on
				// this row's dates.
				if (entryBom == null) {
					String materialNumber = getMaterialNumber(materialId);
					message.append(String.format(ResManager.loadKDString(
							"工程变更单“%1$s”下联副产品编码“%2$s”对应的BOM分录的ID“%3$s”在BOM联副产品分录中已不存在，请检查数据。",
							"ActTimeCopValidataBusiness_05", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber, copEntryId));
					return message.toString();
				}
				Date ecoEntryvaliddate = (Date)entryBom.get("entryvaliddate");
				if (actTime.compareTo(ecoEntryvaliddate) <= 0) {
					String materialNumber = getMaterialNumber(materialId);
					message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”不能小于等于BOM联副产品分录行的生效时间“%4$s”。",
							"ActTimeCopValidataBusiness_02", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
							sdf.format(actTime), sdf.format(ecoEntryvaliddate)));
				}
				// Searches for another audited change order in mode "B" touching these entries,
				// with this bill excluded. If none is found, the bean's pre-change invalid date is
				// the upper bound (an empty one sets none); otherwise the current BOM invalid date is.
				String otherEcnBillNo = EcoCopUtils.getAduitEcnBill(copEntryIdset,ecoBillId,"B");
				if(otherEcnBillNo==null||"".equals(otherEcnBillNo)) {
					Date entryInValidDate = bean.getEcnInValiddate(); // 被替换分录失效时间
					if (entryInValidDate != null && actTime.compareTo(entryInValidDate) > 0) {
						String materialNumber = getMaterialNumber(materialId);
						message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”不能大于BOM联副产品分录行修改前失效时间“%4$s”。",
								"ActTimeCopValidataBusiness_03", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
								sdf.format(actTime), sdf.format(entryInValidDate)));
					}
					
				} else {
					// entryBom cannot be null here because of the early return, so only the
					// invalid date actually gates this check.
					if (entryBom != null && entryBom.get("entryinvaliddate") != null) {
						// 当前工程变更单的联副产品实施时间 ≤ BOM联副产品分录行的失效时间
						Date ecoEntryInValiddate = (Date)entryBom.get("entryinvaliddate");
						if (actTime.compareTo(ecoEntryInValiddate) > 0) {
							String materialNumber = getMaterialNumber(materialId);
							message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”须小于等于BOM联副产品分录行的失效时间“%4$s”。",
									"ActTimeCopValidataBusiness_01", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
									sdf.format(actTime), sdf.format(ecoEntryInValiddate)));
						}
					}
				}
			} else if ("A".equals(entrymode)){
				// “当前生效BOM的物料分录行：工程变更单联副产品实施时间 ≤ BOM分录行：BOM原材料失效日期+ 1秒
				// 新BOM的物料分录行：工程变更单联副产品实施时间 ＞ BOM分录行：BOM原材料失效日期”
				// 被替换分录
				Map<String, Object> entryBom = bomMap.get(copEntryId);
				// In mode "A" the bound is the BOM invalid date plus one second through
				// PlatformUtils.addSecond. An actTime one second past the invalid date therefore
				// passes and two seconds past fails, while the message still shows the unshifted
				// date.
				if (entryBom != null && entryBom.get("entryinvaliddate") != null) {
					// 工程变更单联副产品实施时间 ≤ BOM联副产品分录行在当前工程变更单修改前失效时间；
					Date bomentryInValiddate = (Date)entryBom.get("entryinvaliddate");
					if (actTime.compareTo(PlatformUtils.addSecond(bomentryInValiddate,1)) > 0) {
						String materialNumber = getMaterialNumber(materialId);
						message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”须小于等于BOM联副产品分录行的失效时间“%4$s”。",
								"ActTimeCopValidataBusiness_01", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
								sdf.format(actTime), sdf.format(bomentryInValiddate)));
					}
				}
			}
		} else {
			// For a non-audited bill the upper bound is the bean's pre-change invalid date; a null
			// date skips it.
			Date entryInValidDate = bean.getEcnInValiddate(); // 被替换分录失效时间
			if(entryInValidDate != null) {
				if (actTime.compareTo(entryInValidDate) > 0) {
					String materialNumber = getMaterialNumber(materialId);
					message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”不能大于BOM联副产品分录行修改前失效时间“%4$s”。",
							"ActTimeCopValidataBusiness_03", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
							sdf.format(actTime), sdf.format(entryInValidDate)));
				}
			}
			// 替换时校验，同修改前生效时间比
			if ("B".equals(entrymode)) {
				Date entryValidDate = bean.getEcnValiddate();
				if(entryValidDate != null) {
					// Here an actTime equal to the pre-change valid date passes (< 0), while the
					// audited branch rejects equality (<= 0).
					if (actTime.compareTo(entryValidDate) < 0) {
						String materialNumber = getMaterialNumber(materialId);
						message.append(String.format(ResManager.loadKDString("工程变更单“%1$s”下联副产品编码“%2$s”的实施时间“%3$s”不能小于BOM联副产品分录行修改前生效时间“%4$s”。",
								"ActTimeCopValidataBusiness_04", "mmc-pdm-business", new Object[0]), ecoBillNumber, materialNumber,
								sdf.format(actTime), sdf.format(entryValidDate)));
					}
				}
			}
			
		}

		// Returns an empty string when no rule failed.
		return message.toString();
	}

	/**
	 * 获取物料编码
	 * 
	 * @param materialId
	 * @return
	 */
	private String getMaterialNumber(Long materialId) {
		// A null or zero id gives an empty material number, so the message can still be formatted.
		if (materialId == null || materialId.equals(0L)) {
            return "";
        }
		// Loads only the "number" field of bd_material, through the cache.
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
		return material.getString("number");
	}

	/**
	 * 获取BOM联副产品分录数据
	 * 
	 * @param copEntryIdSet
	 * @return
	 */
	private Map<Long, Map<String, Object>> getBomCopEntryData(Set<Long> copEntryIdSet) {
		// With an empty set, an empty map is returned and no query is run.
		if (copEntryIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
		String algoKey = ActTimeCopValidataBusiness.class.getName() + "_getBomCopEntryData";
		
		// <联副产品分录行ID,bom分录数据>
		Map<Long, Map<String, Object>> dataMap = new HashMap<>(copEntryIdSet.size());
		// Filters pdm_mftbom on the co-product entry id, selects each entry's dates under the
		// aliases that callers read, and sorts by BOM id.
		QFilter filter = new QFilter("copentry.id", "in", copEntryIdSet);
		QFilter[] qFilters = new QFilter[] {filter};
		String selectProperties = "copentry.id as entryid,"
				+ "copentry.copentryvaliddate entryvaliddate ,copentry.copentryinvaliddate entryinvaliddate ";
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_mftbom", selectProperties, qFilters, "id")) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				Long entryId = arow.getLong("entryid");
				Map<String, Object> bomMap = new HashMap<>(16);
				bomMap.put("entryvaliddate", arow.getDate("entryvaliddate"));
				bomMap.put("entryinvaliddate", arow.getDate("entryinvaliddate"));
				// The map is keyed by entry id; ids with no matching row are simply absent, and
				// callers treat that as a missing BOM entry.
				dataMap.put(entryId, bomMap);
			}
		}
		return dataMap;
	}
	
}
