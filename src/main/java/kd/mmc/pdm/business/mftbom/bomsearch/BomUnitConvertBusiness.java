/*
 * Unit conversion of the BOM expansions. A rule (bd_unitconvert {material, fromunit, tounit,
 * numerator, denominator}) says that one fromunit is numerator/denominator tounits; a rule without
 * material holds for every material, one with a material only for that material.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

public class BomUnitConvertBusiness {

    private static final String ENTITY = "bd_unitconvert";
    private static final String FIELDS = "material,fromunit,tounit,numerator,denominator";

    /** The rules of all materials from or to one of the units, keyed "fromunit-tounit". */
    public Map<String, DynamicObject> getAllCommonConvertRule(Set<Long> unitIds) {
        QFilter filter = new QFilter("material", "is null", null)
                .and(new QFilter("fromunit", "in", unitIds).or(new QFilter("tounit", "in", unitIds)));
        Map<String, DynamicObject> rules = new HashMap<>(16);
        for (DynamicObject rule : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray())) {
            rules.put(rule.getLong("fromunit") + "-" + rule.getLong("tounit"), rule);
        }
        return rules;
    }

    /**
     * The rule of a material for its unit ("materialId-unitId"), or null. On the first load the rules
     * of all the materials from all the units are read into unitMap, keyed the same way.
     */
    public DynamicObject getMultiTypeUnit(String matUnitKey, boolean isFirstLoad, Map<String, DynamicObject> unitMap,
            Set<Long> matIds, Set<Long> unitIds) {
        if (isFirstLoad) {
            QFilter filter = new QFilter("material", "in", matIds).and(new QFilter("fromunit", "in", unitIds));
            for (DynamicObject rule : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray())) {
                unitMap.put(rule.getLong("material") + "-" + rule.getLong("fromunit"), rule);
            }
        }
        return unitMap.get(matUnitKey);
    }

    /** rate x numerator / denominator, or the inverse when isBackWard; the rate itself without a rule. */
    public BigDecimal convert(DynamicObject rule, BigDecimal rate, boolean isBackWard) {
        if (rule == null) {
            return rate;
        }
        BigDecimal numerator = rule.getBigDecimal("numerator");
        BigDecimal denominator = rule.getBigDecimal("denominator");
        return isBackWard ? MMCUtils.multiplyAndDivide(rate, denominator, numerator)
                : MMCUtils.multiplyAndDivide(rate, numerator, denominator);
    }
}
