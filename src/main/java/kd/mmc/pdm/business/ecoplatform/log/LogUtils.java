/*
 * Builds timestamped, localized trace text for an engineering-change impact analysis and appends
 * it to a StringBuilder supplied by the caller. The analysis matches BOM and route change entries
 * against component lists and operation plans, and this class describes each step of it. Each
 * public genLogs method takes the current time, writes it in "yyyy-MM-dd HH:mm:ss" form, and
 * builds its sentences from private getDesc template helpers. Where a sentence needs a readable
 * number instead of a raw id, the method loads it from the cache or runs a query. Several variants
 * also return the exact text they appended. The class keeps no state beyond its two constants, and
 * the caller decides the call order: genLogs0 and genLogs100 write the start and end banners, and
 * genLogs96 and genLogs97 frame the lines for one matching dimension.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 日志处理,记录日志等常用处理
 */

public class LogUtils {

    /**
     * Line separator added after nearly every message. Many helpers already end their own text
     * with it, so stacked appends often produce blank lines in the log.
     */
    public static final String SPLITCHAR = "\r\n";// 换行符

    /**
     * Resource project passed to every ResManager.loadKDString call. Each template is found by its
     * LogUtils_ key inside this project, so changing the value changes the lookup for every
     * message in the class.
     */
    public static final String APPNUMBER = "mmc-pdm-business";// 应用编号

    // 本方法用于跟踪内容的输出,即：通用方法用于接收外部传入的参数进行处理
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 ecobomEntryMap：EcoBom分录数据集合 ecoBomEntryIdSet：EcoBom分录ID的集合
    // bomentryIdSet：Bom分录数据集合 childMaterialIdSet：BOM组件ID集合
    // minActTime:最小实施时间 maxActTime:最大实施时间
    // --- 参数结束 ---//
    public static void genLogs1(StringBuilder sf, Map<Long, DynamicObject> ecobomEntryMap, Set<Long> ecoBomEntryIdSet, Set<Long> bomentryIdSet,
        Set<Long> childMaterialIdSet, Date minActTime, Date maxActTime, Date hisMinDate) {
        // Writes the opening summary of a BOM change analysis: a timestamp, then one line each for
        // the EcoBom entry ids, the matching BOM entry ids, the child material ids, the minimum
        // and maximum implementation times, and a description of every map entry. The three id
        // sets must be non-null because toString is called on them directly. Either time bound may
        // be null and then prints as an empty value.
        long startTime = System.currentTimeMillis();// 定义开始时间
        // --基础描述--//
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        // --基础描述end--//
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // The set prints through its own toString in its iteration order. For example, a set
        // holding 11 and 12 gives "[11, 12]" inside the sentence.
        sf.append(getDesc00(ecoBomEntryIdSet.toString())).append(SPLITCHAR);
        sf.append(getDesc01(bomentryIdSet.toString())).append(SPLITCHAR);
        sf.append(getDesc02(childMaterialIdSet.toString())).append(SPLITCHAR);
        // A local SimpleDateFormat is created on every call because that class is not thread-safe,
        // so concurrent log writers never share one.
        sf.append(getDesc03(minActTime == null ? "" : sdf.format(minActTime))).append(SPLITCHAR);
        sf.append(getDesc04(maxActTime == null ? "": sdf.format(maxActTime))).append(SPLITCHAR);
        // Rendering the map runs a bill lookup and an entry query for every entry (see
        // getEcoBomEntryStr), so this line costs the most when the map is large.
        sf.append(getDesc05(getEcoBomEntryMaps(ecobomEntryMap))).append(SPLITCHAR);
    }

    /**
     *传入参数：工程变更单的EcoBom分录ID：
     * @param params
     * @return
     */
    private static String getDesc00(Object params) {
        // Every getDesc helper of this shape loads the localized template by its key and then
        // fills the positional %1$s slots with String.format. Each argument's toString supplies
        // the text, and a null argument prints as "null".
        return String.format(ResManager.loadKDString("传入参数：工程变更单的EcoBom分录ID：%1$s",
            "LogUtils_0", APPNUMBER, new Object[0]), params);
    }

    /**
     *对应的BOM分录ID数据：
     * @param params
     * @return
     */
    private static String getDesc01(Object params) {
        return String.format(ResManager.loadKDString("对应的BOM分录ID数据：%1$s",
            "LogUtils_1", APPNUMBER, new Object[0]), params);
    }

    /**
     *对应的BOM组件物料ID数据：
     * @param params
     * @return
     */
    private static String getDesc02(Object params) {
        return String.format(ResManager.loadKDString("对应的BOM组件物料ID数据：%1$s",
            "LogUtils_2", APPNUMBER, new Object[0]), params);
    }

    /**
     *对应的最小实施时间：
     * @param params
     * @return
     */
    private static String getDesc03(Object params) {
        return String.format(ResManager.loadKDString("对应的最小实施时间：%1$s",
            "LogUtils_3", APPNUMBER, new Object[0]), params);
    }

    /**
     *对应的最大实施时间：
     * @param params
     * @return
     */
    private static String getDesc04(Object params) {
        return String.format(ResManager.loadKDString("对应的最大实施时间：%1$s",
            "LogUtils_4", APPNUMBER, new Object[0]), params);
    }

    /**
     *本次待分析的EcoBom数据情况：
     * @param params
     * @return
     */
    private static String getDesc05(Object params) {
        return String.format(ResManager.loadKDString("本次待分析的EcoBom数据情况：%1$s",
            "LogUtils_5", APPNUMBER, new Object[0]), params);
    }

    /**
     *%1$s在依据匹配维度：%2$s%3$s进行双边匹配时无法满足匹配条件，自动过滤掉。
     * @param stockDataMap
     * @param filterObj
     * @return
     */
    private static String getDesc06(Map<String, Object> stockDataMap, DynamicObject filterObj) {
        // Used when a component-list row fails the two-sided match. The row is rendered through
        // getStockDatas, which resolves its material id, and the dimension object must provide
        // number and name.
        return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s%3$s进行双边匹配时无法满足匹配条件，自动过滤掉。",
            "LogUtils_149", APPNUMBER, new Object[0]), getStockDatas(stockDataMap), filterObj.getString("number"),
                filterObj.getString("name"));
    }

    /**
     *%1$s在依据匹配维度：%2$s%3$s 进行时间匹配时无法满足匹配条件，自动过滤掉。
     * @param stockDataMap
     * @param filterObj
     * @return
     */
    private static String getDesc07(Map<String, Object> stockDataMap, DynamicObject filterObj) {
        // Same layout as getDesc06 but under a separate key, for the time-match failure written by
        // genLogs94.
        return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s%3$s 进行时间匹配时无法满足匹配条件，自动过滤掉。",
            "LogUtils_205", APPNUMBER, new Object[0]), getStockDatas(stockDataMap), filterObj.getString("number"),
                filterObj.getString("name"));
    }

    // --- 本方法用于展示EcoMap数据的分析过程 ---//
    // --- 参数开始 ---//
    // ecobomEntryMap：ECOBOM分录的Map集合
    // --- 参数结束 ---//
    // --- 返回值开始 ---//
    // 字符串的自动转换出来的的值
    // --- 返回值结束 ---//
    public static String getEcoBomEntryMaps(Map<Long, DynamicObject> ecobomEntryMap) {
        // A null map and an empty map both give the localized "empty" word, never an empty string,
        // so the summary line always shows a value.
        if (ecobomEntryMap == null || ecobomEntryMap.isEmpty()) {
            return ResManager.loadKDString("空", "LogUtils_6", APPNUMBER, new Object[0]);
        }
        StringBuilder sb = new StringBuilder();
        // Entries are rendered in the map's iteration order. Each description already ends with
        // SPLITCHAR and another is appended here, which leaves a blank line between entries.
        for (Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
            DynamicObject ecoBomEntry = entrys.getValue();
            sb.append(getEcoBomEntryStr(ecoBomEntry)).append(SPLITCHAR);
        }
        return sb.toString();
    }

    /**
     * 根据EcoBom的ID返回工程变更单号
     *
     * @param ecobomid
     * @return
     */
    private static String getECNBillNo(Long ecobomid) {
        // The single id is wrapped in a set because EcoUtils.getEcoChangeBillData takes a set.
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        ecoBomIdSet.add(ecobomid);
        DynamicObject[] ecoBills = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
        // Only the first returned bill is read, so at least one change bill must exist for the id.
        // Otherwise array indexing fails before any text is written.
        return ecoBills[0].getString("billno");
    }

    /**
     * Maps the entry mode code to its label: "A" means new, "B" before modification, "C" after
     * modification. Any other value, null included, falls through to the "invalid" label. Both BOM
     * and route entry descriptions use this helper.
     */
    private static String getEntryMode(String entryMode) {
        return "A".equals(entryMode) ? ResManager.loadKDString("新增", "LogUtils_7", APPNUMBER, new Object[0])
            : "B".equals(entryMode) ? ResManager.loadKDString("修改前", "LogUtils_8", APPNUMBER, new Object[0])
                : "C".equals(entryMode) ? ResManager.loadKDString("修改后", "LogUtils_9", APPNUMBER, new Object[0])
                    : ResManager.loadKDString("失效", "LogUtils_10", APPNUMBER, new Object[0]);
    }

    private static String getMaterialNumberByEcoBomEntryId(Long ecoBomEntryId) {
        // The aliases flatten the two reference numbers into top-level fields named materialnumber
        // and featuretypenumber, so the result row can be read with getString.
        String selectFields = "entrymaterial.number materialnumber,featuretype.number featuretypenumber ";
        DynamicObjectCollection coll =
            QueryServiceHelper.query("pdm_ecobom_entryf7", selectFields, new QFilter[] {new QFilter("id", "=", ecoBomEntryId)});
        // Reads only the first row, so the query must return at least one row for this entry id.
        DynamicObject dy = coll.get(0);
        String materialNumber = dy.getString("materialnumber");
        String featuretypenumber = dy.getString("featuretypenumber");
        // A blank material number means the entry refers to a feature type, so that number is
        // returned instead. It is returned bare, unlike getNumberByBomEntryId, which adds a label.
        if (StringUtils.isEmpty(materialNumber)) {
            return featuretypenumber;
        }
        return materialNumber;
    }

    /**
     * 根据EcoBom分录对象返回EcoBom分录的信息
     *
     * @param ecoBomEntry
     * @return
     */
    public static String getEcoBomEntryStr(DynamicObject ecoBomEntry) {
        // Builds one line from the change bill number, the localized entry mode and the component
        // code. The object must carry entryid, entrymode and ecobomid, and each call costs one
        // bill lookup and one entry query.
        StringBuilder sb = new StringBuilder();
        Long ecoBomEntryId = ecoBomEntry.getLong("entryid");
        String entrymode = ecoBomEntry.getString("entrymode");
        Long ecobomid = ecoBomEntry.getLong("ecobomid");

        // The line ends with SPLITCHAR. Callers such as getBomDesc217 embed it inside a longer
        // sentence, so a line break falls in the middle of that sentence.
        sb.append(getDesc11(getECNBillNo(ecobomid), getEntryMode(entrymode), getMaterialNumberByEcoBomEntryId(ecoBomEntryId))).append(SPLITCHAR);

        return sb.toString();
    }

    /**
     *工程变更单号：%1$s，%2$s，组件编码：%3$s
     * @param billNo
     * @param entryMode
     * @param materialNumber
     * @return
     */
    private static String getDesc11(Object billNo, Object entryMode, Object materialNumber) {
        return String.format(ResManager.loadKDString("工程变更单号：%1$s，%2$s，组件编码：%3$s",
            "LogUtils_11", APPNUMBER, new Object[0]), billNo, entryMode, materialNumber);
    }

    /**
     * Loads only the number field through the cache. A BOM that cannot be found gives an empty
     * string, whereas most other number lookups here read the result without a null check.
     */
    private static String getBomNuber(Long bomId) {
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom", "number");
        return bom == null ? "" : bom.getString("number");
    }

    /**
     * 根据Bom组件分录对象返回该BOM组件物料的编码；
     *
     * @param bomEntry
     * @return 组件的编码
     */
    public static String getMaterialNumberByBomEntry(DynamicObject bomEntry) {
        // The entry's own id and its child material id are both read, because the method needs the
        // entry id only when the material is missing.
        Long entryid = bomEntry.getLong("entryid");
        Long childMaterialId = bomEntry.getLong("entrymaterialid");

        // When PlatformUtils.isNullLong treats the child id as unset, the entry has no material.
        // The method then queries the BOM entry, which can return a feature type code instead.
        if (PlatformUtils.isNullLong(childMaterialId)) {
            return getNumberByBomEntryId(entryid);
        }

        // Otherwise the material number comes from the cache through getMaterialNumberById.
        return getMaterialNumberById(childMaterialId);
    }

    /**
     * 根据BOM分录ID返回组件物料编码，无物料编码时返回特征编码
     *
     */
    private static String getNumberByBomEntryId(Long bomEntryId) {
        // Uses the same aliasing as getMaterialNumberByEcoBomEntryId, but against the
        // manufacturing BOM entry entity.
        String selectFields = "entrymaterialid.number materialnumber,featuretype.number featuretypenumber ";
        DynamicObjectCollection coll =
            QueryServiceHelper.query("pdm_mftbomentry", selectFields, new QFilter[] {new QFilter("id", "=", bomEntryId)});
        // The loop returns on the first row, so in effect it reads "first row, or an empty string
        // when there are no rows".
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject dy = coll.get(i);
            String materialNumber = dy.getString("materialnumber");
            String featuretypenumber = dy.getString("featuretypenumber");
            if (StringUtils.isEmpty(materialNumber)) {
                // The feature-type fallback is wrapped in a localized "feature code" label so
                // readers can tell it from a material number. For example, feature number F01
                // prints as that label followed by F01.
                return String.format(ResManager.loadKDString("特征编码 %1$s", "LogUtils_14", APPNUMBER, new Object[0]), featuretypenumber);
            }
            return materialNumber;
        }
        // Reached only when the query returns no rows for the entry id.
        return "";
    }

    /**
     * 根据Bom组件分录对象返回该BOM组件的信息：BOM的编码、组件编码；
     *
     * @param bomEntry
     * @return
     */
    public static String getMftBomEntryStr(DynamicObject bomEntry) {
        // Combines the BOM number, resolved from bomid, with the component code into one label.
        // The object must carry bomid, entryid and entrymaterialid, because
        // getMaterialNumberByBomEntry reads the last two.
        StringBuilder sb = new StringBuilder();
        Long bomid = bomEntry.getLong("bomid");
        sb.append(getDesc15(getBomNuber(bomid), getMaterialNumberByBomEntry(bomEntry)));
        return sb.toString();
    }

    /**
     *BOM编码：%1$s，组件编码：%2$s
     * @param bomNumber
     * @param materialNumber
     * @return
     */
    private static String getDesc15(Object bomNumber, Object materialNumber) {
        return String.format(ResManager.loadKDString("BOM编码：%1$s，组件编码：%2$s",
            "LogUtils_15", APPNUMBER, new Object[0]), bomNumber, materialNumber);
    }

    // --- 本方法用于展示组件清单的分析过程 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 stockDataList：组件清单集合对象 qFilter:BOM表头Id的过滤条件
    // stockEntityNumber：组件清单实体
    // --- 参数结束 ---//
    public static void genLogs2(StringBuilder sf, List<Map<String, Object>> stockDataList, QFilter qFilter, String stockEntityNumber) {
        // Logs the component-list query by BOM header id: the filter text, which kind of list
        // entity was queried, and the rows found. qFilter must be non-null because its toString is
        // called directly.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc17(qFilter.toString())).append(SPLITCHAR);
        // Only "pom_mftstock", compared without regard to case, gets the production component-list
        // label. Every other entity number, null included, gets the outsourced label.
        if ("pom_mftstock".equalsIgnoreCase(stockEntityNumber)) {
            sf.append(getDesc18(stockEntityNumber)).append(SPLITCHAR);
        } else {
            sf.append(getDesc19(stockEntityNumber)).append(SPLITCHAR);
        }
        // A null or empty list renders as "" here, and the next step replaces it with the
        // localized "none" so the line always ends with a value.
        String stocks = getStockDatas(stockDataList);
        if (stocks == null || "".equals(stocks)) {
            stocks = ResManager.loadKDString("无", "LogUtils_20", APPNUMBER, new Object[0]);
        }
        // Multiple rows appear on one line, because getStockDatas joins rows without a separator.
        sf.append(getDesc21(stocks)).append(SPLITCHAR);
    }

    /**
     *按Bom表头Id过滤组件清单的条件：
     * @param params
     * @return
     */
    private static String getDesc17(Object params) {
        // Fills the slot with the filter's text form, which genLogs2 obtains by calling toString
        // on the QFilter.
        return String.format(ResManager.loadKDString("按Bom表头Id过滤组件清单的条件：%1$s",
            "LogUtils_17", APPNUMBER, new Object[0]), params);
    }

    /**
     *查询的组件清单对象：生产组件清单：%1$s
     * @param params
     * @return
     */
    private static String getDesc18(Object params) {
        return String.format(ResManager.loadKDString("查询的组件清单对象：生产组件清单：%1$s",
            "LogUtils_18", APPNUMBER, new Object[0]), params);
    }

    /**
     *按查询的组件清单对象：委外组件清单：%1$s
     * @param params
     * @return
     */
    private static String getDesc19(Object params) {
        return String.format(ResManager.loadKDString("按查询的组件清单对象：委外组件清单：%1$s",
            "LogUtils_19", APPNUMBER, new Object[0]), params);
    }

    /**
     *查询到的组件清单数据：%1$s
     * @param params
     * @return
     */
    private static String getDesc21(Object params) {
        return String.format(ResManager.loadKDString("查询到的组件清单数据：%1$s",
            "LogUtils_21", APPNUMBER, new Object[0]), params);
    }

    // --- 本方法用于通过物料ID，返回单据上面的物料编码 ---//
    // --- 参数开始 ---//
    // materialId:物料ID
    // --- 参数结束 ---//
    // --- 返回值开始 ---//
    // 返回物料的编码
    // --- 返回值结束 ---//
    public static String getMaterialNumberById(Object materialId) {
        // A null id returns a localized error text instead of throwing, so a missing material
        // shows up inside the log line itself.
        if (materialId == null) {
            return ResManager.loadKDString("发生错误，物料ID为空。", "LogUtils_22", APPNUMBER, new Object[0]);
        }
        // The cast needs a Long; any other boxed number type throws ClassCastException. Callers
        // pass raw map values such as stockentry.materielmasterid, so those values must be Long.
        Long id = (Long)materialId;
        // An id that PlatformUtils.isNullLong treats as unset gets a second error text (its
        // wording names 0), and no cache load is attempted.
        if (PlatformUtils.isNullLong(id)) {
            return ResManager.loadKDString("发生错误，物料ID为0，无法获取物料信息", "LogUtils_23", APPNUMBER, new Object[0]);
        }
        // Loads only the number field from the cache. The result is used without a null check, so
        // the material must exist.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material", "number");
        return material.getString("number");
    }

    /**
     * 根据物料生产信息返回物料编码
     *
     * @param mftId
     * @return
     */
    public static String getMaterialNumberByMftId(Long mftId) {
        // Null and zero return a localized message. For any other id, the production info is read
        // through MaterialMftQueryHelper and the number comes from its masterid reference.
        if (mftId == null || mftId.equals(0L)) {
            return ResManager.loadKDString("物料生产信息ID为空", "LogUtils_24", APPNUMBER, new Object[0]);
        }
        DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(mftId);

        // The masterid reference must be filled in on the production info, because getString is
        // called on it directly.
        return mft.getDynamicObject("masterid").getString("number");
    }

    // --- 本方法用于通过特征类型表的ID，返回单据上面的特征类型表编码 ---//
    // --- 参数开始 ---//
    // featureTypeId:特征类型表ID
    // --- 参数结束 ---//
    // --- 返回值开始 ---//
    // 返回特征类型表的编码
    // --- 返回值结束 ---//
    public static String getFeatureTypeNumberById(Object featureTypeId) {
        // Casts to Long and loads only the number. There is no null or zero check, so the caller
        // must pass the id of an existing feature type as a Long.
        DynamicObject featuretype = BusinessDataServiceHelper.loadSingleFromCache((Long)featureTypeId, "mpdm_featuretype", "number");
        return featuretype.getString("number");
    }

    // --- 本方法用于返回Map对象中的数据格式化，字符串格式 ---//
    // --- 参数开始 ---//
    // stockDataList:组件清单分录对象集合
    // --- 参数结束 ---//
    // --- 返回值开始 ---//
    // 返回格式化的字符串
    // --- 返回值结束 ---//
    public static String getStockDatas(List<Map<String, Object>> stockDataList) {
        // A null or empty list returns "". genLogs2 replaces that with "none"; genLogs3 prints it
        // as is.
        if (stockDataList == null || stockDataList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Rows are appended with no separator, so several rows run together on one line.
        // getTechDatas differs here: it ends each row with SPLITCHAR.
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stocks = stockDataList.get(i);
            sb.append(getStockDatas(stocks));
        }
        return sb.toString();
    }

    public static String getStockDatas(Map<String, Object> stocks) {
        StringBuilder sb = new StringBuilder();
        // Reads billno, stockentry.seq and stockentry.materielmasterid from the flat query row.
        // The material id goes through getMaterialNumberById, so it must be a Long or null.
        sb.append(getDesc25(stocks.get("billno"), stocks.get("stockentry.seq"), getMaterialNumberById(stocks.get("stockentry.materielmasterid"))));
        return sb.toString();
    }

    /**
     *组件清单号：%1$s，组件序号：%2$s，组件编码：%3$s
     * @param billNo
     * @param seq
     * @param materialNumber
     * @return
     */
    private static String getDesc25(Object billNo, Object seq, Object materialNumber) {
        return String.format(ResManager.loadKDString("组件清单号：%1$s，组件序号：%2$s，组件编码：%3$s",
            "LogUtils_25", APPNUMBER, new Object[0]), billNo, seq, materialNumber);
    }

    // --- 本方法用于返回组件清单号，字符串格式 ---//
    // --- 参数开始 ---//
    // stocks:组件清单数据
    // --- 参数结束 ---//
    // --- 返回值开始 ---//
    // 返回格式化的字符串
    // --- 返回值结束 ---//
    public static String getStockNo(Map<String, Object> stocks) {
        // Holds only the bill number followed by SPLITCHAR. Because this is embedded in other
        // sentences, those sentences break after the number.
        StringBuilder sb = new StringBuilder();
        sb.append(getDesc26(stocks.get("billno"))).append(SPLITCHAR);
        return sb.toString();
    }

    /**
     *组件清单号：%1$s
     * @param params
     * @return
     */
    private static String getDesc26(Object params) {
        return String.format(ResManager.loadKDString("组件清单号：%1$s",
            "LogUtils_26", APPNUMBER, new Object[0]), params);
    }

    // --- 本方法用于展示按BOM分录ID查询组件清单的分析过程 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 stockDataList：组件清单集合对象 qFilter:BOM分录ID的过滤条件
    // stockEntityNumber：组件清单实体
    // --- 参数结束 ---//
    public static void genLogs3(StringBuilder sf, List<Map<String, Object>> stockDataList, QFilter qFilter, String stockEntityNumber) {
        // Variant of genLogs2 for the query by BOM entry id. An empty result is not replaced by
        // "none", and the extra SPLITCHAR lines put blank lines above and below the entity line.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc27(qFilter.toString())).append(SPLITCHAR);
        sf.append(SPLITCHAR);
        if ("pom_mftstock".equalsIgnoreCase(stockEntityNumber)) {
            sf.append(getDesc18(stockEntityNumber)).append(SPLITCHAR);
        } else {
            sf.append(getDesc19(stockEntityNumber)).append(SPLITCHAR);
        }
        sf.append(SPLITCHAR);
        String stocks = getStockDatas(stockDataList);
        sf.append(getDesc21(stocks)).append(SPLITCHAR);
    }

    /**
     *按Bom分录Id过滤组件清单的条件：
     * @param params
     * @return
     */
    private static String getDesc27(Object params) {
        return String.format(ResManager.loadKDString("按Bom分录Id过滤组件清单的条件：%1$s",
            "LogUtils_27", APPNUMBER, new Object[0]), params);
    }

    // --- 本方法用于展示BOM分录新增操作的分析过程 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 bomentry：组件BOM分录对象
    // stockDataMap：组件清单数据 isExistsData:是否要跳过不执行
    // --- 参数结束 ---//
    public static void genLogs4(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry, boolean isExistsData) {
        // Logs one "add" step: the entry id, the child's material number and the component-list
        // row used as reference.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        // The child id goes to getMaterialNumberById, which returns an error text rather than
        // throwing when the id is null or unset.
        Long childMaterialId = bomentry.getLong("entrymaterialid");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc28(bomentry.getLong("entryid"))).append(SPLITCHAR);
        sf.append(getDesc29(getMaterialNumberById(childMaterialId))).append(SPLITCHAR);
        sf.append(getDesc30(getStockDatas(stockDataMap))).append(SPLITCHAR);
        // When isExistsData is true, one more line states that the component is already in the
        // list and nothing will be added. When it is false, the log stops after the reference row.
        if (isExistsData) {
            sf.append(ResManager.loadKDString("该BOM组件已存在于组件清单中,本次不执行新增操作。", "LogUtils_31", APPNUMBER, new Object[0]))
                .append(SPLITCHAR);
        }
    }

    /**
     *对BOM分录执行新增操作:分录ID：%1$s
     * @param params
     * @return
     */
    private static String getDesc28(Object params) {
        return String.format(ResManager.loadKDString("对BOM分录执行新增操作:分录ID：%1$s",
            "LogUtils_28", APPNUMBER, new Object[0]), params);
    }

    /**
     *BOM分录物料信息：%1$s
     * @param params
     * @return
     */
    private static String getDesc29(Object params) {
        return String.format(ResManager.loadKDString("BOM分录物料信息：%1$s",
            "LogUtils_29", APPNUMBER, new Object[0]), params);
    }

    /**
     *本次执行参考的组件清单信息：%1$s
     * @param params
     * @return
     */
    private static String getDesc30(Object params) {
        return String.format(ResManager.loadKDString("本次执行参考的组件清单信息：%1$s",
            "LogUtils_30", APPNUMBER, new Object[0]), params);
    }

    /**
     * 记录BOM分录已存在组件清单变更单时不执行新增的日志
     *
     * @param sf
     * @param bomentry
     * @param xBillNo
     * @return
     */
    public static String genLogs5(StringBuilder sf, DynamicObject bomentry, String xBillNo) {
        // The whole line is built as a local string first, so the exact same text can be appended
        // to sf and returned to the caller.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        // The BOM entry is described through getMftBomEntryStr, which needs bomid, entryid and
        // entrymaterialid on the object.
        String message = sdf.format(new Date(startTime)) + " " + getDesc32(getMftBomEntryStr(bomentry), xBillNo) + SPLITCHAR;
        sf.append(message);
        return message;
    }

    /**
     *BOM分录：%1$s已存在组件清单变更单%2$s数据，本次新增不执行。
     * @param bomEntryInfo
     * @param xBillNo
     * @return
     */
    private static String getDesc32(Object bomEntryInfo, Object xBillNo) {
        return String.format(ResManager.loadKDString("BOM分录：%1$s已存在组件清单变更单%2$s数据，本次新增不执行。",
            "LogUtils_32", APPNUMBER, new Object[0]), bomEntryInfo, xBillNo);
    }

    // --- 本方法用于记录配置BOM展开的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 : 相关的配置BOM展开的参数
    // pMaterialMasterId: 下层产品物料ID
    // --- 参数结束 ---//
    public static void genLogs6(StringBuilder sf, Long configeCodeId, Long productMaterialMasterId, Long transactionType, BigDecimal qty,
        Long routingId, List<BomBaseData> bbdList, Long productOrgId, Long pMaterialMasterId, boolean includeParent, Date expandBomDate) {
        // Logs a configured-BOM expansion: a timestamp, the inputs resolved to numbers, the
        // expansion date and every expanded row. Null or zero ids for the configured code,
        // transaction type, route and organisation print empty. Material ids go through
        // getMaterialNumberById and print an error text when they are missing.
        long startTime = System.currentTimeMillis();// 定义开始时间
        // --基础描述--//
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        // getDesc35, getDesc36 and getDesc37 are appended with no separator, so the three
        // sentences form one line that ends only after getDesc37.
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // --基础描述end--//
        sf.append(getDesc35(getConfiguredCodeNumberById(configeCodeId), getMaterialNumberById(productMaterialMasterId),
            getTransactionTypeNumberById(transactionType)));
        sf.append(getDesc36(qty, getRouteNumberById(routingId), getOrgNumberById(productOrgId)));
        // includeParent is formatted as Java's true or false. genLogs93 is different: it uses the
        // localized yes and no.
        sf.append(getDesc37(getMaterialNumberById(pMaterialMasterId), includeParent)).append(SPLITCHAR);
        // expandBomDate is formatted directly, so it must not be null.
        sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
        // A null list counts as 0. The count is followed directly by the literal "bbdList=" with
        // no line break, so the first row continues that line.
        sf.append(getDesc44(bbdList == null ? 0 : bbdList.size()));
        sf.append("bbdList=");
        if (!PlatformUtils.isNullList(bbdList)) {
            // i is incremented before it is used, so numbering starts at 1. With three rows the
            // lines are numbered 1, 2 and 3, each followed by the row description from getBBDDesc.
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i += 1;
                sf.append(getDesc260(i, getBBDDesc(bd))).append(SPLITCHAR);
            }
        }
    }

    /**
     *进行配置BOM展开，配置号：%1$s，工单产品物料：%2$s，事务类型：%3$s
     * @param configCode
     * @param productMaterial
     * @param transactionType
     * @return
     */
    private static String getDesc35(Object configCode, Object productMaterial, Object transactionType) {
        return String.format(ResManager.loadKDString("进行配置BOM展开，配置号：%1$s，工单产品物料：%2$s，事务类型：%3$s",
            "LogUtils_35", APPNUMBER, new Object[0]), configCode, productMaterial, transactionType);
    }

    /**
     *产品数量：%1$s，工艺路线号：%2$s，生产组织：%3$s
     * @param qty
     * @param routeNumber
     * @param orgNumber
     * @return
     */
    private static String getDesc36(Object qty, Object routeNumber, Object orgNumber) {
        return String.format(ResManager.loadKDString("产品数量：%1$s，工艺路线号：%2$s，生产组织：%3$s",
            "LogUtils_36", APPNUMBER, new Object[0]), qty, routeNumber, orgNumber);
    }

    /**
     *下层产品物料：%1$s，是否包含下层产品物料本身：%2$s
     * @param pMaterialNumber
     * @param includeParent
     * @return
     */
    private static String getDesc37(Object pMaterialNumber, Object includeParent) {
        return String.format(ResManager.loadKDString("下层产品物料：%1$s，是否包含下层产品物料本身：%2$s",
            "LogUtils_37", APPNUMBER, new Object[0]), pMaterialNumber, includeParent);
    }

    /**
     *配置BOM展开结果：bbdList.size：%1$s
     * @param params
     * @return
     */
    private static String getDesc44(Object params) {
        return String.format(ResManager.loadKDString("配置BOM展开结果：bbdList.size：%1$s",
            "LogUtils_44", APPNUMBER, new Object[0]), params);
    }

    // --- 本方法用于记录制造BOM展开的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 : 相关的制造BOM展开的参数
    // --- 参数结束 ---//
    public static void genLogs7(StringBuilder sf, Long expandBomId, BigDecimal qty, Long transactionType, Long routingId,
        List<BomBaseData> bbdList, Date expandBomDate) {
        // Manufacturing-BOM counterpart of genLogs6. The BOM is shown by number through
        // getBomNuber, which gives an empty value when the BOM cannot be found.
        long startTime = System.currentTimeMillis();// 定义开始时间
        // --基础描述--//
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // --基础描述end--//
        sf.append(getDesc46(getBomNuber(expandBomId), getTransactionTypeNumberById(transactionType), qty, getRouteNumberById(routingId)))
            .append(SPLITCHAR);
        // expandBomDate is formatted directly and must be non-null, as in genLogs6.
        sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
        sf.append(getDesc49(bbdList == null ? 0 : bbdList.size()));
        sf.append("bbdList=");
        if (!PlatformUtils.isNullList(bbdList)) {
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i += 1;
                sf.append(getDesc260(i, getBBDDesc(bd))).append(SPLITCHAR);
            }
        }
        // A final SPLITCHAR adds a blank line after the rows. genLogs56 writes the same log
        // without it.
        sf.append(SPLITCHAR);
    }

    /**
     *进行制造BOM展开：制造BOMID：%1$s，事务类型：%2$s，产品数量：%3$s，工艺路线号：%4$s
     * @param bomNumber
     * @param transactionType
     * @param qty
     * @param routeNumber
     * @return
     */
    private static String getDesc46(Object bomNumber, Object transactionType, Object qty, Object routeNumber) {
        return String.format(ResManager.loadKDString("进行制造BOM展开：制造BOMID：%1$s，事务类型：%2$s，产品数量：%3$s，工艺路线号：%4$s",
            "LogUtils_46", APPNUMBER, new Object[0]), bomNumber, transactionType, qty, routeNumber);
    }

    /**
     *制造BOM展开结果：bbdList.size：%1$s
     * @param params
     * @return
     */
    private static String getDesc49(Object params) {
        return String.format(ResManager.loadKDString("制造BOM展开结果：bbdList.size：%1$s",
            "LogUtils_49", APPNUMBER, new Object[0]), params);
    }

    // --- 本方法用于记录BOM展开后的下层子件已存在于组件清单的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 bomentry：组件BOM分录对象 stockDataMap：组件清单数据
    // bomWorkCenter：工作中心ID bomWorkStation：工位ID
    // --- 参数结束 ---//
    public static String genLogs8(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry, Long bomWorkCenter, Long bomWorkStation) {
        // Logs that a child found by BOM expansion is already in the component list, together with
        // its work centre and station. Null or zero ids for those two print empty.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");
        // getStockNo ends with SPLITCHAR, so the bill number closes a line in the middle of this
        // sentence.
        newBuilder.append(getDesc50(getMftBomEntryStr(bomentry), getStockNo(stockDataMap))).append(SPLITCHAR);
        newBuilder.append(getDesc53(getWorkcenterNumberById(bomWorkCenter), getWorkStationNumberById(bomWorkStation))).append(SPLITCHAR);

        // The text is built in its own builder so it can be returned unchanged after being
        // appended to sf.
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *BOM展开后的下层子件信息：%1$s在对应的组件清单：%2$s中已经存在，本次不执行新增操作。
     * @param bomEntryInfo
     * @param stockNo
     * @return
     */
    private static String getDesc50(Object bomEntryInfo, Object stockNo) {
        return String.format(ResManager.loadKDString("BOM展开后的下层子件信息：%1$s在对应的组件清单：%2$s中已经存在，本次不执行新增操作。",
            "LogUtils_50", APPNUMBER, new Object[0]), bomEntryInfo, stockNo);
    }

    /**
     *工作中心：%1$s，工位：%2$s
     * @param workCenter
     * @param workStation
     * @return
     */
    private static String getDesc53(Object workCenter, Object workStation) {
        return String.format(ResManager.loadKDString("工作中心：%1$s，工位：%2$s",
            "LogUtils_53", APPNUMBER, new Object[0]), workCenter, workStation);
    }

    // --- 本方法用于记录工单BOM展开方式不符合配置BOM展开条件的错误 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 refStockDataMap：组件清单数据
    // --- 参数结束 ---//
    public static void genLogs9(StringBuilder sf, Map<String, Object> refStockDataMap) {
        // Reads only orderno from the row. A missing key prints "null" through String.format.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc55(refStockDataMap.get("orderno"))).append(SPLITCHAR);
    }

    /**
     *工单%1$s存在错误：其BOM展开方式不符合配置BOM展开条件，无法获取特征选项物料数据。
     * @param params
     * @return
     */
    private static String getDesc55(Object params) {
        // The single slot receives the order number exactly as read from the row map.
        return String.format(ResManager.loadKDString("工单%1$s存在错误：其BOM展开方式不符合配置BOM展开条件，无法获取特征选项物料数据。",
            "LogUtils_55", APPNUMBER, new Object[0]), params);
    }

    // --- 本方法用于记录特征物料展开后匹配到的物料 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 bomentryList：展开后匹配到的BOM分录 bomentry：组件BOM分录对象
    // --- 参数结束 ---//
    public static void genLogs10(StringBuilder sf, List<DynamicObject> bomentryList, DynamicObject bomentry) {
        // Lists the materials matched after feature expansion for one BOM entry. bomentryList must
        // be non-null because isEmpty and size are called on it.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        String materialNumber = "";
        if (!bomentryList.isEmpty()) {
            for (int i = 0; i < bomentryList.size(); i++) {
                DynamicObject dy = bomentryList.get(i);
                // Each matched entry's entrymaterialid goes through getMaterialNumberById, so an
                // unset id adds an error text instead of a number.
                Long materialId = dy.getLong("entrymaterialid");
                String mno = getMaterialNumberById(materialId);
                // Numbers are joined with single spaces, and the first one gets no leading space
                // because materialNumber starts empty. For example, matches M1, M2 and M3 give "M1
                // M2 M3" with a count of 3.
                if (materialNumber != null && !"".equals(materialNumber)) {
                    materialNumber += " " + mno;
                } else {
                    materialNumber = mno;
                }
            }
        }
        // The entry id comes from bomentry. The count is the list size, not the number of
        // non-empty codes.
        sf.append(getDesc57(bomentry.getLong("entryid"), bomentryList.size(), materialNumber)).append(SPLITCHAR);

    }

    /**
     *BOM分录：%1$s进行特征物料展开后匹配到物料数为%2$s个。物料编码为：%3$s
     * @param entryId
     * @param count
     * @param materialNumber
     * @return
     */
    private static String getDesc57(Object entryId, Object count, Object materialNumber) {
        return String.format(ResManager.loadKDString("BOM分录：%1$s进行特征物料展开后匹配到物料数为%2$s个。物料编码为：%3$s",
            "LogUtils_57", APPNUMBER, new Object[0]), entryId, count, materialNumber);
    }

    // --- 本方法用于展示时间过滤不满足的 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 expandBomDate：实施时间 bomentry：组件BOM分录对象
    // --- 参数结束 ---//
    public static String genLogs11(StringBuilder sf, Date expandBomDate, DynamicObject bomentry) {
        // Logs an "add" skipped because the implementation time falls outside the entry's
        // validity. The implementation time, entryvaliddate and entryinvaliddate are all formatted
        // directly, so all three must be non-null.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");
        newBuilder.append(getDesc60(sdf.format(expandBomDate))).append(SPLITCHAR);
        Date validDate = bomentry.getDate("entryvaliddate");
        Date inValidDate = bomentry.getDate("entryinvaliddate");
        // The entry description from getMftBomEntryStr goes at the end of the sentence, after the
        // validity range.
        newBuilder.append(getDesc61(sdf.format(validDate), sdf.format(inValidDate), getMftBomEntryStr(bomentry))).append(SPLITCHAR);
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *获取本次新增变更的实施时间为：%1$s。
     * @param params
     * @return
     */
    private static String getDesc60(Object params) {
        return String.format(ResManager.loadKDString("获取本次新增变更的实施时间为：%1$s。",
            "LogUtils_60", APPNUMBER, new Object[0]), params);
    }

    /**
     *实施时间在BOM的生效时间%1$s~%2$s外,故不执行本次新增操作。%3$s
     * @param validDate
     * @param inValidDate
     * @param bomEntryInfo
     * @return
     */
    private static String getDesc61(Object validDate, Object inValidDate, Object bomEntryInfo) {
        return String.format(ResManager.loadKDString("实施时间在BOM的生效时间%1$s~%2$s外,故不执行本次新增操作。%3$s",
            "LogUtils_61", APPNUMBER, new Object[0]), validDate, inValidDate, bomEntryInfo);
    }

    // --- 本方法用于记录BOM产品在组件清单下分子为0时不执行新增的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 materialMatserId：BOM产品物料ID bomentry：组件BOM分录对象
    // refStockDataMap：组件清单数据 remark：代码位置
    // --- 参数结束 ---//
    public static String genLogs12(StringBuilder sf, Long materialMatserId, Long bomVersionId, Long auxPropertyId,
        Map<String, Object> refStockDataMap, DynamicObject bomentry, String remark) {
        // Logs an "add" skipped because the parent's numerator in the component list is zero. The
        // remark is printed as a code-location label, then three spaces, then the main sentence.
        StringBuilder newBuilder = new StringBuilder();
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");
        // The child is named through getMaterialNumberByBomEntry, so a feature-type entry still
        // gets a code. The parent id goes through getMaterialNumberById.
        String materialNumber = getMaterialNumberByBomEntry(bomentry);
        String parentMaterialNumber = getMaterialNumberById(materialMatserId);
        // getStockNo ends with SPLITCHAR, so the bill number slot inside getDesc64 contains a line
        // break.
        String orderNo = getStockNo(refStockDataMap);
        newBuilder.append(getDesc63(remark)).append("   ");
        newBuilder.append(getDesc64(materialNumber, parentMaterialNumber, orderNo)).append(SPLITCHAR);
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    // --- 记录BOM子项物料已存在于组件清单时不执行新增的日志 ---//
    public static String genLogs13(StringBuilder sf, Map<String, Object> refStockDataMap, DynamicObject bomentry, Long childMaterialId) {
        // Logs an "add" skipped because the child material is already in the component list. The
        // child is named from childMaterialId and the list by its bill number.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");
        String materialNumber = getMaterialNumberById(childMaterialId);
        String orderNo = getStockNo(refStockDataMap);
        newBuilder.append(getDesc66(materialNumber, orderNo)).append(SPLITCHAR);
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *BOM子项物料：%1$s在进行新增操作时，查询到对应的BOM产品编码%2$s在组件清单%3$s下的分子为0，本次不执行新增操作。
     * @param materialNumber
     * @param parentMaterialNumber
     * @param orderNo
     * @return
     */
    private static String getDesc64(Object materialNumber, Object parentMaterialNumber, Object orderNo) {
        return String.format(ResManager.loadKDString("BOM子项物料：%1$s在进行新增操作时，查询到对应的BOM产品编码%2$s在组件清单%3$s下的分子为0，本次不执行新增操作。",
            "LogUtils_64", APPNUMBER, new Object[0]), materialNumber, parentMaterialNumber, orderNo);
    }

    /**
     * BOM子项物料：%1$s在组件清单%2$s中已经存在(同一工位、工作中心、BOMentryID等)，本次不执行新增操作。
     *
     * @param materialNumber
     * @param orderNo
     * @return
     */
    private static String getDesc66(Object materialNumber, Object orderNo) {
        return String.format(ResManager.loadKDString("BOM子项物料：%1$s在组件清单%2$s中已经存在(同一工位、工作中心、BOMentryID等)，本次不执行新增操作。",
            "LogUtils_66", APPNUMBER, new Object[0]), materialNumber, orderNo);
    }

    // --- 本方法用于记录跳层件新增时的错误异常 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 refStockDataMap：组件清单数据 xBillNo：未审核的组件清单变更单号
    // --- 参数结束 ---//
    public static String genLogs14(StringBuilder sf, Map<String, Object> refStockDataMap, String xBillNo) {
        // Logs an "add" skipped for a jump-level parent because the child has the unapproved
        // change bill xBillNo. The row is described through getStockDatas, and the text is
        // returned for reuse.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        String message = sdf.format(new Date(startTime)) + " " + getDesc70(getStockDatas(refStockDataMap), xBillNo) + SPLITCHAR;
        sf.append(message);
        return message;
    }

    /**
     *组件清单：%1$s已存在组件清单变更单%2$s数据，本次新增不执行（父项为跳层件新增，但子项存在未审核的组件清单变更单）。
     * @param stockInfo
     * @param xBillNo 未审核的组件清单变更单
     * @return
     */
    private static String getDesc70(Object stockInfo, Object xBillNo) {
        return String.format(ResManager.loadKDString("组件清单：%1$s已存在组件清单变更单%2$s数据，本次新增不执行（父项为跳层件新增，但子项存在未审核的组件清单变更单）。",
            "LogUtils_70", APPNUMBER, new Object[0]), stockInfo, xBillNo);
    }

    // --- 记录父项是跳层件新增清单时，子项已存在且存在差异数量时的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 refStockDataMap：组件清单数据 childStockEntryList：对应的组件清单分录行
    // materialMasterId：子项物料ID diffFraction：差异数量
    // --- 参数结束 ---//
    public static void genLogs15(StringBuilder sf, Map<String, Object> refStockDataMap, List<Map<String, Object>> childStockEntryList,
        Long materialMasterId, Fraction diffFraction) {
        // Logs that a jump-level child already exists with a quantity difference, so it will be
        // modified. diffFraction must be non-null, and only its numerator (getMole) is printed.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        String materialNumber = getMaterialNumberById(materialMasterId);
        String orderNo = getStockNo(refStockDataMap);
        // The last number is how many matching child entry rows were passed in.
        // childStockEntryList must be non-null because size is called on it.
        sf.append(getDesc71(materialNumber, orderNo, diffFraction.getMole(), childStockEntryList.size())).append(SPLITCHAR);
    }

    /**
     * 跳层件进行BOM展开后的下层子项物料：%1$s，在组件清单%2$s中已经存在（同一工位、工作中心、BOMentryID等），且差异数量存在（（差异分子等于%3$s），对应的组件清单分录行共%4$s行），本次将执行修改操作操作。
     *
     * @param materialNumber 子项物料
     * @param orderNo        组件清单号
     * @param diffMole       差异数量
     * @param count          对应的组件清单分录行数
     * @return
     */
    private static String getDesc71(Object materialNumber, Object orderNo, Object diffMole, Object count) {
        // Two string literals are joined to form the template before the lookup, so the key
        // LogUtils_71 covers the whole sentence.
        return String.format(
            ResManager.loadKDString("跳层件进行BOM展开后的下层子项物料：%1$s，在组件清单%2$s中已经存在（同一工位、工作中心、BOMentryID等），且差异数量存在"
                + "（（差异分子等于%3$s），对应的组件清单分录行共%4$s行），本次将执行修改操作操作。",
                "LogUtils_71", APPNUMBER, new Object[0]),
            materialNumber, orderNo, diffMole, count);
    }

    // --- 本方法用于跳层件修改时的错误异常 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 refStockDataMap：组件清单数据 xBillNo：未审核的组件清单变更单号
    // --- 参数结束 ---//
    public static String genLogs16(StringBuilder sf, Map<String, Object> refStockDataMap, String xBillNo) {
        // Same shape as genLogs14, but with the template for the modification case. It returns the
        // line it appended.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        String message = sdf.format(new Date(startTime)) + " " + getDesc69(getStockDatas(refStockDataMap), xBillNo) + SPLITCHAR;
        sf.append(message);
        return message;
    }

    /**
     *组件清单：%1$s已存在组件清单变更单%2$s数据，本次修改不执行（父项为跳层件新增，子项也为跳层件新增，但子项已存在于组件清单中，进行修改操作数量时，校验该子项是否已存在组件清单变更单）。
     * @param stockInfo
     * @param xBillNo
     * @return
     */
    private static String getDesc69(Object stockInfo, Object xBillNo) {
        return String.format(
            ResManager.loadKDString("组件清单：%1$s已存在组件清单变更单%2$s数据，本次修改不执行（父项为跳层件新增，子项也为跳层件新增，但子项已存在于组件清单中，进行修改操作数量时，校验该子项是否已存在组件清单变更单）。",
                "LogUtils_69", APPNUMBER, new Object[0]), stockInfo, xBillNo);
    }

    /**
     * 多类型展开
     *
     * @param sf
     * @param configeCodeId           配置号
     * @param productMaterialMasterId 产品物料
     * @param transactionType         事务类型
     * @param qty                     产品数量
     * @param routingId               工艺路线
     * @param bbdList                 bom展开数据
     * @param productOrgId            生产组织
     * @param pMaterialMasterId       下层产品物料
     * @param includeParent           是否包含下层产品物料本身
     * @param expandBomDate           BOM展开时间
     * @param expandBomId             制造BOM
     */
    public static void genLogs17(StringBuilder sf, Long configeCodeId, Long productMaterialMasterId, Long transactionType, BigDecimal qty,
        Long routingId, List<BomBaseData> bbdList, Long productOrgId, Long pMaterialMasterId, boolean includeParent, Date expandBomDate,
        Long expandBomId) {
        // Multi-type expansion log that shows both the BOM number and the configuration inputs.
        // Null or zero reference ids print empty, as in genLogs6.
        long startTime = System.currentTimeMillis();// 定义开始时间
        // --基础描述--//
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // --基础描述end--//
        sf.append(getDesc77(getBomNuber(expandBomId), getConfiguredCodeNumberById(configeCodeId), getMaterialNumberById(productMaterialMasterId),
            getTransactionTypeNumberById(transactionType)));
        // getDesc38 carries the quantity, route, organisation, lower-level product and
        // includeParent in one sentence. includeParent prints as true or false.
        sf.append(getDesc38(qty, getRouteNumberById(routingId), getOrgNumberById(productOrgId), getMaterialNumberById(pMaterialMasterId),
            includeParent)).append(SPLITCHAR);
        // After the formatted expansion date, the raw Date is appended again through its own
        // toString. That second form follows the JVM's default pattern.
        sf.append(getDesc43(sdf.format(expandBomDate))).append(expandBomDate).append(SPLITCHAR);
        // A null list counts as 0. Rows start on the same line as the literal "bbdList=".
        sf.append(getDesc79(bbdList == null ? 0 : bbdList.size()));
        sf.append("bbdList=");
        if (!PlatformUtils.isNullList(bbdList)) {
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i += 1;
                sf.append(getDesc260(i, getBBDDesc(bd))).append(SPLITCHAR);
            }
        }
    }

    /**
     *进行BOM多类型展开，制造BOMID：%1$s，配置号： %2$s，工单产品物料 ：%3$s，事务类型： %4$s
     * @param bomNumber
     * @param configCode
     * @param productMaterial
     * @param transactionType
     * @return
     */
    private static String getDesc77(Object bomNumber, Object configCode, Object productMaterial, Object transactionType) {
        return String.format(ResManager.loadKDString("进行BOM多类型展开，制造BOMID：%1$s，配置号： %2$s，工单产品物料 ：%3$s，事务类型： %4$s",
            "LogUtils_77", APPNUMBER, new Object[0]), bomNumber, configCode, productMaterial, transactionType);
    }

    /**
     *产品数量：%1$s，工艺路线号：%2$s，生产组织：%3$s，下层产品物料：%4$s，是否包含下层产品物料本身：%5$s。
     * @param qty
     * @param routeNumber
     * @param orgNumber
     * @param pMaterialNumber
     * @param includeParent
     * @return
     */
    private static String getDesc38(Object qty, Object routeNumber, Object orgNumber, Object pMaterialNumber, Object includeParent) {
        return String.format(ResManager.loadKDString("产品数量：%1$s，工艺路线号：%2$s，生产组织：%3$s，下层产品物料：%4$s，是否包含下层产品物料本身：%5$s。",
            "LogUtils_38", APPNUMBER, new Object[0]), qty, routeNumber, orgNumber, pMaterialNumber, includeParent);
    }

    /**
     *BOM展开时间：%1$s
     * @param params
     * @return
     */
    private static String getDesc43(Object params) {
        return String.format(ResManager.loadKDString("BOM展开时间：%1$s",
            "LogUtils_43", APPNUMBER, new Object[0]), params);
    }

    /**
     *多类型BOM展开结果：bbdList.size：%1$s
     * @param params
     * @return
     */
    private static String getDesc79(Object params) {
        return String.format(ResManager.loadKDString("多类型BOM展开结果：bbdList.size：%1$s",
            "LogUtils_79", APPNUMBER, new Object[0]), params);
    }

    /**
     * Five of the id-to-number lookups from here on follow one rule: null or 0 returns "" without
     * touching the cache, so optional references print blank. Any other id is loaded by number
     * from its own entity and must exist.
     */
    public static String getWorkcenterNumberById(Long wcId) {
        if (wcId == null || wcId.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(wcId, "mpdm_workcentre", "number");
        return obj.getString("number");
    }

    /**
     * Organisation number for the expansion logs. A zero id produces an empty slot, not an error
     * message.
     */
    public static String getOrgNumberById(Long orgId) {
        if (orgId == null || orgId.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number");
        return obj.getString("number");
    }

    /**
     * Configured-code number. Unset codes print empty, so plain manufacturing-BOM runs leave that
     * slot blank.
     */
    public static String getConfiguredCodeNumberById(Long cId) {
        if (cId == null || cId.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(cId, "bd_configuredcode", "number");
        return obj.getString("number");
    }

    /**
     * Work-station number used by genLogs8 next to the work centre. An unset station prints empty.
     */
    public static String getWorkStationNumberById(Long wsid) {
        if (wsid == null || wsid.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(wsid, "mpdm_workstation", "number");
        return obj.getString("number");
    }

    /**
     * Transaction-type number, looked up in the transaction entity named in the call.
     */
    public static String getTransactionTypeNumberById(Long tid) {
        if (tid == null || tid.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(tid, "mpdm_transactproduct", "number");
        return obj.getString("number");
    }

    /**
     * Route number. It is shared by the expansion logs and getRouteEntryStr, so route entry labels
     * also print blank for an unset route.
     */
    public static String getRouteNumberById(Long rtid) {
        if (rtid == null || rtid.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(rtid, "pdm_route", "number");
        return obj.getString("number");
    }

    /**
     * Maps change type codes for component-list results: "A" means increase quantity, "B" decrease
     * quantity, "C" new material. Anything else, null included, reads "other adjustment".
     */
    public static String getChangeTypeName(String changeType) {
        if ("A".equals(changeType)) {
            return ResManager.loadKDString("增加数量", "LogUtils_80", APPNUMBER, new Object[0]);
        } else if ("B".equals(changeType)) {
            return ResManager.loadKDString("减少数量", "LogUtils_81", APPNUMBER, new Object[0]);
        } else if ("C".equals(changeType)) {
            return ResManager.loadKDString("新增物料", "LogUtils_82", APPNUMBER, new Object[0]);
        }
        return ResManager.loadKDString("其它调整", "LogUtils_83", APPNUMBER, new Object[0]);
    }

    /**
     * The same letters mean different things for operation plans: "A" new operation, "B" modified
     * operation, "C" invalidated operation. The fallback shares key LogUtils_83 with
     * getChangeTypeName.
     */
    public static String getRouteChangeTypeName(String changeType) {
        if ("A".equals(changeType)) {
            return ResManager.loadKDString("新增工序", "LogUtils_84", APPNUMBER, new Object[0]);
        } else if ("B".equals(changeType)) {
            return ResManager.loadKDString("修改工序", "LogUtils_85", APPNUMBER, new Object[0]);
        } else if ("C".equals(changeType)) {
            return ResManager.loadKDString("失效工序", "LogUtils_86", APPNUMBER, new Object[0]);
        }
        return ResManager.loadKDString("其它调整", "LogUtils_83", APPNUMBER, new Object[0]);
    }

    /**
     * Renders one result row as four lines: the change bill number, the change type label, the
     * changed numerator and the component-list row.
     */
    public static String getResltDatas(Map<String, Object> dataMap) {
        StringBuilder sb = new StringBuilder();
        Object materialId = dataMap.get("materialmasterid");
        sb.append(getDesc87(dataMap.get("ecochangebillno"))).append(SPLITCHAR);
        // changetype must be present in the map because toString is called on it before the label
        // is chosen.
        sb.append(getDesc88(getChangeTypeName(dataMap.get("changetype").toString()))).append(SPLITCHAR);
        sb.append(getDesc89(dataMap.get("changeqtynumerator"))).append(SPLITCHAR);
        // The row's own keys stockno, stockseq and materialmasterid feed the same template that
        // getStockDatas uses for query rows. materialmasterid must be a Long or null.
        sb.append(getDesc25(dataMap.get("stockno"), dataMap.get("stockseq"), getMaterialNumberById(materialId))).append(SPLITCHAR);
        return sb.toString();
    }

    /**
     *变动分子：%1$s
     * @param params
     * @return
     */
    private static String getDesc89(Object params) {
        return String.format(ResManager.loadKDString("变动分子：%1$s",
            "LogUtils_89", APPNUMBER, new Object[0]), params);
    }

    /**
     * This genLogs9 overload writes the result grid for the add case: a leading blank line, a
     * timestamp, the row count, then one numbered line per row. gridList must be non-null.
     */
    public static void genLogs9(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc91(gridList.size())).append(SPLITCHAR);
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            // getDesc204 adds one to the index, so this zero-based loop prints rows numbered from
            // 1.
            sf.append(getDesc204(i, getResltDatas(dataMap))).append(SPLITCHAR);
        }
    }

    /**
     * 生成组件清单变更单数据的键值
     * 
     * @param queryType 查询状态
     * @param stockId 组件清单实体ID
     * @param orderType 单据类型
     * @param bomentryId 分录ID
     * @param materialId 物料ID
     * @return
     */
    private static String genXStockKeyString(String queryType, String stockId, String orderType, String bomentryId, String materialId) {
        // 状态X中所使用的键值
        return getUnionString(queryType, stockId, orderType, bomentryId, materialId);
    }

    /**
     * Builds the lookup key for pending operation-plan change bills from four parts with
     * PlatformUtils.getUnionString. A lookup succeeds only if xTechMap's keys were built the same
     * way, with the parts in the same order.
     */
    private static String genXTechKeyString(String queryType, String techId, String orderType, String routeEntryId) {
        // 状态X中所使用的键值
        return PlatformUtils.getUnionString(queryType, techId, orderType, routeEntryId);
    }

    /**
     * 多个对象组合成字符串
     *
     * @return 字符串
     */
    public static String getUnionString(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
        // Five-part key: the first four parts are joined first, and that result is joined with the
        // fifth. It matches only keys built in the same nested way; genXStockKeyString uses it for
        // pending component-list change bills.
        return PlatformUtils.getUnionString(PlatformUtils.getUnionString(obj1, obj2, obj3, obj4), obj5);
    }

    // --- 记录清单失效过程的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 bomentry：组件BOM分录对象
    // stockDataMap：组件清单数据 isDisabledValue:不执行失效的原因
    // ecoBomEntry：Eco分录数据 xstockMap：未审核的组件清单变更单
    // --- 参数结束 ---//
    public static String genLogs31(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry, DynamicObject ecoBomEntry,
        int isDisabledValue, Map<String, String> xstockMap) {
        // Logs one invalidation step for a BOM entry: the entry id, the entry description and the
        // target component-list row. After those, an optional reason for skipping is chosen by
        // isDisabledValue.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");
        newBuilder.append(getDesc283(bomentry.getLong("entryid"))).append(SPLITCHAR);// 分录ID
        newBuilder.append(getDesc29(getMftBomEntryStr(bomentry))).append(SPLITCHAR);// 组件分录信息
        newBuilder.append(getDesc282(getStockDatas(stockDataMap))).append(SPLITCHAR); // 组件清单信息
        // 0 means the invalidation goes ahead and nothing more is written. 2 means the numerator
        // is already zero. 3 looks up the pending change bill. Any other value also adds nothing
        // here.
        if (isDisabledValue != 0) {
            if (isDisabledValue == 2) {
                newBuilder.append(getDesc280()).append(SPLITCHAR);
            } else if (isDisabledValue == 3) {
                // String.valueOf turns a missing map value into the text "null". The key is still
                // built, and the lookup then finds nothing.
                String stockEntryId = String.valueOf(stockDataMap.get("stockentry"));
                String orderType = String.valueOf(stockDataMap.get("ordertype"));
                String materialId = String.valueOf(stockDataMap.get("stockentry.materielmasterid"));
                // Query type "B" and an empty BOM entry part must match how xstockMap was keyed.
                // If no key matches, get returns null and the message shows "null" as the bill
                // number.
                String xStockString = genXStockKeyString("B", stockEntryId, orderType, "", materialId);
                String xChangeBillNo = xstockMap.get(xStockString);
                newBuilder.append(getDesc97(xChangeBillNo)).append(SPLITCHAR);
            }
        }
        String message = newBuilder.toString();
        sf.append(message);
        // Returns the text exactly as appended, so callers can reuse it without rebuilding it.
        return message;
    }

    /**
     *对BOM分录执行失效操作：分录ID：%s
     * @param entryId
     * @return
     */
    private static String getDesc283(Object entryId) {
        // Unlike the String.format helpers, this one and similar ones pass their values to
        // ResManager in the argument array and fill a plain %s placeholder.
        return ResManager.loadKDString("对BOM分录执行失效操作：分录ID：%s",
            "LogUtils_93", APPNUMBER, new Object[] {entryId});
    }

    /**
     *本次待失效的组件清单信息：%s
     * @param stockInfo
     * @return
     */
    private static String getDesc282(Object stockInfo) {
        return ResManager.loadKDString("本次待失效的组件清单信息：%s",
            "LogUtils_94", APPNUMBER, new Object[] {stockInfo});
    }

    /**
     *该组件在组件清单中已经失效（原因：“组件清单的分子”等于“0”），本次不执行失效操作。
     * @return
     */
    private static String getDesc280() {
        return ResManager.loadKDString("该组件在组件清单中已经失效（原因：“组件清单的分子”等于“0”），本次不执行失效操作。",
            "LogUtils_96", APPNUMBER, new Object[0]);
    }

    /**
     *该组件在组件清单中已经失效（原因：存在未审核的组件清单变更单：%1$s），本次不执行失效操作。
     * @param params
     * @return
     */
    private static String getDesc97(Object params) {
        return String.format(ResManager.loadKDString("该组件在组件清单中已经失效（原因：存在未审核的组件清单变更单：%1$s），本次不执行失效操作。",
            "LogUtils_97", APPNUMBER, new Object[0]), params);
    }

    /**
     * Logs that an invalidated component is a jump-level item whose children will be invalidated
     * too. getDesc26 ends with SPLITCHAR, so the sentence breaks after the bill number before the
     * sequence and entry id appear.
     */
    public static void genLogs32(StringBuilder sf, Map<String, Object> stockDataMap) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        Object seq = stockDataMap.get("stockentry.seq");
        Object parentStockEntryId = stockDataMap.get("stockentry");
        sf.append(getDesc26(stockDataMap.get("billno")));
        sf.append(getDesc279(seq, parentStockEntryId));
        // The parent's material id comes from stockentry.materielmasterid and must be a Long or
        // null.
        sf.append(getDesc264(getMaterialNumberById(stockDataMap.get("stockentry.materielmasterid")))).append(SPLITCHAR);
    }

    /**
     *失效的组件物料为跳层件，将对其子层的组件同时执行失效操作。父组件序号为：%1$s，父组件分录ID：%2$s。
     * @param seq
     * @param parentStockEntryId
     * @return
     */
    private static String getDesc279(Object seq, Object parentStockEntryId) {
        return String.format(ResManager.loadKDString("失效的组件物料为跳层件，将对其子层的组件同时执行失效操作。父组件序号为：%1$s，父组件分录ID：%2$s。",
            "LogUtils_100", APPNUMBER, new Object[0]), seq, parentStockEntryId);
    }

    /**
     * Logs the child search under a jump-level parent: the bill and the parent entry id, how many
     * children were found, and then each child. A null list counts as 0 and prints no children.
     */
    public static void genLogs33(StringBuilder sf, String billno, String orderType, Long pStockEntryId,
        List<Map<String, Object>> nextStockDataList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        int size = nextStockDataList == null ? 0 : nextStockDataList.size();
        sf.append(getDesc278(billno, pStockEntryId));
        sf.append(getDesc277(size, pStockEntryId)).append(SPLITCHAR);
        if (size > 0) {
            sf.append(getDesc276());
            for (int i = 0; i < size; i++) {
                Map<String, Object> dataMap = nextStockDataList.get(i);
                // Children print as "1:", "2:" and so on, with no separator between rows, so all
                // of them share one line that ends at the SPLITCHAR after the loop.
                sf.append(i + 1).append(":").append(getStockDatas(dataMap));
            }
            sf.append(SPLITCHAR);
        }
    }

    /**
     *依据组件清单号%1$s，父组件分录ID：%2$s
     * @param billno
     * @param parentMaterialNumber
     * @return
     */
    private static String getDesc278(Object billno, Object parentMaterialNumber) {
        return String.format(ResManager.loadKDString("依据组件清单号%1$s，父组件分录ID：%2$s",
            "LogUtils_101", APPNUMBER, new Object[0]), billno, parentMaterialNumber);
    }

    /**
     *进行下层组件分录查找时的结果为%1$s条，查找方式为：同一组件清单内，父项组件分录ID(pstockentryid)等于%2$s的数据。
     * @param size
     * @param parentStockEntryId
     * @return
     */
    private static String getDesc277(int size, Long parentStockEntryId) {
        return String.format(ResManager.loadKDString("进行下层组件分录查找时的结果为%1$s条，查找方式为：同一组件清单内，父项组件分录ID("
            + "pstockentryid)等于%2$s的数据。",
            "LogUtils_105", APPNUMBER, new Object[0]), size, parentStockEntryId);
    }

    /**
     * Shares key LogUtils_107 and its text with getDesc261, so both child-list headers read the
     * same.
     */
    private static String getDesc276() {
        return ResManager.loadKDString("子层数据如下：",
            "LogUtils_107", APPNUMBER, new Object[0]);
    }

    // --- 记录子层组件清单失效过程的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 isDisabledValue:不执行失效的原因
    // xstockMap：未审核的组件清单变更单 stockDataMap：组件清单数据
    // --- 参数结束 ---//
    public static String genLogs34(StringBuilder sf, int isDisabledValue, Map<String, String> xstockMap, Map<String, Object> stockDataMap) {
        // Child-level counterpart of genLogs31. Codes: 1 means demand quantity not above issued
        // quantity, 2 numerator zero, 3 pending change bill looked up with the same key shape as
        // genLogs31. 0 and other values add nothing.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");// 开始时间
        // The child description has no trailing SPLITCHAR, so any reason text continues on the
        // same line.
        newBuilder.append(getDesc275(getStockDatas(stockDataMap)));// 子层组件清单分录行信息
        if (isDisabledValue != 0) {
            if (isDisabledValue == 1) {
                newBuilder.append(getDesc274()).append(SPLITCHAR);
            } else if (isDisabledValue == 2) {
                newBuilder.append(getDesc273()).append(SPLITCHAR);
            } else if (isDisabledValue == 3) {
                String stockEntryId = String.valueOf(stockDataMap.get("stockentry"));
                String orderType = String.valueOf(stockDataMap.get("ordertype"));
                String materialId = String.valueOf(stockDataMap.get("stockentry.materielmasterid"));
                String xStockString = genXStockKeyString("B", stockEntryId, orderType, "", materialId);
                String xChangeBillNo = xstockMap.get(xStockString);
                newBuilder.append(getDesc111(xChangeBillNo)).append(SPLITCHAR);
            }
        }
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *子层组件清单：%s
     * @param stockInfo
     * @return
     */
    private static String getDesc275(Object stockInfo) {
        return ResManager.loadKDString("子层组件清单：%s",
            "LogUtils_108", APPNUMBER, new Object[] {stockInfo});
    }

    /**
     *已经失效（原因：需求数量小于等于实发数量），本次不执行失效操作。
     * @return
     */
    private static String getDesc274() {
        return ResManager.loadKDString("已经失效（原因：需求数量小于等于实发数量），本次不执行失效操作。",
            "LogUtils_109", APPNUMBER, new Object[0]);
    }

    /**
     *已经失效（原因：“组件清单的分子”等于“0”），本次不执行失效操作。
     * @return
     */
    private static String getDesc273() {
        return ResManager.loadKDString("已经失效（原因：“组件清单的分子”等于“0”），本次不执行失效操作。",
            "LogUtils_110", APPNUMBER, new Object[0]);
    }

    /**
     *已经失效（原因：存在未审核的组件清单变更单：%1$s），本次不执行失效操作。
     * @param params
     * @return
     */
    private static String getDesc111(Object params) {
        return String.format(ResManager.loadKDString("已经失效（原因：存在未审核的组件清单变更单：%1$s），本次不执行失效操作。",
            "LogUtils_111", APPNUMBER, new Object[0]), params);
    }

    /**
     * Result grid for the invalidation case. It has the same layout as the genLogs9 overload but
     * uses the invalidation count template.
     */
    public static void genLogs35(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc112(gridList.size())).append(SPLITCHAR);
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            sf.append(getDesc204(i, getResltDatas(dataMap))).append(SPLITCHAR);
        }
    }

    /**
     * Logs an invalidation skipped because the implementation time falls inside the entry's
     * validity. expandBomDate, entryvaliddate and entryinvaliddate are formatted directly and must
     * be non-null.
     */
    public static void genLogs36(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry, DynamicObject ecoBomEntry,
        Date expandBomDate) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc272(sdf.format(expandBomDate))).append(SPLITCHAR);
        Date validDate = bomentry.getDate("entryvaliddate");
        Date inValidDate = bomentry.getDate("entryinvaliddate");
        sf.append(getDesc271(sdf.format(validDate), sdf.format(inValidDate), getMftBomEntryStr(bomentry))).append(SPLITCHAR);
    }

    /**
     *获取本次变更的实施时间为：%s
     * @param expandTime
     * @return
     */
    private static String getDesc272(Object expandTime) {
        return ResManager.loadKDString("获取本次变更的实施时间为：%s",
            "LogUtils_90", APPNUMBER, new Object[] {expandTime});
    }

    /**
     *实施时间在BOM的生效时间%1$s~%2$s内,故本次不执行失效操作。%3$s
     * @param validDate
     * @param inValidDate
     * @param bomEntryInfo
     * @return
     */
    private static String getDesc271(Object validDate, Object inValidDate, Object bomEntryInfo) {
        return String.format(ResManager.loadKDString("实施时间在BOM的生效时间%1$s~%2$s内,故本次不执行失效操作。%3$s",
            "LogUtils_120", APPNUMBER, new Object[0]), validDate, inValidDate, bomEntryInfo);
    }

    /**
     * Logs a modification where the material before and after differ, so it is carried out as an
     * invalidation plus an add. childBom supplies the BOM number.
     */
    public static void genLogs51(StringBuilder sf, DynamicObject bomEntryBefore, DynamicObject bomEntryAfter, DynamicObject childBom) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc270(childBom.getString("number")));
        sf.append(getDesc269()).append(SPLITCHAR);
        // Both entries are named through getMaterialNumberByBomEntry, so feature-type entries
        // still get a code on each side.
        sf.append(getDesc268(getMaterialNumberByBomEntry(bomEntryBefore))).append(SPLITCHAR);
        sf.append(getDesc267(getMaterialNumberByBomEntry(bomEntryAfter))).append(SPLITCHAR);
    }

    /**
     *对BOM分录执行修改操作:BOM编码：%s，
     * @param material
     * @return
     */
    private static String getDesc270(Object material) {
        return ResManager.loadKDString("对BOM分录执行修改操作:BOM编码：%s，",
            "LogUtils_113", APPNUMBER, new Object[] {material});
    }

    /**
     *变更前物料与变更后物料不一致，分别进行失效与新增操作。
     * @return
     */
    private static String getDesc269() {
        return ResManager.loadKDString("变更前物料与变更后物料不一致，分别进行失效与新增操作。",
            "LogUtils_114", APPNUMBER, new Object[0]);
    }

    /**
     *修改前物料编码：%s
     * @param material
     * @return
     */
    private static String getDesc268(Object material) {
        return ResManager.loadKDString("修改前物料编码：%s",
            "LogUtils_115", APPNUMBER, new Object[] {material});
    }

    /**
     *修改后物料编码：%s
     * @param material
     * @return
     */
    private static String getDesc267(Object material) {
        return ResManager.loadKDString("修改后物料编码：%s",
            "LogUtils_116", APPNUMBER, new Object[] {material});
    }

    /**
     * Result grid for the modification case, with the same layout as the other grid writers.
     */
    public static void genLogs52(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc117(gridList.size())).append(SPLITCHAR);
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            sf.append(getDesc204(i, getResltDatas(dataMap))).append(SPLITCHAR);
        }
    }

    /**
     * Modification counterpart of genLogs32, starting with a blank line. The parent material comes
     * from stockentry.materielmasterid and must be a Long or null.
     */
    public static void genLogs53(StringBuilder sf, Map<String, Object> stockDataMap) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        Object seq = stockDataMap.get("stockentry.seq");
        Object parentStockEntryId = stockDataMap.get("stockentry");
        sf.append(getDesc266(stockDataMap.get("billno")));
        sf.append(getDesc265(seq, parentStockEntryId));
        sf.append(getDesc264(getMaterialNumberById(stockDataMap.get("stockentry.materielmasterid")))).append(SPLITCHAR);
    }

    /**
     *组件清单号%s
     * @param material
     * @return
     */
    private static String getDesc266(Object material) {
        return ResManager.loadKDString("组件清单号%s",
            "LogUtils_99", APPNUMBER, new Object[] {material});
    }

    /**
     *本次修改的组件物料为跳层件，将对其子层的组件同时执行修改操作，父组件序号为：%1$s，父组件分录ID：%2$s。
     * @param seq
     * @param parentStockEntryId
     * @return
     */
    private static String getDesc265(Object seq, Object parentStockEntryId) {
        return String.format(ResManager.loadKDString("本次修改的组件物料为跳层件，将对其子层的组件同时执行修改操作，父组件序号为：%1$s，父组件分录ID：%2$s。",
            "LogUtils_118", APPNUMBER, new Object[0]), seq, parentStockEntryId);
    }

    /**
     *父物料编码%s
     * @param material
     * @return
     */
    private static String getDesc264(Object material) {
        return ResManager.loadKDString("父物料编码%s",
            "LogUtils_102", APPNUMBER, new Object[] {material});
    }

    /**
     * Modification counterpart of genLogs33. The first sentence names the parent by material
     * number, while the count sentence uses the parent entry id.
     */
    public static void genLogs54(StringBuilder sf, String billno, String orderType, Long parentStockEntryId, Long parentMaterialId,
        List<Map<String, Object>> nextStockDataList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        int size = nextStockDataList == null ? 0 : nextStockDataList.size();
        String parentMaterialNumber = getMaterialNumberById(parentMaterialId);
        sf.append(getDesc263(billno, parentMaterialNumber));
        sf.append(getDesc262(size, parentStockEntryId)).append(SPLITCHAR);
        if (size > 0) {
            sf.append(getDesc261());
            for (int i = 0; i < size; i++) {
                Map<String, Object> dataMap = nextStockDataList.get(i);
                // Children are numbered from 1 and run together on one line, as in genLogs33.
                sf.append(i + 1).append(":").append(getStockDatas(dataMap));
            }
            sf.append(SPLITCHAR);
        }
    }

    /**
     *依据组件清单号%1$s，父项组件编码：%2$s。
     * @param billno
     * @param parentMaterialNumber
     * @return
     */
    private static String getDesc263(String billno, String parentMaterialNumber) {
        return String.format(ResManager.loadKDString("依据组件清单号%1$s，父项组件编码：%2$s。",
            "LogUtils_103", APPNUMBER, new Object[0]), billno, parentMaterialNumber);
    }

    /**
     *进行下层组件分录查找时的结果为%1$s条，查找方式为：同一组件清单内，父项组件分录ID等于%2$s的数据。
     * @param size
     * @param parentStockEntryId
     * @return
     */
    private static String getDesc262(int size, Long parentStockEntryId) {
        return String.format(ResManager.loadKDString("进行下层组件分录查找时的结果为%1$s条，查找方式为：同一组件清单内，"
            + "父项组件分录ID等于%2$s的数据。",
            "LogUtils_104", APPNUMBER, new Object[0]), size, parentStockEntryId);
    }

    private static String getDesc261() {
        return ResManager.loadKDString("子层数据如下：",
            "LogUtils_107", APPNUMBER, new Object[0]);
    }

    /**
     * 配置BOM展开
     *
     * @param sf
     * @param configeCodeId           配置号
     * @param productMaterialMasterId 产品物料
     * @param transactionType         事务类型
     * @param qty                     产品数量
     * @param routingId               工艺路线
     * @param bbdList                 bom展开数据
     * @param productOrgId            生产组织
     * @param expandBomDate           BOM展开时间
     * @param otherRemark             代码位置
     */
    public static void genLogs55(StringBuilder sf, Long configeCodeId, Long productMaterialMasterId, Long transactionType, BigDecimal qty,
        Long routingId, List<BomBaseData> bbdList, Long productOrgId, Date expandBomDate, String otherRemark) {
        // Configured-BOM expansion log that starts with the caller's code-location remark on its
        // own line. Unlike genLogs6 it has no lower-level product, and the count line ends with
        // SPLITCHAR before "bbdList=".
        long startTime = System.currentTimeMillis();// 定义开始时间
        // --基础描述--//
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // --基础描述end--//
        sf.append(getDesc63(otherRemark)).append(SPLITCHAR);
        sf.append(getDesc35(getConfiguredCodeNumberById(configeCodeId), getMaterialNumberById(productMaterialMasterId),
            getTransactionTypeNumberById(transactionType)));
        sf.append(getDesc36(qty, getRouteNumberById(routingId), getOrgNumberById(productOrgId))).append(SPLITCHAR);
        sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
        sf.append(getDesc44(bbdList == null ? 0 : bbdList.size())).append(SPLITCHAR);
        sf.append("bbdList=");
        // A plain null and size check is used here instead of PlatformUtils.isNullList; a null or
        // empty list prints no rows.
        if (bbdList != null && bbdList.size() > 0) {
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i += 1;
                sf.append(getDesc260(i, getBBDDesc(bd))).append(SPLITCHAR);
            }
        }
    }

    /**
     *代码位置：%1$s
     * @param params
     * @return
     */
    private static String getDesc63(Object params) {
        return String.format(ResManager.loadKDString("代码位置：%1$s",
            "LogUtils_63", APPNUMBER, new Object[0]), params);
    }

    /**
     * 制造BOM展开
     *
     * @param sf
     * @param expandBomId     制造BOM
     * @param qty             产品数量
     * @param transactionType 事务类型
     * @param routingId       工艺路线
     * @param bbdList         bom展开数据
     * @param expandBomDate   BOM展开时间
     */
    public static void genLogs56(StringBuilder sf, Long expandBomId, BigDecimal qty, Long transactionType, Long routingId,
        List<BomBaseData> bbdList, Date expandBomDate) {
        // Same output as genLogs7, except that no extra blank line follows the rows.
        long startTime = System.currentTimeMillis();// 定义开始时间
        // --基础描述--//
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // --基础描述end--//
        sf.append(getDesc46(getBomNuber(expandBomId), getTransactionTypeNumberById(transactionType), qty, getRouteNumberById(routingId)))
            .append(SPLITCHAR);
        sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
        sf.append(getDesc49(bbdList == null ? 0 : bbdList.size()));
        sf.append("bbdList=");
        if (bbdList != null && bbdList.size() > 0) {
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i += 1;
                sf.append(getDesc260(i, getBBDDesc(bd))).append(SPLITCHAR);
            }
        }
    }

    /**
     *序号：%1$s:%2$s
     * @param i
     * @param bd
     * @return
     */
    private static String getDesc260(int i, Object bd) {
        // Prints i as given. The expansion loops already pass counters that start at 1, whereas
        // getDesc204 adds one itself.
        return String.format(ResManager.loadKDString("序号：%1$s:%2$s",
            "LogUtils_124", APPNUMBER, new Object[0]), i, bd);
    }

    /**
     * Describes one expanded row: the entry id, the numerator, the jump-level flag as a localized
     * yes or no, the child material number and the parent material number.
     */
    public static String getBBDDesc(BomBaseData bbd) {

        StringBuilder sf = new StringBuilder();

        Long bomEntryId = bbd.getBomEntryId();
        // The child id is treated as a material master id, but getPMaterialid is resolved as a
        // production-info id through getMaterialNumberByMftId.
        Long materialMasterId = bbd.getMaterilID();
        Object quantity = bbd.getQtynumerator();
        boolean isJumpLevel = bbd.getIsJump();
        Long pmaterialid = bbd.getPMaterialid();

        sf.append(getDesc259(bomEntryId));
        sf.append(getDesc258(quantity));
        sf.append(getDesc257(isJumpLevel));
        sf.append(getDesc256(getMaterialNumberById(materialMasterId)));
        // A null or zero parent id prints the localized "production info id empty" text, not an
        // empty value.
        sf.append(getDesc255(getMaterialNumberByMftId(pmaterialid)));

        return sf.toString();
    }

    /**
     *BOM分录的ID=%s,
     * @param bomEntryId
     * @return
     */
    private static String getDesc259(Object bomEntryId) {
        return ResManager.loadKDString("BOM分录的ID=%s,",
            "LogUtils_125", APPNUMBER, new Object[] {bomEntryId});
    }

    /**
     *分子=%s,
     * @param quantity
     * @return
     */
    private static String getDesc258(Object quantity) {
        return ResManager.loadKDString("分子=%s,",
            "LogUtils_126", APPNUMBER, new Object[] {quantity});
    }

    /**
     *跳层=%s,
     * @param isJumpLevel
     * @return
     */
    private static String getDesc257(boolean isJumpLevel) {
        // The flag is localized through getDesc285 before it is handed to the template.
        return ResManager.loadKDString("跳层=%s,",
            "LogUtils_127", APPNUMBER, new Object[] {getDesc285(isJumpLevel)});
    }

    /**
     *是/否
     * @param isJumpLevel
     * @return
     */
    private static String getDesc285(boolean isJumpLevel) {
        // Uses keys LogUtils_128 and LogUtils_129, which getDesc250 and getDesc224 also use for
        // their direction flags.
        return isJumpLevel ? ResManager.loadKDString("是",
            "LogUtils_128", APPNUMBER, new Object[0])
            : ResManager.loadKDString("否",
                "LogUtils_129", APPNUMBER, new Object[0]);
    }

    /**
     *组件编码=%s,
     * @param materialNumber
     * @return
     */
    private static String getDesc256(String materialNumber) {
        return ResManager.loadKDString("组件编码=%s,",
            "LogUtils_139", APPNUMBER, new Object[] {materialNumber});
    }

    /**
     *“父项物料编码”等于“%s”。
     * @param parentMaterialNumber
     * @return
     */
    private static String getDesc255(String parentMaterialNumber) {
        return ResManager.loadKDString("“父项物料编码”等于“%s”。",
            "LogUtils_133", APPNUMBER, new Object[] {parentMaterialNumber});
    }

    /**
     * Logs the counts before and after de-duplication, plus the dimensions the de-duplication
     * used. For example, 10 rows before and 7 after print as 10 and 7; no difference is computed.
     */
    public static void genLogs91(StringBuilder sf, int beforeSize, int afterSize) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc254(beforeSize, afterSize)).append(SPLITCHAR);
        sf.append(getDesc253()).append(SPLITCHAR);
    }

    /**
     *全部分析完成后，对数据进行去重操作，去重前数据条数：%1$s，去重后数据条数：%2$s
     * @param beforeSize
     * @param afterSize
     * @return
     */
    private static String getDesc254(int beforeSize, int afterSize) {
        return String.format(ResManager.loadKDString("全部分析完成后，对数据进行去重操作，去重前数据条数：%1$s，去重后数据条数：%2$s",
            "LogUtils_132", APPNUMBER, new Object[0]), beforeSize, afterSize);
    }

    /**
     *去重依据：同一组件清单、组件物料编码、变更单产品分录、BOM分录ID，工位、工作中心等维度数据。
     */
    private static String getDesc253() {
        return ResManager.loadKDString("去重依据：同一组件清单、组件物料编码、变更单产品分录、BOM分录ID，工位、工作中心等维度数据。",
            "LogUtils_134", APPNUMBER, new Object[0]);
    }

    /**
     *未找到审核可用的工程变更匹配维度数据，不进行影响订单业务分析。
     */
    public static String genLogs92(StringBuilder sf) {
        // One line for the case where no usable approved dimension data was found. The text is
        // returned so the caller can reuse it.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        String message = sdf.format(new Date(startTime)) + " " + getDesc252() + SPLITCHAR;
        sf.append(message);
        return message;
    }

    private static String getDesc252() {
        return ResManager.loadKDString("未找到审核可用的工程变更匹配维度数据，不进行影响订单业务分析。",
            "LogUtils_135", APPNUMBER, new Object[0]);
    }

    /**
     * Summarises the component-list query for one matching dimension: its number and name, the
     * entity and direction flag, and the filters for add rows and for modify or invalidate rows.
     * It then gives each id set with the number of rows its query returned.
     */
    public static void genLogs93(StringBuilder sf, DynamicObject filterObj, String stockEntityNumber, boolean isForward,
        QFilter addOtherFilter, QFilter editOtherFilter, Set<Long> queryDbBomIdSet, Set<Long> queryDbBomEntryIdSet,
        List<Map<String, Object>> addStockList, List<Map<String, Object>> editStockList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc251(filterObj)).append(SPLITCHAR);
        sf.append(getDesc250(stockEntityNumber, isForward)).append(SPLITCHAR);
        sf.append(getDesc223(addOtherFilter)).append(SPLITCHAR);
        sf.append(getDesc222(editOtherFilter)).append(SPLITCHAR);
        // Both id sets must be non-null because their toString is called. The row lists may be
        // null and then count as 0.
        sf.append(getDesc249(queryDbBomIdSet, addStockList)).append(SPLITCHAR);
        sf.append(getDesc248(queryDbBomEntryIdSet, editStockList)).append(SPLITCHAR);
    }

    /**
     *依据工程变更匹配维度%1$s %2$s进行组件清单数据查询:
     * @param filterObj
     * @return
     */
    private static String getDesc251(DynamicObject filterObj) {
        return String.format(ResManager.loadKDString("依据工程变更匹配维度%1$s %2$s进行组件清单数据查询:",
            "LogUtils_137", APPNUMBER, new Object[0]), filterObj.getString("number"), filterObj.getString("name"));
    }

    /**
     *组件清单实体：%1$s，正向标识：%2$s。
     * @param stockEntityNumber
     * @param isForward
     * @return
     */
    private static String getDesc250(String stockEntityNumber, boolean isForward) {
        // isForward is shown with the same yes and no keys as the jump-level flag, not with Java's
        // true or false.
        return String.format(ResManager.loadKDString("组件清单实体：%1$s，正向标识：%2$s。",
            "LogUtils_138", APPNUMBER, new Object[0]), stockEntityNumber,
            isForward ? ResManager.loadKDString("是",
                "LogUtils_128", APPNUMBER, new Object[0])
                : ResManager.loadKDString("否",
                    "LogUtils_129", APPNUMBER, new Object[0]));
    }

    /**
     * 行标识为新增时的过滤条件：
     *
     * @param addOtherFilter
     * @return
     */
    private static String getDesc223(QFilter addOtherFilter) {
        return ResManager.loadKDString("行标识为新增时的过滤条件：%s",
            "LogUtils_140", APPNUMBER, new Object[] {addOtherFilter});

    }

    /**
     *行标识为修改/失效时的过滤条件：
     * @param editOtherFilter
     * @return
     */
    private static String getDesc222(QFilter editOtherFilter) {
        return ResManager.loadKDString("行标识为修改/失效时的过滤条件：%s",
            "LogUtils_141", APPNUMBER, new Object[] {editOtherFilter});
    }

    /**
     *依据BOM表头ID进行查询的数据情况：queryDbBomIdSet等于%1$s，查询出来的组件清单的数据量等于%2$s条。
     * @param queryDbBomIdSet
     * @param addStockList
     * @return
     */
    private static String getDesc249(Set<Long> queryDbBomIdSet, List<Map<String, Object>> addStockList) {
        return String.format(ResManager.loadKDString("依据BOM表头ID进行查询的数据情况：queryDbBomIdSet等于%1$s，查询出来的组件清单的数据量等于%2$s条。",
            "LogUtils_142", APPNUMBER, new Object[0]), queryDbBomIdSet.toString(), addStockList == null ? 0 : addStockList.size());
    }

    /**
     *依据BOM分录ID进行查询的数据情况：queryDbBomEntryIdSet等于%1$s，查询出来的组件清单的数据量等于%2$s条。
     * @param queryDbBomEntryIdSet
     * @param editStockList
     * @return
     */
    private static String getDesc248(Set<Long> queryDbBomEntryIdSet, List<Map<String, Object>> editStockList) {
        return String.format(ResManager.loadKDString("依据BOM分录ID进行查询的数据情况：queryDbBomEntryIdSet等于%1$s，查询出来的组件清单的数据量等于%2$s条。",
            "LogUtils_145", APPNUMBER, new Object[0]), queryDbBomEntryIdSet.toString(), editStockList == null ? 0 : editStockList.size());
    }

    // --- 时间匹配条件不满足时进行日志记录 ---//
    public static String genLogs94(StringBuilder sf, DynamicObject filterObj, Map<String, Object> stockDataMap, DynamicObject ecoBomEntry) {

        // Time-match failure: the row and the dimension, then the EcoBom entry description and its
        // acttime. acttime must be non-null.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        // getBomDesc217 is joined directly to getDesc219, so the implementation time follows the
        // bracketed entry mode with no break.
        String message = sdf.format(new Date(startTime)) + " " + getDesc07(stockDataMap, filterObj) + SPLITCHAR + getBomDesc217(ecoBomEntry)
            + getDesc219(sdf, ecoBomEntry) + SPLITCHAR;
        sf.append(message);
        return message;
    }

    // --- 双边匹配条件不满足时进行日志记录 ---//
    public static void genLogs95(StringBuilder sf, DynamicObject filterObj, Map<String, Object> stockDataMap, DynamicObject ecoBomEntry) {
        // Two-sided match failure for a component-list row. Unlike genLogs94 it prints no time and
        // returns nothing.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc06(stockDataMap, filterObj)).append(SPLITCHAR);
        sf.append(getBomDesc217(ecoBomEntry)).append(SPLITCHAR);
    }

    /**
     * No timestamp here. This banner and the one written by genLogs97 frame the log lines for a
     * single dimension.
     */
    public static void genLogs96(StringBuilder sf, DynamicObject filterObj) {
        sf.append(getDesc247(filterObj)).append(SPLITCHAR);
    }

    /**
     * -------------------------开始对数据源[ + number + name + ]进行日志分析-------------------------
     *
     * @param filterObj
     * @return
     */
    private static String getDesc247(DynamicObject filterObj) {
        // --开始+匹配维度+进行日志分析
        return String.format(ResManager.loadKDString("-------------------------开始对数据源[%1$s %2$s]进行日志分析-------------------------",
            "LogUtils_152", APPNUMBER, new Object[0]), filterObj.getString("number"), filterObj.getString("name"));
    }

    // --- 记录完成对数据源的日志分析 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 filterObj：匹配维度
    // --- 参数结束 ---//
    public static void genLogs97(StringBuilder sf, DynamicObject filterObj) {
        // Closing banner for the dimension opened by genLogs96. It also has no timestamp, so the
        // frame lines stand out.
        sf.append(getDesc246(filterObj)).append(SPLITCHAR);
    }

    /**
     * - -------------------------完成对数据源[ + number + name + ]的日志分析-------------------------
     *
     * @param filterObj
     * @return
     */
    private static String getDesc246(DynamicObject filterObj) {
        return String.format(ResManager.loadKDString("-------------------------完成对数据源[%1$s %2$s]的日志分析-------------------------",
            "LogUtils_154", APPNUMBER, new Object[0]), filterObj.getString("number"), filterObj.getString("name"));
    }

    /**
     * 组件清单的childBomId与变更单的BOM的ID不一致，不进行后续的业务分析
     *
     * @param sf 日志对象
     * @param stockDataMap 组件清单数据
     * @param ecoBomEntry EcoBom分录
     */
    public static void genLogs98(StringBuilder sf, DynamicObject filterObj, Map<String, Object> stockDataMap, DynamicObject ecoBomEntry) {
        // Logs a row dropped because its child BOM id differs from the change bill's BOM, followed
        // by the EcoBom entry.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc245(stockDataMap)).append(SPLITCHAR);
        sf.append(getBomDesc217(ecoBomEntry)).append(SPLITCHAR);
    }

    /**
     * %1$s的childBomId(%2$s)与变更单的BOM的ID不一致，自动过滤掉。
     *
     * @param stockDataMap
     * @return
     */
    private static String getDesc245(Map<String, Object> stockDataMap) {

        // Prints stockentry.childbomid exactly as found in the row, or "null" if the key is
        // missing.
        return String.format(ResManager.loadKDString("%1$s的childBomId(%2$s)与变更单的BOM的ID不一致，自动过滤掉。", "LogUtils_156", APPNUMBER, new Object[0]),
            getStockDatas(stockDataMap), stockDataMap.get("stockentry.childbomid"));
    }

    // --- 记录开始分析日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区
    // --- 参数结束 ---//
    public static void genLogs0(StringBuilder sf) {
        // Opening banner with a timestamp. genLogs100 writes the matching closing banner.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc244()).append(SPLITCHAR);
    }

    /**
     * -------------------------开始分析日志-------------------------
     *
     * @return
     */
    private static String getDesc244() {
        return ResManager.loadKDString("-------------------------开始分析日志-------------------------", "LogUtils_158", APPNUMBER, new Object[0]);
    }

    // --- 记录日志全部分析完成 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区
    // --- 参数结束 ---//
    public static void genLogs100(StringBuilder sf) {
        // Closing banner for the whole analysis, paired with genLogs0.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc243()).append(SPLITCHAR);
    }

    /**
     * - -------------------------日志全部分析完成-------------------------
     *
     * @return
     */
    private static String getDesc243() {
        return ResManager.loadKDString("-------------------------日志全部分析完成-------------------------", "LogUtils_159", APPNUMBER, new Object[0]);
    }

    /**
     * Route counterpart of genLogs1 for EcoRoute entries: the id sets, the time bounds (null
     * prints empty) and a description of each entry.
     */
    public static void genLogs101(StringBuilder sf, Map<Long, DynamicObject> ecoRouteEntryMap, Set<Long> ecoRouteEntryIdSet,
        Set<Long> routeEntryIdSet, Date minActTime, Date maxActTime, Date hisMinDate) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Both id sets must be non-null, because getDesc242 and getDesc241 call toString on them.
        sf.append(getDesc242(ecoRouteEntryIdSet)).append(SPLITCHAR);
        sf.append(getDesc241(routeEntryIdSet)).append(SPLITCHAR);
        sf.append(getDesc03(minActTime == null ? "" : sdf.format(minActTime))).append(SPLITCHAR);
        sf.append(getDesc04(maxActTime == null ? "": sdf.format(maxActTime))).append(SPLITCHAR);
        sf.append(getDesc240(ecoRouteEntryMap)).append(SPLITCHAR);
    }

    /**
     *传入参数：工程变更单的EcoRoute分录ID：%s
     * @param ecoRouteEntryIdSet
     * @return
     */
    private static String getDesc242(Set<Long> ecoRouteEntryIdSet) {
        return ResManager.loadKDString("传入参数：工程变更单的EcoRoute分录ID：%s",
            "LogUtils_160", APPNUMBER, new Object[] {ecoRouteEntryIdSet.toString()});
    }

    /**
     *对应的工艺路线分录ID数据：%s
     * @param routeEntryIdSet
     * @return
     */
    private static String getDesc241(Set<Long> routeEntryIdSet) {
        return ResManager.loadKDString("对应的工艺路线分录ID数据：%s",
            "LogUtils_161", APPNUMBER, new Object[] {routeEntryIdSet.toString()});
    }

    /**
     *本次待分析的EcoRoute数据情况：%s
     * @param ecoRouteEntryMap
     * @return
     */
    private static String getDesc240(Map<Long, DynamicObject> ecoRouteEntryMap) {
        return ResManager.loadKDString("本次待分析的EcoRoute数据情况：%s",
            "LogUtils_162", APPNUMBER, new Object[] {getEcoRouteEntryMaps(ecoRouteEntryMap)});
    }

    // --- 本方法用于展示EcoRouteMap数据的分析过程 ---//
    // --- 参数开始 ---//
    // ecoRouteEntryMap：EcoRoute分录的Map集合
    // --- 参数结束 ---//
    // --- 返回值开始 ---//
    // 字符串的自动转换出来的的值
    // --- 返回值结束 ---//
    public static String getEcoRouteEntryMaps(Map<Long, DynamicObject> ecoRouteEntryMap) {
        // A null or empty map gives the localized "empty" word (key LogUtils_6, shared with the
        // BOM version). Otherwise each entry line gets an extra SPLITCHAR after it.
        String msgInfo = "";
        if (ecoRouteEntryMap != null && !ecoRouteEntryMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Long, DynamicObject> entrys : ecoRouteEntryMap.entrySet()) {
                DynamicObject ecoRouteEntry = entrys.getValue();
                sb.append(getEcoRouteEntryStr(ecoRouteEntry)).append(SPLITCHAR);
            }
            return sb.toString();
        }
        msgInfo = ResManager.loadKDString("空", "LogUtils_6", APPNUMBER, new Object[0]);

        return msgInfo;
    }

    /**
     * 根据EcoRoute分录对象返回EcoRoute分录的信息
     *
     * @param ecoRouteEntry
     * @return
     */
    public static String getEcoRouteEntryStr(DynamicObject ecoRouteEntry) {
        // Joins the bill number, the entry-mode label, the operation sequence (parent), the
        // operation number and the description, each followed by a space. The label helpers
        // already start with their own space.
        StringBuilder sb = new StringBuilder();
        String entrymode = ecoRouteEntry.getString("entrymode");
        Long ecoRouteid = ecoRouteEntry.getLong("ecorouteid");
        sb.append(getDesc239());
        // Each call costs one bill lookup through EcoRouteUtils, so rendering a large map runs one
        // lookup per entry.
        sb.append(getECNBillNoByEcoRouteId(ecoRouteid)).append(" ");
        sb.append(getEntryMode(entrymode)).append(" ");
        sb.append(getDesc238());
        sb.append(ecoRouteEntry.getString("parent")).append(" ");
        sb.append(getDesc237());
        sb.append(ecoRouteEntry.getString("operationno")).append(" ");
        sb.append(getDesc236());
        sb.append(ecoRouteEntry.getString("operationdesc")).append(" ").append(SPLITCHAR);
        return sb.toString();
    }

    /**
     *工程变更单号：
     * @return
     */
    private static String getDesc239() {
        return ResManager.loadKDString("工程变更单号：",
            "LogUtils_189", APPNUMBER, new Object[0]);
    }

    /**
     *工序序列：
     * @return
     */
    private static String getDesc238() {
        return ResManager.loadKDString(" 工序序列：",
            "LogUtils_163", APPNUMBER, new Object[0]);
    }

    /**
     *工序号：
     * @return
     */
    private static String getDesc237() {
        return ResManager.loadKDString(" 工序号：",
            "LogUtils_164", APPNUMBER, new Object[0]);
    }

    /**
     *工序说明：
     * @return
     */
    private static String getDesc236() {
        return ResManager.loadKDString(" 工序说明：",
            "LogUtils_165", APPNUMBER, new Object[0]);
    }

    /**
     * 根据EcoRoute的ID返回工程变更单编码
     *
     * @param ecorouteid
     * @return
     */
    private static String getECNBillNoByEcoRouteId(Long ecorouteid) {
        // Like getECNBillNo but goes through EcoRouteUtils. Only the first returned bill is read,
        // so at least one must exist.
        Set<Long> ecoRouteIdSet = new HashSet<>(16);
        ecoRouteIdSet.add(ecorouteid);
        DynamicObject[] ecoBills = EcoRouteUtils.getEcoChangeBillData(ecoRouteIdSet);
        return ecoBills[0].getString("billno");
    }

    // --- 本方法用于展示工序计划的分析过程 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 techDataList：工序计划集合对象 qFilter:工艺路线表头Id的过滤条件 techEntityNumber：工序计划的实体
    // --- 参数结束 ---//
    public static void genLogs102(StringBuilder sf, List<Map<String, Object>> techDataList, QFilter qFilter, String techEntityNumber) {
        // Operation-plan counterpart of genLogs2. Only "sfc_manftech", compared without regard to
        // case, is labeled production; everything else is labeled outsourced, and an empty result
        // shows "none".
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc235(qFilter)).append(SPLITCHAR);
        if ("sfc_manftech".equalsIgnoreCase(techEntityNumber)) {
            sf.append(getDesc228(techEntityNumber)).append(SPLITCHAR);
        } else {
            sf.append(getDesc227(techEntityNumber)).append(SPLITCHAR);
        }
        String techs = getTechDatas(techDataList);
        if (techs == null || "".equals(techs)) {
            techs = ResManager.loadKDString("无", "LogUtils_20", APPNUMBER, new Object[0]);
        }
        sf.append(getDesc226(techs)).append(SPLITCHAR);
    }

    /**
     *按工艺路线表头Id过滤工序计划的条件：%s
     * @param qFilter
     * @return
     */
    private static String getDesc235(QFilter qFilter) {
        return ResManager.loadKDString("按工艺路线表头Id过滤工序计划的条件：%s",
            "LogUtils_166", APPNUMBER, new Object[] {qFilter.toString()});
    }

    /**
     *查询的工序计划对象：生产工序计划 %s
     * @param techEntityNumber
     * @return
     */
    private static String getDesc228(String techEntityNumber) {
        return ResManager.loadKDString("查询的工序计划对象：生产工序计划 %s",
            "LogUtils_167", APPNUMBER, new Object[] {techEntityNumber});
    }

    /**
     *查询的工序计划对象：委外工序计划%s。
     * @param techEntityNumber
     * @return
     */
    private static String getDesc227(String techEntityNumber) {
        return ResManager.loadKDString("查询的工序计划对象：委外工序计划%s。",
            "LogUtils_168", APPNUMBER, new Object[] {techEntityNumber});
    }

    /**
     *查询到的工序计划数据：%s
     * @param techDataList
     * @return
     */
    private static String getDesc226(String techDataList) {
        return ResManager.loadKDString("查询到的工序计划数据：%s",
            "LogUtils_169", APPNUMBER, new Object[] {techDataList});
    }

    // --- 本方法用于展示按工艺路线分录ID查询工序计划的分析过程 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 techDataList：工序计划集合对象 qFilter:工艺路线分录Id的过滤条件
    // techEntityNumber：工序计划的实体
    // --- 参数结束 ---//
    public static void genLogs103(StringBuilder sf, List<Map<String, Object>> techDataList, QFilter qFilter, String techEntityNumber) {
        // Counterpart of genLogs3, with blank lines around the entity line and no "none"
        // substitution for an empty result.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc229(qFilter)).append(SPLITCHAR);
        sf.append(SPLITCHAR);
        if ("sfc_manftech".equalsIgnoreCase(techEntityNumber)) {
            sf.append(getDesc228(techEntityNumber)).append(SPLITCHAR);
        } else {
            sf.append(getDesc227(techEntityNumber)).append(SPLITCHAR);
        }
        sf.append(SPLITCHAR);
        sf.append(getDesc226(getTechDatas(techDataList))).append(SPLITCHAR);
    }

    /**
     *按工艺路线分录Id过滤工序计划的条件：%s
     * @param qFilter
     * @return
     */
    private static String getDesc229(QFilter qFilter) {
        return ResManager.loadKDString("按工艺路线分录Id过滤工序计划的条件：%s",
            "LogUtils_174", APPNUMBER, new Object[] {qFilter.toString()});
    }

    // --- 本方法用于返回Map对象中的数据格式化，字符串格式 ---//
    // --- 参数开始 ---//
    // techDataList:工序计划分录对象集合
    // --- 参数结束 ---//
    // --- 返回值开始 ---//
    // 返回格式化的字符串
    // --- 返回值结束 ---//
    public static String getTechDatas(List<Map<String, Object>> techDataList) {
        // Unlike getStockDatas, every row ends with SPLITCHAR, so each plan row gets its own line.
        // A null or empty list gives "".
        if (techDataList == null || techDataList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < techDataList.size(); i++) {
            Map<String, Object> techs = techDataList.get(i);
            sb.append(getTechDatas(techs)).append(SPLITCHAR);
        }
        return sb.toString();
    }

    /**
     * Reads four fields from the flat row: billno, oprentryentity.seq, oprentryentity.oprno and
     * oprentryentity.oprdescription. Missing keys print "null" through String.format.
     */
    public static String getTechDatas(Map<String, Object> techs) {
        StringBuilder sb = new StringBuilder();
        sb.append(getDesc234(techs));
        sb.append(getDesc233(techs));
        sb.append(getDesc232(techs));
        sb.append(getDesc231(techs));
        return sb.toString();
    }

    /**
     *工序计划单号：%1$s
     * @param techs
     * @return
     */
    private static String getDesc234(Map<String, Object> techs) {
        return String.format(ResManager.loadKDString("工序计划单号：%1$s",
            "LogUtils_170", APPNUMBER, new Object[0]), techs.get("billno"));
    }

    /**
     *工序计划分录序号：%1$s
     * @param techs
     * @return
     */
    private static String getDesc233(Map<String, Object> techs) {
        return String.format(ResManager.loadKDString("工序计划分录序号：%1$s",
            "LogUtils_171", APPNUMBER, new Object[0]), techs.get("oprentryentity.seq"));
    }

    /**
     *工序号：%1$s
     * @param techs
     * @return
     */
    private static String getDesc232(Map<String, Object> techs) {
        return String.format(ResManager.loadKDString("工序号：%1$s",
            "LogUtils_172", APPNUMBER, new Object[0]), techs.get("oprentryentity.oprno"));
    }

    /**
     *工序说明：%1$s
     * @param techs
     * @return
     */
    private static String getDesc231(Map<String, Object> techs) {
        return String.format(ResManager.loadKDString("工序说明：%1$s",
            "LogUtils_173", APPNUMBER, new Object[0]), techs.get("oprentryentity.oprdescription"));
    }

    // --- 返回值开始 ---//
    // 工序计划单号
    // --- 返回值结束 ---//
    public static String getTechNo(Map<String, Object> techs) {
        // Holds only the bill-number line, ending with SPLITCHAR.
        StringBuilder sb = new StringBuilder();
        sb.append(getDesc230(techs)).append(SPLITCHAR);
        return sb.toString();
    }

    /**
     *工序计划单号：%1$s
     * @param techs
     * @return
     */
    private static String getDesc230(Map<String, Object> techs) {
        return String.format(ResManager.loadKDString("工序计划单号：%1$s",
            "LogUtils_170", APPNUMBER, new Object[0]), techs.get("billno"));
    }

    /**
     * Operation-plan counterpart of genLogs93, reusing the filter templates for add rows and for
     * modify or invalidate rows. Both id sets must be non-null.
     */
    public static void genLogs193(StringBuilder sf, DynamicObject filterObj, String techEntityNumber, boolean isForward, QFilter addOtherFilter,
        QFilter editOtherFilter, Set<Long> queryDbRouteIdSet, Set<Long> queryDbRouteEntryIdSet, List<Map<String, Object>> addTechList,
        List<Map<String, Object>> editTechList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc225(filterObj)).append(SPLITCHAR);
        sf.append(getDesc224(techEntityNumber, isForward)).append(SPLITCHAR);
        sf.append(getDesc223(addOtherFilter)).append(SPLITCHAR);
        sf.append(getDesc222(editOtherFilter)).append(SPLITCHAR);
        sf.append(getDesc221(queryDbRouteIdSet, addTechList)).append(SPLITCHAR);
        sf.append(getDesc220(queryDbRouteEntryIdSet, editTechList)).append(SPLITCHAR);
    }

    /**
     *依据工程变更匹配维度 进行工序计划数据查询:
     * @param filterObj
     * @return
     */
    private static String getDesc225(DynamicObject filterObj) {
        return String.format(ResManager.loadKDString("依据工程变更匹配维度%1$s %2$s进行工序计划数据查询:",
            "LogUtils_136", APPNUMBER, new Object[0]), filterObj.getString("number"), filterObj.getString("name"));
    }

    /**
     *工序计划实体：%1$s，正向标识：%2$s。
     * @param techEntityNumber
     * @param isForward
     * @return
     */
    private static String getDesc224(String techEntityNumber, boolean isForward) {
        return String.format(ResManager.loadKDString("工序计划实体：%1$s，正向标识：%2$s。",
            "LogUtils_176", APPNUMBER, new Object[0]), techEntityNumber,
            isForward ? ResManager.loadKDString("是",
                "LogUtils_128", APPNUMBER, new Object[0])
                : ResManager.loadKDString("否",
                    "LogUtils_129", APPNUMBER, new Object[0]));
    }

    /**
     * 依据工艺路线表头ID进行查询的数据情况：queryDbRouteIdSet等于%1$s，查询出来的工序计划的数据量为%2$s条。
     *
     * @param queryDbRouteIdSet
     * @param addTechList
     * @return
     */
    private static String getDesc221(Set<Long> queryDbRouteIdSet, List<Map<String, Object>> addTechList) {
        return String.format(ResManager.loadKDString("依据工艺路线表头ID进行查询的数据情况：queryDbRouteIdSet等于%1$s，查询出来的工序计划的数据量为%2$s条。",
            "LogUtils_177", APPNUMBER, new Object[0]), queryDbRouteIdSet.toString(), addTechList == null ? 0 : addTechList.size());
    }

    /**
     * 依据工艺路线分录ID进行查询的数据情况：queryDbRouteEntryIdSet等于%1$s，查询出来的工序计划的数据量等于%2$s条
     *
     * @param queryDbRouteEntryIdSet
     * @param editTechList
     * @return
     */
    private static String getDesc220(Set<Long> queryDbRouteEntryIdSet, List<Map<String, Object>> editTechList) {
        return String.format(ResManager.loadKDString("依据工艺路线分录ID进行查询的数据情况：queryDbRouteEntryIdSet等于%1$s，查询出来的工序计划的数据量等于%2$s条。",
            "LogUtils_179", APPNUMBER, new Object[0]), queryDbRouteEntryIdSet.toString(), editTechList == null ? 0 : editTechList.size());
    }

    // --- 工序分录状态已下达被过滤时进行日志记录 ---//
    public static String genLogs194(StringBuilder sf, DynamicObject filterObj, Map<String, Object> techData, DynamicObject ecoRouteEntry) {
        // Logs a plan row filtered out because its operation entry is already released and this
        // run is a forward delete or a reverse add.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");
        newBuilder.append(getDesc216(filterObj, techData)).append(SPLITCHAR);
        // The EcoRoute entry description comes before its acttime, with no separator between them.
        newBuilder.append(getRouteDesc217(ecoRouteEntry));
        newBuilder.append(getDesc219(sdf, ecoRouteEntry)).append(SPLITCHAR);
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *实施时间为：%s
     * @param sdf
     * @param ecoRouteEntry
     * @return
     */
    private static String getDesc219(SimpleDateFormat sdf, DynamicObject ecoRouteEntry) {
        // Reads acttime from whichever entry is passed in. genLogs94 passes an EcoBom entry and
        // genLogs194 an EcoRoute entry, so both must carry a non-null acttime.
        return ResManager.loadKDString("实施时间为：%s",
            "LogUtils_150", APPNUMBER, new Object[] {sdf.format(ecoRouteEntry.getDate("acttime"))});
    }

    // --- 双边匹配条件不满足时进行日志记录 ---//
    public static void genLogs195(StringBuilder sf, DynamicObject filterObj, Map<String, Object> techDataMap, DynamicObject ecoRouteEntry) {
        // Two-sided match failure for an operation-plan row, followed by the EcoRoute entry
        // description.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc218(techDataMap, filterObj)).append(SPLITCHAR);
        sf.append(getRouteDesc217(ecoRouteEntry)).append(SPLITCHAR);
    }

    /**
     *%1$s在依据匹配维度：%2$s%3$s进行双边匹配时无法满足匹配条件，自动过滤掉。
     * @param techDataMap
     * @param filterObj
     * @return
     */
    private static String getDesc218(Map<String, Object> techDataMap, DynamicObject filterObj) {
        return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s%3$s进行双边匹配时无法满足匹配条件，自动过滤掉。",
            "LogUtils_149", APPNUMBER, new Object[0]), getTechDatas(techDataMap), filterObj.getString("number"), filterObj.getString("name"));
    }

    /**
     *其中%1$s，行标识为【%2$s】
     * @param ecoRouteEntry
     * @return
     */
    private static String getRouteDesc217(DynamicObject ecoRouteEntry) {
        // getRouteDesc217, getBomDesc217 and getDesc214 share key LogUtils_148. The entry mode
        // appears twice: once inside the entry description and once in the brackets.
        return String.format(ResManager.loadKDString("其中%1$s，行标识为【%2$s】",
            "LogUtils_148", APPNUMBER, new Object[0]), getEcoRouteEntryStr(ecoRouteEntry), getEntryMode(ecoRouteEntry.getString("entrymode")));
    }

    /**
     *其中%1$s，行标识为【%2$s】
     * @param ecoBomEntry
     * @return
     */
    private static String getBomDesc217(DynamicObject ecoBomEntry) {
        return String.format(ResManager.loadKDString("其中%1$s，行标识为【%2$s】",
            "LogUtils_148", APPNUMBER, new Object[0]), getEcoBomEntryStr(ecoBomEntry), getEntryMode(ecoBomEntry.getString("entrymode")));
    }

    // --- 工序分录状态已下达被过滤时进行日志记录 ---//
    public static String genLogs196(StringBuilder sf, DynamicObject filterObj, Map<String, Object> techData, DynamicObject ecoRouteEntry) {
        // Short form of genLogs194 with only the released-status sentence. It returns the text it
        // appended.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        String message = sdf.format(new Date(startTime)) + " " + getDesc216(filterObj, techData) + SPLITCHAR;
        sf.append(message);
        return message;
    }

    // --- 失效的反向操作无对应删除行变更时进行日志记录 ---//
    public static String genLogs197(StringBuilder sf, DynamicObject filterObj, Map<String, Object> techData, DynamicObject ecoRouteEntry) {
        // Logs a reverse invalidation that has no matching delete row in the plan change bill. It
        // returns the text it appended.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        String message = sdf.format(new Date(startTime)) + " " + getDesc217(filterObj, techData) + SPLITCHAR;
        sf.append(message);
        return message;
    }

    /**
     *%1$s依据匹配维度：%2$s%3$s进行匹配时，由于当前工序分录状态已下达，因本次为正向删除或反向新增，故系统过滤此部分数据，将该匹配项不纳入考虑范围。
     * @param filterObj
     * @param techData
     * @return
     */
    private static String getDesc216(DynamicObject filterObj, Map<String, Object> techData) {
        return String.format(
            ResManager.loadKDString("%1$s依据匹配维度：%2$s%3$s进行匹配时，由于当前工序分录状态已下达，因本次为正向删除或反向新增，"
                + "故系统过滤此部分数据，将该匹配项不纳入考虑范围。",
                "LogUtils_146", APPNUMBER, new Object[0]),
            getTechDatas(techData), filterObj.getString("number"), filterObj.getString("name"));
    }

    /**
     *%1$s在依据匹配维度：%2$s%3$s进行匹配时，本次为失效的反向操作，但在工序计划变更单中无对应的删除行的变更，自动过滤掉。
     * @param filterObj
     * @param techData
     * @return
     */
    private static String getDesc217(DynamicObject filterObj, Map<String, Object> techData) {
        return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s%3$s进行匹配时，本次为失效的反向操作，但在工序计划变更单中无对应的删除行的变更，自动过滤掉。",
            "LogUtils_204", APPNUMBER, new Object[0]), getTechDatas(techData), filterObj.getString("number"), filterObj.getString("name"));
    }

    /**
     * %1$s的RouteId( %2$s)与变更单的工艺路线的ID不一致，自动过滤掉。
     *
     * @param techDataMap
     * @param ecoRouteEntry
     */
    public static void genLogs198(StringBuilder sf, DynamicObject filterObj, Map<String, Object> techDataMap, DynamicObject ecoRouteEntry) {
        // Logs a plan row dropped because its processroute differs from the change bill's route,
        // followed by the EcoRoute entry description.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc215(techDataMap)).append(SPLITCHAR);
        sf.append(getDesc214(ecoRouteEntry)).append(SPLITCHAR);
    }

    /**
     *%1$s的RouteId( %2$s)与变更单的工艺路线的ID不一致，自动过滤掉。
     * @param techDataMap
     * @return
     */
    private static String getDesc215(Map<String, Object> techDataMap) {
        // Prints the processroute value exactly as found in the row, or "null" if the key is
        // missing.
        return String.format(ResManager.loadKDString("%1$s的RouteId( %2$s)与变更单的工艺路线的ID不一致，自动过滤掉。",
            "LogUtils_181", APPNUMBER, new Object[0]), getTechDatas(techDataMap), techDataMap.get("processroute"));
    }

    /**
     *其中%1$s，行标识为【%2$s】
     * @param ecoRouteEntry
     * @return
     */
    private static String getDesc214(DynamicObject ecoRouteEntry) {
        return String.format(ResManager.loadKDString("其中%1$s，行标识为【%2$s】",
            "LogUtils_148", APPNUMBER, new Object[0]), getEcoRouteEntryStr(ecoRouteEntry), getEntryMode(ecoRouteEntry.getString("entrymode")));
    }

    /**
     * 记录新增工序计划时的错误异常
     *
     * @param sf
     * @param techDataMap
     * @param routeEntry
     * @param isExistsData
     */
    public static void genLogs104(StringBuilder sf, Map<String, Object> techDataMap, DynamicObject routeEntry, boolean isExistsData) {
        // Route counterpart of genLogs4: the entry id, the operation number and description, and
        // the reference plan row.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc213(routeEntry)).append(SPLITCHAR);// 分录ID
        sf.append(getDesc212(routeEntry)).append(SPLITCHAR);// 工序分录信息
        sf.append(getDesc211(techDataMap)).append(SPLITCHAR); // 工序计划分录信息
        // When isExistsData is true, a line states that the operation is already in the plan, so
        // nothing is added.
        if (isExistsData) {
            sf.append(getDesc210()).append(SPLITCHAR);
        }
    }

    /**
     *对工艺路线分录执行新增操作:分录ID：%s
     * @param routeEntry
     * @return
     */
    private static String getDesc213(DynamicObject routeEntry) {
        return ResManager.loadKDString("对工艺路线分录执行新增操作:分录ID：%s",
            "LogUtils_183", APPNUMBER, new Object[] {routeEntry.getLong("entryid")});
    }

    /**
     *工艺路线分录工序号：%1$s ,工序说明：%2$s
     * @param routeEntry
     * @return
     */
    private static String getDesc212(DynamicObject routeEntry) {
        return String.format(ResManager.loadKDString("工艺路线分录工序号：%1$s ,工序说明：%2$s",
            "LogUtils_184", APPNUMBER, new Object[0]), routeEntry.get("operationno"), routeEntry.get("operationdesc"));
    }

    /**
     *本次执行参考的工序计划信息:%s
     * @param techDataMap
     * @return
     */
    private static String getDesc211(Map<String, Object> techDataMap) {
        return ResManager.loadKDString("本次执行参考的工序计划信息:%s",
            "LogUtils_186", APPNUMBER, new Object[] {getTechDatas(techDataMap)});
    }

    /**
     *该工艺路线的工序分录已存在于工序计划中,本次不执行新增操作。
     * @return
     */
    private static String getDesc210() {
        return ResManager.loadKDString("该工艺路线的工序分录已存在于工序计划中,本次不执行新增操作。",
            "LogUtils_187", APPNUMBER, new Object[0]);
    }

    /**
     *%1$s工序分录：%2$s已存在工序计划变更单%3$s数据，本次新增不执行。
     * @param sf
     * @param routeEntry
     * @param xBillNo
     * @return
     */
    public static String genLogs105(StringBuilder sf, DynamicObject routeEntry, String xBillNo) {
        // Unlike the other returning writers, the timestamp goes inside the template as %1$s
        // instead of being put in front.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        String message = getDesc209(sdf, startTime, routeEntry, xBillNo) + SPLITCHAR;
        sf.append(message);
        return message;
    }

    /**
     *%1$s工序分录：%2$s已存在工序计划变更单%3$s数据，本次新增不执行。
     * @param sdf
     * @param startTime
     * @param routeEntry
     * @param xBillNo
     * @return
     */
    private static String getDesc209(SimpleDateFormat sdf, long startTime, DynamicObject routeEntry, String xBillNo) {
        return String.format(ResManager.loadKDString("%1$s工序分录：%2$s已存在工序计划变更单%3$s数据，本次新增不执行。",
            "LogUtils_188", APPNUMBER, new Object[0]), sdf.format(new Date(startTime)), getRouteEntryStr(routeEntry), xBillNo);
    }

    /**
     * 根据RouteEntry对象返回RouteEntry的信息
     *
     * @param routeEntry
     * @return
     */
    public static String getRouteEntryStr(DynamicObject routeEntry) {
        // The route number is resolved from routeid through the cached lookup (empty for null or
        // 0). The operation number and description labels follow, each starting with a space.
        StringBuilder sb = new StringBuilder();
        Long routeid = routeEntry.getLong("routeid");
        sb.append(ResManager.loadKDString("工艺路线编码:", "LogUtils_190", APPNUMBER, new Object[0]));
        sb.append(getRouteNumberById(routeid)).append(" ");
        sb.append(getDesc207(routeEntry));
        sb.append(getDesc208(routeEntry));
        return sb.toString();
    }

    /**
     *工序号:%s
     * @param routeEntry
     * @return
     */
    private static String getDesc207(DynamicObject routeEntry) {
        return ResManager.loadKDString(" 工序号:%s",
            "LogUtils_191", APPNUMBER, new Object[] {routeEntry.get("operationno")});
    }

    /**
     *工序说明:%s
     * @param routeEntry
     * @return
     */
    private static String getDesc208(DynamicObject routeEntry) {
        return ResManager.loadKDString(" 工序说明:%s",
            "LogUtils_192", APPNUMBER, new Object[] {routeEntry.get("operationdesc")});
    }

    /**
     * 记录计划开工时间不在工序分录生效时间内的日志
     *
     * @param sf
     * @param planStartTime
     * @param routeEntry
     * @return
     */
    public static String genLogs111(StringBuilder sf, Date planStartTime, DynamicObject routeEntry) {
        // Logs an "add" skipped because the planned start time falls outside the operation entry's
        // validity. The planned start, entryvaliddate and entryinvaliddate must all be non-null.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");
        newBuilder.append(getDesc206(sdf, planStartTime)).append(SPLITCHAR);
        Date validDate = routeEntry.getDate("entryvaliddate");
        Date inValidDate = routeEntry.getDate("entryinvaliddate");
        newBuilder.append(getDesc205(sdf, validDate, inValidDate, routeEntry)).append(SPLITCHAR);
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *获取本次新增变更的计划开工时间为：%s
     * @param sdf
     * @param planStartTime
     * @return
     */
    private static String getDesc206(SimpleDateFormat sdf, Date planStartTime) {
        return ResManager.loadKDString("获取本次新增变更的计划开工时间为：%s",
            "LogUtils_193", APPNUMBER, new Object[] {sdf.format(planStartTime)});
    }

    /**
     *计划开始时间在工艺路线工序分录的生效时间%1$s~%2$s外，故不执行本次新增操作。%3$s
     * @param sdf
     * @param validDate
     * @param inValidDate
     * @param routeEntry
     * @return
     */
    private static String getDesc205(SimpleDateFormat sdf, Date validDate, Date inValidDate, DynamicObject routeEntry) {
        return String.format(ResManager.loadKDString("计划开始时间在工艺路线工序分录的生效时间%1$s~%2$s外，故不执行本次新增操作。%3$s",
            "LogUtils_194", APPNUMBER, new Object[0]), sdf.format(validDate), sdf.format(inValidDate), getRouteEntryStr(routeEntry));
    }

    /**
     * 返回工序计划变更结果数据的描述
     *
     * @param dataMap 变更结果数据
     * @return
     */
    public static String getRouteResltDatas(Map<String, Object> dataMap) {
        // Reads the sfc-suffixed keys of a plan result row. changetypesfc must be present because
        // toString is called on it.
        StringBuilder sb = new StringBuilder();

        sb.append(getDesc87(dataMap.get("ecochangebillnosfc"))).append(SPLITCHAR);
        sb.append(getDesc88(getRouteChangeTypeName(dataMap.get("changetypesfc").toString()))).append(SPLITCHAR);
        sb.append(getDesc170(dataMap.get("technosfc"))).append(SPLITCHAR);
        sb.append(getDesc195(dataMap.get("afteroprparentsfc"))).append(SPLITCHAR);
        sb.append(getDesc172(dataMap.get("afteroprnosfc"))).append(SPLITCHAR);
        // Each part is on its own line, so a result row spans six lines inside the numbered grid
        // entry.
        sb.append(getDesc173(dataMap.get("afteropdescsfc"))).append(SPLITCHAR);
        return sb.toString();
    }

    /**
     *变更单号：%1$s
     * @param params
     * @return
     */
    private static String getDesc87(Object params) {
        return String.format(ResManager.loadKDString("变更单号：%1$s",
            "LogUtils_87", APPNUMBER, new Object[0]), params);
    }

    /**
     *变动类型：%1$s
     * @param params
     * @return
     */
    private static String getDesc88(Object params) {
        return String.format(ResManager.loadKDString("变动类型：%1$s",
            "LogUtils_88", APPNUMBER, new Object[0]), params);
    }

    /**
     *工序计划单号：%1$s
     * @param params
     * @return
     */
    private static String getDesc170(Object params) {
        return String.format(ResManager.loadKDString("工序计划单号：%1$s",
            "LogUtils_170", APPNUMBER, new Object[0]), params);
    }

    /**
     *工序序列：%1$s
     * @param params
     * @return
     */
    private static String getDesc195(Object params) {
        return String.format(ResManager.loadKDString("工序序列：%1$s",
            "LogUtils_195", APPNUMBER, new Object[0]), params);
    }

    /**
     *工序号：%1$s
     * @param params
     * @return
     */
    private static String getDesc172(Object params) {
        return String.format(ResManager.loadKDString("工序号：%1$s",
            "LogUtils_172", APPNUMBER, new Object[0]), params);
    }

    /**
     *工序说明：%1$s
     * @param params
     * @return
     */
    private static String getDesc173(Object params) {
        return String.format(ResManager.loadKDString("工序说明：%1$s",
            "LogUtils_173", APPNUMBER, new Object[0]), params);
    }

    // --- 本方法用于展示工序计划新增变更的结果 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 gridList：变更结果数据
    // --- 参数结束 ---//
    public static void genLogs109(StringBuilder sf, List<Map<String, Object>> gridList) {
        // Add-result grid for operation plans. resltStr is reassigned on every row, and rows are
        // numbered from 1 through getDesc204.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc91(gridList.size())).append(SPLITCHAR);
        String resltStr = "";
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            resltStr = getRouteResltDatas(dataMap);
            sf.append(getDesc204(i, resltStr));
            sf.append(SPLITCHAR);
        }
    }

    /**
     *本次新增变更后产生：%1$s条数据。
     * @param params
     * @return
     */
    private static String getDesc91(Object params) {
        return String.format(ResManager.loadKDString("本次新增变更后产生：%1$s条数据。",
            "LogUtils_91", APPNUMBER, new Object[0]), params);
    }

    // --- 记录工艺路线分录失效过程的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 techDataMap：工序计划数据 routeEntry：工艺路线分录对象
    // isDisabledValue:不执行失效的原因 xTechMap：未审核的工序计划变更单
    // --- 参数结束 ---//
    public static String genLogs131(StringBuilder sf, Map<String, Object> techDataMap, DynamicObject routeEntry, int isDisabledValue,
        Map<String, String> xTechMap) {
        // Route counterpart of genLogs31. 1 means the plan operation is already voided; 2 looks up
        // the pending plan change bill under the key "B", the operation entry id, the order type
        // and an empty part. 0 and other values add nothing.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");// 开始时间
        newBuilder.append(getDesc196(routeEntry.getLong("entryid"))).append(SPLITCHAR);// 分录ID
        newBuilder.append(getDesc197(getRouteEntryStr(routeEntry))).append(SPLITCHAR);// 工序分录信息
        newBuilder.append(getDesc198(getTechDatas(techDataMap))).append(SPLITCHAR);// 本次待失效的工序计划信息
        if (isDisabledValue != 0) {
            if (isDisabledValue == 1) {
                newBuilder.append(ResManager.loadKDString("该工序计划工序已经处于作废状态，本次不执行失效操作。", "LogUtils_199", APPNUMBER, new Object[0]))
                    .append(SPLITCHAR);
            } else if (isDisabledValue == 2) {
                String techEntryId = String.valueOf(techDataMap.get("oprentryentity"));
                String orderType = String.valueOf(techDataMap.get("ordertype"));
                String xTechString = genXTechKeyString("B", techEntryId, orderType, "");
                String xChangeBillNo = xTechMap.get(xTechString);
                // If xTechMap has no matching key, the bill number prints as "null".
                newBuilder.append(getDesc200(xChangeBillNo)).append(SPLITCHAR);
            }
        }
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *该工序计划的工序已经失效（原因：存在未审核的工序计划变更单：%1$s，本次不执行失效操作）。
     * @param params
     * @return
     */
    private static String getDesc200(Object params) {
        return String.format(ResManager.loadKDString("该工序计划的工序已经失效（原因：存在未审核的工序计划变更单：%1$s，本次不执行失效操作）。",
            "LogUtils_200", APPNUMBER, new Object[0]), params);
    }

    /**
     *对工艺路线分录执行失效操作：分录ID：%1$s
     * @param params
     * @return
     */
    private static String getDesc196(Object params) {
        return String.format(ResManager.loadKDString("对工艺路线分录执行失效操作：分录ID：%1$s",
            "LogUtils_196", APPNUMBER, new Object[0]), params);
    }

    /**
     *本次待失效的工序计划信息：%1$s
     * @param params
     * @return
     */
    private static String getDesc198(Object params) {
        return String.format(ResManager.loadKDString("本次待失效的工序计划信息：%1$s",
            "LogUtils_198", APPNUMBER, new Object[0]), params);
    }

    /**
     * Invalidation result grid for plans, numbered from 1.
     */
    public static void genLogs135(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc112(gridList.size())).append(SPLITCHAR);
        String resltStr = "";
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            resltStr = getRouteResltDatas(dataMap);
            sf.append(getDesc204(i, resltStr)).append(SPLITCHAR);
        }
    }

    /**
     *本次失效变更后产生：%1$s条数据。
     * @param params
     * @return
     */
    private static String getDesc112(Object params) {
        return String.format(ResManager.loadKDString("本次失效变更后产生：%1$s条数据。",
            "LogUtils_112", APPNUMBER, new Object[0]), params);
    }

    /**
     * Modification result grid for plans, with the same layout as the add and invalidation grids.
     */
    public static void genLogs152(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc117(gridList.size())).append(SPLITCHAR);
        String resltStr = "";
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            resltStr = getRouteResltDatas(dataMap);
            sf.append(getDesc204(i, resltStr)).append(SPLITCHAR);
        }
    }

    /**
     *序号：%1$s %2$s
     * @param i
     * @param resltStr
     * @return
     */
    private static String getDesc204(int i, String resltStr) {
        // Adds one to the zero-based index, so i = 0 prints as row 1. The row text follows the
        // number after a space.
        return String.format(ResManager.loadKDString("序号：%1$s %2$s",
            "LogUtils_45", APPNUMBER, new Object[0]), i + 1, resltStr);
    }

    /**
     *本次修改变更后产生：%1$s条数据。
     * @param params
     * @return
     */
    private static String getDesc117(Object params) {
        return String.format(ResManager.loadKDString("本次修改变更后产生：%1$s条数据。",
            "LogUtils_117", APPNUMBER, new Object[0]), params);
    }

    // --- 记录工艺路线分录修改过程的日志 ---//
    // --- 参数开始 ---//
    // stringBuilder：字符串缓冲区 techDataMap：工序计划数据 routeEntry：工艺路线分录对象
    // xTechMap：未审核的工序计划变更单
    // --- 参数结束 ---//
    public static String genLogs136(StringBuilder sf, Map<String, Object> techDataMap, DynamicObject routeEntry, Map<String, String> xTechMap) {
        // Logs a modification of a route entry. It always appends the pending plan change bill,
        // found under the same key shape as genLogs131.
        long startTime = System.currentTimeMillis();// 定义开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间格式
        StringBuilder newBuilder = new StringBuilder(16);
        newBuilder.append(sdf.format(new Date(startTime))).append(" ");// 开始时间
        newBuilder.append(getDesc201(routeEntry.getLong("entryid"))).append(SPLITCHAR);// 分录ID
        newBuilder.append(getDesc197(getRouteEntryStr(routeEntry))).append(SPLITCHAR); // 工序分录信息
        newBuilder.append(getDesc202(getTechDatas(techDataMap))).append(SPLITCHAR); // 本次待修改的工序计划信息
        String techEntryId = String.valueOf(techDataMap.get("oprentryentity"));
        String orderType = String.valueOf(techDataMap.get("ordertype"));
        String xTechString = genXTechKeyString("B", techEntryId, orderType, "");
        String xChangeBillNo = xTechMap.get(xTechString);
        // No code here checks whether a bill was found. If no key matches, the message shows
        // "null" as the bill number.
        newBuilder.append(getDesc203(xChangeBillNo)).append(SPLITCHAR);
        String message = newBuilder.toString();
        sf.append(message);
        return message;
    }

    /**
     *对工艺路线分录执行修改操作：分录ID：%1$s
     * @param params
     * @return
     */
    private static String getDesc201(Object params) {
        return String.format(ResManager.loadKDString("对工艺路线分录执行修改操作：分录ID：%1$s",
            "LogUtils_201", APPNUMBER, new Object[0]), params);
    }

    /**
     *工序信息：%1$s
     * @param params
     * @return
     */
    private static String getDesc197(Object params) {
        return String.format(ResManager.loadKDString("工序信息：%1$s",
            "LogUtils_197", APPNUMBER, new Object[0]), params);
    }

    /**
     *本次待修改的工序计划信息：%1$s
     * @param params
     * @return
     */
    private static String getDesc202(Object params) {
        return String.format(ResManager.loadKDString("本次待修改的工序计划信息：%1$s",
            "LogUtils_202", APPNUMBER, new Object[0]), params);
    }

    /**
     *该工序计划的工序存在未审核的工序计划变更单：%1$s，本次不执行修改操作。
     * @param params
     * @return
     */
    private static String getDesc203(Object params) {
        return String.format(ResManager.loadKDString("该工序计划的工序存在未审核的工序计划变更单：%1$s，本次不执行修改操作。",
            "LogUtils_203", APPNUMBER, new Object[0]), params);
    }

}
