// Stand-in for the BOM module's replacement-plan business base: the plan rules its BOM write-back
// subclass relies on, worked on the store's data. A plan (pdm_materialreplaceplan: number, status,
// enable, replacestra, replacemethod, byratio) has main-material entries "mainmaterentry"
// {material (bd_materialmftinfo), auxproperty, priority, isreplace, mole, deno, replaceratio,
// entryreplacemethod, repbynum, grouprepclass, kittingrepclass, entrybyratio} and replacement
// entries "repmaterentry" {repmaterial, repauxpty, reppriority, isrep, repqtynumerator,
// repqtydenominator, repqtytype, repfixscrap, repscraprate, repbomversion, repreplaceratio,
// repeffectdate, repinvaliddate, qtyentry}. In advanced mode the main entries of the other
// priorities are the replacements. The calculation config is the first pdm_bomrepconfig saved
// {iscalculate, istimecarried, isadvrep, ismatchauxpty, ismultiply, isgcd}.
package kd.mmc.fmm.business.replace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;

public class ReplacePlanBaseBusiness {
    public static final String PLAN = "pdm_materialreplaceplan";
    public static final String CONFIG = "pdm_bomrepconfig";
    public static final String EXT_NUMBER = "MMC_REPLACEPLAN_UPDATEBOM_EXT";
    private static final String SEP = "-#-";
    /** The plan marks of a BOM row, cleared when the plan is removed from it. */
    private static final String[] MARKS = {"entryreplaceplan", "entryreplacegroup", "entryisreplaceplanmm",
        "reppriority", "entryreplacestra", "entryreplacemethod", "entryrepbynum", "entrygrouprepclass",
        "entrykittingrepclass", "entryreplaceratio", "entrybyratio"};

    protected DynamicObject getReplacePlan(Long planId) {
        return planId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(planId, PLAN);
    }

    protected JSONObject buildResultData(String msg, boolean success, String msgTag) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("msg", msg);
        result.put("msg_tag", msgTag);
        return result;
    }

    protected boolean isError(JSONObject result) {
        return !result.getBooleanValue("success");
    }

    /** The saved config, else one that calculates, multiplies decimals away and reduces. */
    protected DynamicObject getBomRepConfig() {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG, "id", null);
        if (configs.length > 0) {
            return configs[0];
        }
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(CONFIG);
        config.set("iscalculate", true);
        config.set("ismultiply", true);
        config.set("isgcd", true);
        return config;
    }

    protected boolean isAdvanceRep() {
        return getBomRepConfig().getBoolean("isadvrep");
    }

    /** "" when the plan is audited and enabled. */
    protected String checkReplacePlan(DynamicObject plan) {
        if ("C".equals(plan.getString("status")) && "1".equals(plan.getString("enable"))) {
            return "";
        }
        return String.format(ResManager.loadKDString("替代方案“%1$s”未审核或已禁用。", "ReplacePlanBaseBusiness_01",
                "mmc-fmm-business", new Object[0]), plan.getString("number"));
    }

    /** "" when every plan material has audited, enabled production info. */
    protected String checkMaterialValidData(DynamicObject plan, DynamicObject bom) {
        boolean adv = isAdvanceRep();
        for (DynamicObject entry : adv ? getReplacePlanMMEntry(plan) : getReplacePlanRMEntry(plan)) {
            Object mftId = entry.getLong(adv ? "material" : "repmaterial");
            DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(mftId);
            if (mft == null || !"C".equals(mft.getString("status")) || !"1".equals(mft.getString("enable"))) {
                return String.format(ResManager.loadKDString("替代方案“%1$s”的物料“%2$s”没有可用的生产信息，BOM“%3$s”不能替代。",
                        "ReplacePlanBaseBusiness_02", "mmc-fmm-business", new Object[0]), plan.getString("number"),
                        mft == null ? mftId : mft.getString("masterid.number"), bom.getString("number"));
            }
        }
        return "";
    }

    /**
     * The priority whose main materials are exactly those of the selected BOM rows (as saved), the
     * lowest such; -1 when none matches.
     */
    protected int checkIsFullMatch(Set<Long> entryIds, DynamicObject plan, String updateType) {
        if (plan == null) {
            return -1;
        }
        DynamicObject config = getBomRepConfig();
        Set<String> rowKeys = new HashSet<>();
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom", "id",
                new QFilter("entry.id", "in", entryIds).toArray())) {
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                if (entryIds.contains(entry.getLong("id"))) {
                    rowKeys.add(genKeysByEntry(entry, config));
                }
            }
        }
        for (Map.Entry<Integer, List<DynamicObject>> group : buildPriorityDataSet(getReplacePlanMMEntry(plan)).entrySet()) {
            if (getReplacePlanMainMaterialKeys(group.getValue(), config).keySet().equals(rowKeys)) {
                return group.getKey();
            }
        }
        return -1;
    }

    /** The plan on the first selected row that has one. */
    protected DynamicObject getOldReplacePlan(DynamicObjectCollection entries, Set<Long> entryIds) {
        for (DynamicObject entry : entries) {
            if (entryIds.contains(entry.getLong("id")) && entry.getLong("entryreplaceplan") != 0L) {
                return entry.getDynamicObject("entryreplaceplan");
            }
        }
        return null;
    }

    /**
     * Takes the plan off the rows that carry it and are selected or in the group: its replacement
     * rows are removed, the others lose their plan marks. Gives the removed rows' ids by material key.
     */
    protected Map<String, Long> deleteEntryReplacePlan(DynamicObject bom, String groupNo, DynamicObject plan,
            DynamicObject config, Set<Long> entryIds) {
        Map<String, Long> oldIds = new HashMap<>();
        long planId = DynamicObject.toLong(plan.getPkValue());
        Iterator<DynamicObject> it = bom.getDynamicObjectCollection("entry").iterator();
        while (it.hasNext()) {
            DynamicObject entry = it.next();
            if (entry.getLong("entryreplaceplan") != planId || !entryIds.contains(entry.getLong("id"))
                    && !Objects.equals(groupNo, entry.getString("entryreplacegroup"))) {
                continue;
            }
            if (entry.getBoolean("entryisreplace")) {
                oldIds.putIfAbsent(genKeysByEntry(entry, config), entry.getLong("id"));
                it.remove();
            } else {
                for (String mark : MARKS) {
                    entry.set(mark, null);
                }
            }
        }
        return oldIds;
    }

    /** Gives the group's new replacement rows of the plan the old id of their material key. */
    protected void resetEntryId(DynamicObject bom, String groupNo, DynamicObject plan, DynamicObject config,
            Map<String, Long> oldIds) {
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            if (entry.getLong("id") == 0L && entry.getBoolean("entryisreplace")
                    && entry.getLong("entryreplaceplan") == DynamicObject.toLong(plan.getPkValue())
                    && Objects.equals(groupNo, entry.getString("entryreplacegroup"))) {
                Long oldId = oldIds.remove(genKeysByEntry(entry, config));
                if (oldId != null) {
                    entry.set("id", oldId);
                }
            }
        }
    }

    protected DynamicObjectCollection getReplacePlanMMEntry(DynamicObject plan) {
        return plan.getDynamicObjectCollection("mainmaterentry");
    }

    protected DynamicObject getReplacePlanMMEntry(String key, Map<String, DynamicObject> mainEntries) {
        return mainEntries.get(key);
    }

    protected DynamicObjectCollection getReplacePlanRMEntry(DynamicObject plan) {
        return plan.getDynamicObjectCollection("repmaterentry");
    }

    /** Advanced mode: the main entries of the other priorities as replacement entries. */
    protected DynamicObjectCollection rebuildRepMatEntryColl(DynamicObject plan, int priority,
            Map<Long, DynamicObject> rep2main) {
        DynamicObjectCollection reps = new DynamicObjectCollection(new DynamicObjectType("repmaterentry"), plan);
        for (DynamicObject main : getReplacePlanMMEntry(plan)) {
            if (main.getInt("priority") == priority) {
                continue;
            }
            DynamicObject rep = main.copy(false);
            rep.set("repmaterial", main.get("material"));
            rep.set("repauxpty", main.get("auxproperty"));
            rep.set("reppriority", main.get("priority"));
            rep.set("repqtynumerator", main.get("mole"));
            rep.set("repqtydenominator", main.get("deno"));
            rep.set("repreplaceratio", main.get("replaceratio"));
            reps.add(rep);
            rep2main.put(main.getLong("id"), main);
        }
        return reps;
    }

    protected Map<Integer, List<DynamicObject>> buildPriorityDataSet(DynamicObjectCollection mainEntries) {
        Map<Integer, List<DynamicObject>> groups = new TreeMap<>();
        for (DynamicObject main : mainEntries) {
            groups.computeIfAbsent(main.getInt("priority"), k -> new ArrayList<>()).add(main);
        }
        return groups;
    }

    protected PluginProxy<IReplacePlanUpdateBomExt> genExtPluginxy() {
        return PluginProxy.create(new IReplacePlanUpdateBomExt() {}, IReplacePlanUpdateBomExt.class, EXT_NUMBER, null);
    }

    /** Per replacement priority, ascending, its main replacement entry (else its first). */
    protected Map<Integer, DynamicObject> getRepEntrtPriorityMap(DynamicObjectCollection reps, boolean isAdvRep) {
        Map<Integer, DynamicObject> refs = new TreeMap<>();
        for (DynamicObject rep : reps) {
            DynamicObject ref = refs.get(rep.getInt("reppriority"));
            if (ref == null || !isMainRep(ref, isAdvRep) && isMainRep(rep, isAdvRep)) {
                refs.put(rep.getInt("reppriority"), rep);
            }
        }
        return refs;
    }

    private boolean isMainRep(DynamicObject rep, boolean isAdvRep) {
        return isAdvRep ? getIsRep(rep) : rep.getBoolean("isrep");
    }

    protected boolean getIsRep(DynamicObject repEntry) {
        return repEntry.getBoolean("isreplace");
    }

    protected Map<String, DynamicObject> getReplacePlanMainMaterialKeys(List<DynamicObject> mainList, DynamicObject config) {
        Map<String, DynamicObject> keys = new LinkedHashMap<>();
        if (mainList != null) {
            for (DynamicObject main : mainList) {
                DynamicObject mft = main.getDynamicObject("material");
                keys.put(key(mft.getLong("masterid"), mft.getLong("id"), main.getLong("auxproperty"), config), main);
            }
        }
        return keys;
    }

    /** Material, production info and (when the config matches it) auxiliary property of a BOM row. */
    protected String genKeysByEntry(DynamicObject bomEntry, DynamicObject config) {
        return key(bomEntry.getLong("entrymaterialid"), bomEntry.getLong("entrymaterial"),
                bomEntry.getLong("entryauxproperty"), config);
    }

    private static String key(long materialId, long mftId, long auxId, DynamicObject config) {
        return materialId + SEP + mftId + SEP + (config.getBoolean("ismatchauxpty") ? auxId : 0L);
    }

    /** Whether the matched main entry is in the chosen group and, in advanced mode, marked replaced. */
    protected boolean checkIsReplace(DynamicObject mainEntry, List<DynamicObject> mainList, boolean isAdvRep) {
        return mainList != null && mainList.stream().anyMatch(m -> Objects.equals(m.getPkValue(), mainEntry.getPkValue()))
                && (!isAdvRep || mainEntry.getBoolean("isreplace"));
    }

    protected BigDecimal getReplaceMaterialEntryMole(DynamicObject repEntry) {
        return repEntry.getBigDecimal("repqtynumerator");
    }

    /** The denominator; 1 when none is set. */
    protected BigDecimal getReplaceMaterialEntryDeno(DynamicObject repEntry) {
        BigDecimal deno = repEntry.getBigDecimal("repqtydenominator");
        return deno.signum() == 0 ? BigDecimal.ONE : deno;
    }

    /** The power of ten that makes both values whole, when the config multiplies; else 1. */
    protected BigDecimal getMultiplyNumber(BigDecimal mole, BigDecimal done, DynamicObject config) {
        if (!config.getBoolean("ismultiply")) {
            return BigDecimal.ONE;
        }
        int scale = Math.max(Math.max(mole.stripTrailingZeros().scale(), done.stripTrailingZeros().scale()), 0);
        return BigDecimal.TEN.pow(scale);
    }

    /** The greatest common divisor of two non-zero whole values, when the config reduces; else 1. */
    protected BigDecimal getCommomDivisor(BigDecimal mole, BigDecimal done, DynamicObject config) {
        if (!config.getBoolean("isgcd") || mole.signum() == 0 || done.signum() == 0
                || mole.stripTrailingZeros().scale() > 0 || done.stripTrailingZeros().scale() > 0) {
            return BigDecimal.ONE;
        }
        return new BigDecimal(mole.toBigInteger().gcd(done.toBigInteger()));
    }

    protected OperateOption getOperateOption() {
        return OperateOption.create();
    }

    protected String getErrorMsg(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
    }

    protected String getSimpleExceptionString(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    protected String getExceptionString(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    protected boolean isNullCollection(DynamicObjectCollection coll) {
        return coll == null || coll.isEmpty();
    }
}
