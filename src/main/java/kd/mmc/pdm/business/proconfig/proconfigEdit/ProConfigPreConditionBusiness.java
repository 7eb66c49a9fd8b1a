/*
 * Checks product-configuration preconditions against the selected feature values.
 * getSelectFeatureAndVal turns entry rows into a map from feature number to chosen values, parsing
 * type "B" values to BigDecimal. isMeetPreCondition loads the rule by id and runs its formula over
 * such a map. When there is nothing to evaluate, the precondition counts as met.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

public class ProConfigPreConditionBusiness {
	/**
	 * 是否满足前置条件
	 */
	public boolean isMeetPreCondition(Map<String, List<Object>> featureValMap, DynamicObject entryConfigRule) {
		boolean isMeetQue = true;

		// 没有特征和特征值时不执行
		if (featureValMap == null || featureValMap.isEmpty() || entryConfigRule == null) {
			// Missing input means no constraint, so the result is true.
			return isMeetQue;
		}

		long ruleId = entryConfigRule.getLong("id");
		QFilter filter = new QFilter("id", "=", ruleId);
		DynamicObject ruleObj = QueryServiceHelper.queryOne("pdm_chararule", "id,formula,type", new QFilter[] {filter});
		if (ruleObj == null) {
			return isMeetQue;
		}
		String type = ruleObj.getString("type");
		// Only type "1" rules are evaluated; a missing rule or any other type passes.
		if (!"1".equals(type)) {
			return isMeetQue;
		}

		// get formula
		String formula = ruleObj.getString("formula");
		Set<String> entryFormula = new HashSet<String>(8);
		entryFormula.add(formula);

		Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("1", entryFormula, featureValMap);

		// Only a Boolean true meets the condition; false, null or any non-Boolean result gives
		// false.
		if (runFormulaRet instanceof Boolean && (boolean)runFormulaRet) {
			isMeetQue = true;
		} else {
			isMeetQue = false;
		}

		return isMeetQue;
	}

	/**
	 * 获取选择的特征和特征值，返回带键值映射关系的集合
	 *
	 * @param entryCol
	 * @return
	 */
	public Map<String, List<Object>> getSelectFeatureAndVal(DynamicObjectCollection entryCol) {
		// BOM中特征和特征值的映射关系
		Map<String, List<Object>> selectValMap = new HashMap<>(entryCol.size());

		// 总特征Id映射
		Map<String, String> idToNumMap = new HashMap<>(entryCol.size());

		// The row's own feature is stored before the lookup below, so its type is known when its
		// value is read.
		Map<String, DynamicObject> idsMap = new HashMap<>(16);
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			DynamicObject featureNumObj = entryObj.getDynamicObject("featureid");
			if (featureNumObj != null) {
				String featureId = featureNumObj.getString("id");
				String featureNum = featureNumObj.getString("number");
				idToNumMap.put(featureId, featureNum);
				idsMap.put(featureId, featureNumObj);
			}

			String featureId = entryObj.getString("featurenumberid");
			Object featurevalue = entryObj.get("featurevalue");

			// Rows sharing a featurenumberid append to one list in row order; "red" then "blue"
			// gives [red, blue].
			List<Object> list = selectValMap.get(featureId);
			if (list == null) {
				list = new ArrayList<Object>(entryCol.size());
			}

			DynamicObject object = idsMap.get(featureId);
			// Type "B" values become BigDecimal: "12.5" gives 12.5, and a blank gives 0.
			if (object != null && "B".equals(object.getString("featuretype"))) {
				try {
					String featurevalueString = featurevalue.toString();
					if (StringUtils.isBlank(featurevalueString)) {
						list.add(BigDecimal.ZERO);
					} else {
						BigDecimal bigDecimal = new BigDecimal(featurevalueString);
						list.add(bigDecimal);
					}
				} catch (Exception e) {
					// Any failure, including a null value failing toString, becomes a
					// RuntimeException with a localized message naming the value.
					throw new RuntimeException(
						ResManager.loadKDString("%s转换为数值类型失败，请检查数据。", "ProConfigPreConditionBusiness_0",
							"mmc-pdm-business", new Object[] {featurevalue}));
				}
			} else {
				list.add(featurevalue);
			}
			selectValMap.put(featureId, list);
		}

		Map<String, List<Object>> retMap = new HashMap<>(entryCol.size());

		Set<Map.Entry<String, List<Object>>> entrySet = selectValMap.entrySet();

		for (Map.Entry<String, List<Object>> entry : entrySet) {
			String feaureId = entry.getKey();
			List<Object> valList = entry.getValue();
			String featureNum = idToNumMap.get(feaureId);
			// Values are rekeyed from id to number; ids with no recorded, or an empty, number are
			// dropped.
			if (featureNum != null && !"".equals(featureNum)) {
				retMap.put(featureNum, valList);
			}
		}
		return retMap;
	}
}
