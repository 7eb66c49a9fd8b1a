/*
 * Expands product configuration lists into child-item JSON rows and caches the results. Feature
 * values are read from the scm database or a prepared DataSet and grouped per configuration list,
 * then per feature definition. The BOM header is queried with filters that depend on the shared
 * thisparamclass, and each row of an expanded tree DataSet becomes a JSONObject whose quantities
 * are converted to the material's base unit. Results are written to a distributed cache under keys
 * made of the configuration id plus a parameter string. getProComfigFeature and initProConfigData
 * close the DataSets they consume, so callers must not reuse those DataSets afterwards.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BomUnitConvertBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 配置清单展开的通用业务类
 */
public class ProductConfigCommonBusiness {
    private static final Log logger = LogFactory.getLog(ProductConfigCommonBusiness.class);
    //scm数据库
    public static final DBRoute scmDBRoute = new DBRoute("scm");
    /**
     * Parameter names looked up through PdmParamSetHelper by getExpandQueue, getIsBatchCompute,
     * getOneBatchCount, getRedisPath and getRedisTimeOutLong.
     */
    public static final String PARAM_CONSUMERQUEUE = "configBomExpand_ConsumerQueue";
    public static final String PARAM_ISBATCHCOMPUTE = "configBomExpand_IsBatchCompute";
    public static final String PARAM_ONEBATCHCOUNT = "configBomExpand_OneBatchCount";
    public static final String PARAM_REDISPATH = "configBomExpand_RedisPath";
    public static final String PARAM_REDISTIMELONG = "configBomExpand_RedisTimeOutLong";

    /**
     * Shared expansion settings read by isDeadLoopChk, isCompletenessChk and setExpandChkMsg, and
     * through them by getSuperBom. It starts as a fresh object and is replaced only by a non-null
     * argument to setBomForwardSearchBusinessParam, so it should be set before getSuperBom is
     * called if its checks are meant to apply.
     */
    public BomForwardSearchBusinessParam thisparamclass = new BomForwardSearchBusinessParam();

    /**
     * 获取配置清单的完全特征值，key为配置清单id；
     * @param dataSet 特征值clumns数列;
     * @return key为配置清单id，value为配置清单项目列表（含特征编号，特征结果类型，特征结果值，特征结果名称）
     */
    public Map<Long, List<Map<String, Object>>> getProComfigFeature(DataSet dataSet) {
        // Column names are captured once, and every row's entry map receives all of them except
        // id.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        Map<Long,List<Map<String,Object>>> retMap=new HashMap<>();
        // The finally block closes the DataSet even when a value conversion throws; the catch only
        // logs and rethrows.
        try {
            //存储到map中
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("id");
                // Rows that share an id are collected into one list, and re-putting that same list
                // afterwards is harmless. For example, three rows with id 5 end up as three entry
                // maps under key 5.
                List<Map<String,Object>> entryList=retMap.get(id);
                if(entryList==null){
                    entryList=new ArrayList<>(10);
                }
                Map<String,Object> entryMap=new HashMap<>(10);
                for(int i=0;i<fieldNames.length;i++){
                    String fieldName = fieldNames[i];
                    // Known column names are normalised to lower case whatever case the query
                    // returned, so that later lookups such as get("featuretype"),
                    // get("entryvalue") and, in getSelectedFeatureVal, get("featuredefno") find
                    // them. Columns not listed here keep their original spelling.
                    if(fieldName.equalsIgnoreCase("featuredefno")){
                        fieldName="featuredefno";
                    }else if(fieldName.equalsIgnoreCase("id")){
                        fieldName="id";
                    }else if(fieldName.equalsIgnoreCase("featuredefnum")){
                        fieldName="featuredefnum";
                    }else if(fieldName.equalsIgnoreCase("entryvalue")){
                        fieldName="entryvalue";
                    }else if(fieldName.equalsIgnoreCase("entryvaluename")){
                        fieldName="entryvaluename";
                    }else if(fieldName.equalsIgnoreCase("featuretype")){
                        fieldName="featuretype";
                    }
                    // id is skipped because it already serves as the key of retMap.
                    if("id".equalsIgnoreCase(fieldName)){
                        continue;
                    }
                    entryMap.put(fieldName,row.get(fieldName));
                }
                //数值类型
                Object featuretype= entryMap.get("featuretype");
                String entryValue = (String) entryMap.get("entryvalue");
                // For feature type "B", a non-empty numeric string is replaced by a BigDecimal,
                // for example "12.50" becomes BigDecimal 12.50. Null, empty and non-numeric values
                // stay unchanged. A failure inside the conversion is rethrown as a
                // RuntimeException whose localised message contains the value.
                if("B".equals(featuretype)){
                    //验证值是否可以转换为数值类型。
                    try {
                        if (entryValue != null && StringUtils.isNotEmpty(entryValue)&&StringUtils.isNumberString(entryValue)){
                            BigDecimal bigDecimal=new BigDecimal(entryValue);
                            entryMap.put("entryvalue",bigDecimal);
                        }

                    }catch (Exception e){
                        throw new RuntimeException(ResManager.loadKDString("%s转换为数值类型失败，请检查数据。", "ProConfigPreConditionBusiness_0", "mmc-pdm-business", entryValue));
                    }
                }
                entryList.add(entryMap);
                retMap.put(id,entryList);
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        } finally {
            dataSet.close();
        }
        return retMap;
    }

    /**
     * 该方法用于包装转配置子程序调用的返回值
     * @param treeEntryDataSet 配置清单执行正向搜索返回的dataset对象
     * @param proConfigRow 单个配置清单行数据
     * @param purchaseExpand 是否展开采购特征物料
     * @param proMatId 父产品ID
     */
    public JSONArray createEntryRetVal(DataSet treeEntryDataSet, Row proConfigRow,
            Map<String, String> featureMatAttrMap,boolean purchaseExpand,long proMatId,
            BigDecimal num,Set<Long> matIdSet,Set<Long> unitSet, Long wbsId){
        // Delegates to matchEntryRetVal, which builds the array.
        return matchEntryRetVal(treeEntryDataSet, proConfigRow, featureMatAttrMap, proMatId, num, matIdSet, unitSet, wbsId);
    }

    /**
     * 将配置清单展开的子件结果集组装为返回的JSON数组
     * @param treeEntryDataSet 
     * @param proConfigRow 
     * @param featureMatAttrMap 特征属性
     * @return treeArray 
     */
    public JSONArray matchEntryRetVal(DataSet treeEntryDataSet, Row proConfigRow,
                                      Map<String, String> featureMatAttrMap,long prodMatId,BigDecimal num,Set<Long> matIdSet,Set<Long> unitSet, Long wbsId){
        // The route-expansion column list is used only when the tree DataSet carries a
        // promaterdtbid column; otherwise the plain BOM list is used.
        List<String> fieldList = getRetField();
        boolean hasProMaterDTB = treeEntryDataSet.getRowMeta().getField("promaterdtbid",false)!=null;
        //工艺路线展开结果集是否含有物料工序表ID字段
        if(hasProMaterDTB){
            fieldList = getRetFieldByRouteBom();
        }
        JSONArray treeArray = new JSONArray();
        //获取子件物料的编号与基本计量单位
        Map<Long,Map<String,Object>> matMap = getFeatureTypeMaterial(matIdSet);
        //获取单位换算规则
        BomUnitConvertBusiness unitConvertImp = new BomUnitConvertBusiness();
        // unitMap is a per-call cache filled by getMultiTypeUnit, while allCommonUnitMap holds the
        // common conversion rules for every unit in unitSet and is loaded once for the whole loop.
        Map<String,DynamicObject> unitMap = new HashMap<String,DynamicObject>(matIdSet.size());
        Map<String, DynamicObject> allCommonUnitMap = unitConvertImp.getAllCommonConvertRule(unitSet);
        // This flag stays true only until the first conversion lookup. Clearing it afterwards
        // stops getMultiTypeUnit from loading its data again for every row, which the existing
        // note says would cause slow SQL.
        boolean isFirstLoad = true;//第一次进入
        // 0 or -1 means no parent product was passed, so the configuration list's own materielno
        // becomes the parent written to every row.
        if(prodMatId == 0 || prodMatId == -1){ //未传入父产品时，用配置清单中的产成品的id
            prodMatId = proConfigRow.getLong("materielno");
        }
        int fieldSize= fieldList.size();
        while(treeEntryDataSet.hasNext()) {
            Row row = treeEntryDataSet.next();
            String configproperties =row.getString("configproperties");
            String entrytype = row.getString("entrytype");
            String createorg = row.getString("createorg");
            long entryMatLongId = row.getLong("entrymaterial_id");
            Map<String,Object>  matObj = matMap.get(entryMatLongId);
            // baseUnit becomes non-zero only for entry type "B" rows whose material was found. A
            // value of 0 turns off the entryunitqty, entryunit, convertrate and entryqty
            // conversions for that row.
            long baseUnit = 0L;//基本计量单位
            if(matObj !=null ){
                //子项为基本类型时取物料的基本计量单位
                if("B".equals(entrytype)){
                    baseUnit = matObj.get("baseunit") == null ? 0 : Long.parseLong(matObj.get("baseunit").toString());
                }
            }
            JSONObject treeEntryObj = new JSONObject();
            for (int i = 0; i < fieldSize; i++) {
                String fieldName = fieldList.get(i);
                Object valObj = row.get(fieldName);
                // These id-like columns are forced to long, and null becomes 0.
                if("pid".equals(fieldName)||"id".equals(fieldName)||"routeId".equals(fieldName)){
                    //改变long型值
                    treeEntryObj.put(fieldName,(valObj == null ? 0l : Long.parseLong(valObj.toString())));
                }
                //计算实际单位用量
                else if("entryunitqty".equals(fieldName)){
                    //先计算分子
                    BigDecimal entryunitqty = calculateNumerator(row,num);
                    // The numerator from calculateNumerator is multiplied by the rate from the
                    // row's entry unit to the material's base unit. getConvertrate can run up to
                    // three times per row, once each for entryunitqty, convertrate and entryqty,
                    // and each run repeats the same lookups.
                    if("B".equals(entrytype)&&baseUnit!=0){
                        //将实际用量换到基本计量单位下
                        BigDecimal actBassUnit = getConvertrate(unitConvertImp, row, baseUnit, unitMap, allCommonUnitMap, isFirstLoad,matIdSet,unitSet);
                        isFirstLoad = false;
                        entryunitqty = MMCUtils.multiply(entryunitqty,actBassUnit);
                    }
                    // For other entry types, or when baseUnit is 0, the numerator is stored
                    // without any conversion.
                    treeEntryObj.put(fieldName,entryunitqty);
                }else if("entryunit".equals(fieldName)&&"B".equals(entrytype)&&baseUnit!=0){
                    //将计量单位替换为基本计量单位
                    treeEntryObj.put(fieldName,baseUnit);
                }else if("convertrate".equals(fieldName)&&"B".equals(entrytype)&&baseUnit!=0){
                    // This stores the rate itself, so consumers can see the factor that was
                    // applied to the quantities.
                    BigDecimal convertrate = getConvertrate(unitConvertImp, row, baseUnit, unitMap, allCommonUnitMap, isFirstLoad,matIdSet,unitSet);
                    isFirstLoad = false;//第一次查询完之后，后面不需要该加载，否则会照成慢sql
                    treeEntryObj.put(fieldName,convertrate);
                }else if("entryqty".equals(fieldName)&&"B".equals(entrytype)&&baseUnit!=0){
                    // 如果物料是基本，单位换算后的数量用实际单位数量*基本单位与录入单位的转换率
                    BigDecimal convertrate = getConvertrate(unitConvertImp, row, baseUnit, unitMap, allCommonUnitMap, isFirstLoad,matIdSet,unitSet);
                    isFirstLoad = false;//第一次查询完之后，后面不需要该加载，否则会照成慢sql
                    // entryqty is read as a BigDecimal and scaled by the same rate that was
                    // applied to entryunitqty, which keeps both quantities in base units.
                    BigDecimal entryQty = (BigDecimal) row.get(fieldName);
                    entryQty= MMCUtils.multiply(entryQty,convertrate);
                    treeEntryObj.put(fieldName, entryQty);
                }
                else{
                    // Every other listed column is copied unchanged from the row.
                    treeEntryObj.put(fieldName,row.get(fieldName));
                }
            }
            String entryMatId = row.getString("entrymaterial_id");
            // The feature auxiliary-attribute map is keyed as "createorg-materialId", for example
            // "100-2001". A missing key yields null, and for "B" rows that null is stored as is.
            String keyStr = createorg+ "-" + entryMatId;
            String entryFeatureMatAttr = featureMatAttrMap.get(keyStr);
            //子项为基本类型时设置转配置之前单据上的辅助属性
            if("B".equals(entrytype)){
                treeEntryObj.put("entrymaterialattr",entryFeatureMatAttr);
            }
            //配置属性为2或3时，configcode 为 配置清单的主配置号
            if("2".equals(configproperties) || "3".equals(configproperties)){
                treeEntryObj.put("configcode",proConfigRow.getLong("masterconfigcode"));
            }else{
                treeEntryObj.put("configcode",0l);
            }
            // Each row also carries the context of its configuration list (list id, WBS,
            // production org, parent product and the parent's demand), so rows from several lists
            // can be merged and still traced back.
            treeEntryObj.put("configlistid",proConfigRow.getLong("id"));
            treeEntryObj.put("topWbsId", wbsId);
            treeEntryObj.put("prodorgid", proConfigRow.getLong("prodorgid"));//生产组织
            treeEntryObj.put("prodMatId",prodMatId);//产品(父)
            treeEntryObj.put("num",num);//父的需求数量

            treeArray.add(treeEntryObj);
        }
        return treeArray;
    }


    /**
     * 获取单位转换率
     * @return
     */
    public BigDecimal getConvertrate(BomUnitConvertBusiness bomUnitConvertBusiness, Row row, long baseUnit, Map<String, DynamicObject> unitMap, Map<String, DynamicObject> allCommonUnitMap, boolean isFirstLoad, Set<Long> allMatIdset, Set<Long> unitSet){
        // Example: entryunit 7 and baseUnit 3. The method first tries the common rule "7-3", then
        // the material-specific key "matId-7" through getMultiTypeUnit, and finally the reverse
        // rule "3-7" with isBackWard true. When the two units are equal it returns ONE without any
        // lookup.
        long entryMatId = row.getLong("entrymaterial_id");
        long entryunit = row.getLong("entryunit");
        BigDecimal newConvertrate = BigDecimal.ONE;//先以基本计量单位为基准
        DynamicObject unitObj = null;
        if(baseUnit != entryunit){
            //默认使用正向 默认为false
            boolean isBackWard = false;
            //key = 左边计量单位-右边计量单位，使用原始数据时，先取原始数据
            unitObj = allCommonUnitMap.get(entryunit+ "-" +baseUnit);
            if(unitObj == null){
                unitObj = bomUnitConvertBusiness.getMultiTypeUnit(entryMatId + "-" +entryunit,isFirstLoad,unitMap,allMatIdset,unitSet);
                // This assignment changes only the local parameter; the caller clears its own flag
                // after each call.
                isFirstLoad = false;//第一次查询完之后，后面不需要该加载，否则会照成慢sql
            }
            if(unitObj == null){//找不到正向规则时使用反向规则
                isBackWard = true;
                unitObj = allCommonUnitMap.get(baseUnit + "-" +entryunit);
            }
            newConvertrate = bomUnitConvertBusiness.convert(unitObj, newConvertrate, isBackWard);
        }
        return newConvertrate;
    }
    /**
     * 获取物料的的id 和物料的编号 以及物料的基本计量单位
     */
    public Map<Long,Map<String,Object>> getFeatureTypeMaterial(Set<Long> matIdSet){
        // An empty id set returns an empty map without running a query.
        if(matIdSet.isEmpty()){
            return new HashMap<Long,Map<String,Object>>(1);
        }
        Map<Long,Map<String,Object>> retMatMap = new HashMap<Long,Map<String,Object>>(matIdSet.size());
        // Only materials in the set that have status "C" and enable "1" are returned, each mapped
        // to its number and baseunit.
        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter statusQFilter = new QFilter("status", "=","C");
        QFilter useQFilter = new QFilter("enable", "=","1");
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",
                "bd_material",
                "id,number,baseunit",
                new QFilter[]{filter.and(statusQFilter).and(useQFilter)}
                ,null)) {
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                long matId = row.getLong("id");
                String matNum = row.getString("number");
                long baseUnit = row.getLong("baseunit");

                Map<String,Object> matMap = new HashMap<String,Object>(16);
                matMap.put("number", matNum);
                matMap.put("baseunit", baseUnit);
                retMatMap.put(matId, matMap);
            }
        }
        return retMatMap;
    }

    /**分子的计算方法
     * 如果母件固定消耗为否，并且子件数量分母类型不是基本的  分子=子件数量* 分母* 当前行需求
     * 否则 分子=子件数量* 分母
     * @param row
     * @param demandCount
     * @return
     */
    private BigDecimal calculateNumerator(Row row,BigDecimal demandCount){
        // Per the javadoc, the numerator is entryqty with entryqtydenominator and the demand count
        // when the parent is not fixed consumption ("1") and the denominator type is not "B".
        // Otherwise it is entryqty with entryqtydenominator only, so fixed consumption ignores
        // demandCount.
        String parentfxd = row.getString("parentfxd");//父产品的固定消耗属性:物料清单的产品子件单号的分录上面的固定消耗属性
        BigDecimal entryqtydenominator = row.getBigDecimal("entryqtydenominator");//分母
        String entryqtytype = row.getString("entryqtytype");
        BigDecimal commonused = row.getBigDecimal("entryqty");//用量
        BigDecimal oneNumberator = null;

        if(!"1".equals(parentfxd) && !"B".equals(entryqtytype)){//非固定消耗并且分母非基本
            oneNumberator = MMCUtils.multiplyAndDivide(commonused,entryqtydenominator,demandCount);
        }else{//是固定消耗或者分母是基本
            oneNumberator = MMCUtils.multiply(commonused,entryqtydenominator);
        }
        return oneNumberator;
    }

    /**
     * 获取通过配置清单的特征选项生成的特征值
     * @param proConfigListRow 配置清单的cloums行
     * @param featureValMap 特征值map
     * @return newFeatureDefAndValueColls 主键为特征定义id，值为该特征的特征值分录列表
     */
    public Map<String, List<Map<String, Object>>> getSelectedFeatureVal(Row proConfigListRow, Map<Long, List<Map<String, Object>>> featureValMap) {
        // Groups a list's feature-value entries by the string form of featuredefno. For example,
        // entries with featuredefno 11, 12, 11 give {"11": [first, third], "12": [second]}. The
        // containsKey check makes each definition scan the list only once; entries without
        // featuredefno are dropped.
        Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls  =new HashMap<>();
        //特征值为空时返回空集合
        if(featureValMap==null||featureValMap.isEmpty()){
            return newFeatureDefAndValueColls;
        }
        // The lookup key is the row's id, matching the id keys built by getProComfigFeature.
        long proConfigListId = proConfigListRow.getLong("id");
        //获取配置清单的特征值
        List<Map<String,Object>> featureValList=featureValMap.get(proConfigListId);
        //获取单个分录的特征值分录
        if(featureValList==null||featureValList.isEmpty()){
            return newFeatureDefAndValueColls;
        }
        int size = featureValList.size();
        for(int i=0;i<size;i++){
            Map<String,Object> entryMap = featureValList.get(i);
            Object featureObj = entryMap.get("featuredefno");
            if(featureObj==null){
                continue;
            }
            String featureDefId=featureObj.toString();
            if(!newFeatureDefAndValueColls.containsKey(featureDefId)){
                List<Map<String,Object>> col= getTheSameFeatureValOfFeatureDef(featureValList,featureDefId);
                newFeatureDefAndValueColls.put(featureDefId,col);
            }
        }
        return newFeatureDefAndValueColls;
    }

    /**
     * 获取配置清单的特征值的到对应的特征编号的集合
     * @param featureValList 配置清单分录中的特征值分录
     * @param id 特征定义id
     * @return
     */
    public List<Map<String,Object>> getTheSameFeatureValOfFeatureDef(List<Map<String,Object>> featureValList,String id){
        // Scans the whole list and keeps the entries in their original order; comparison is by the
        // string form of featuredefno.
        List<Map<String,Object>> featureValMap=new ArrayList<>(10);
        int size = featureValList.size();
        for(int i=0;i<size;i++){
            Map<String,Object> entryMap = featureValList.get(i);
            Object featureObj = entryMap.get("featuredefno");
            if(featureObj==null){
                continue;
            }
            String featureDefId=featureObj.toString();
            if(featureDefId!=null&&featureDefId.equals(id)){
                featureValMap.add(entryMap);
            }
        }
        return featureValMap;
    }

    /**
     * 获取配置清单的特征
     * @return
     */
    public String getFeatureFields() {
        // The aliases match the columns produced by getFeatureDataSet.
        StringBuilder sb = new StringBuilder("id");
        sb.append(",entryentity.featureid as featureid");//特征编号
        sb.append(",entryentity.itemselector as itemselector");//选中
        return sb.toString();
    }

    /**
     * 获取配置清单特征值分录
     * @return
     */
    public String getFeatureValFields() {
        // The aliases match the keys that getProComfigFeature normalises. This field list has no
        // featuretype, so the numeric conversion there applies only when the source supplies that
        // column, as getFeatureValueDataSet does.
        StringBuilder sb = new StringBuilder("id");
        sb.append(",featuretreeentryentity.featuredefno.id as featuredefno");
        sb.append(",featuretreeentryentity.featuredefno.number as featuredefnum");
        sb.append(",featuretreeentryentity.entryvalue as entryvalue");
        sb.append(",featuretreeentryentity.entryvaluename as entryvaluename");
        return sb.toString();
    }



    /**
     * 获取配置清单的递归字段
     */
    public List<String> getRetField() {
        // These are the columns copied from each tree row into the JSON in matchEntryRetVal. The
        // names pid, id, routeId, entryunitqty, entryunit, convertrate and entryqty get special
        // handling there.
        List<String> fieldList = new ArrayList<>(64);
        fieldList.add("pid");
        fieldList.add("id");
        fieldList.add("createorg"); // 组织
        fieldList.add("copentrytype"); // 来源类型
        fieldList.add("headoutputpercent"); //子件产出率
        fieldList.add("pmaterial");//产品物料
        fieldList.add("pmaterialmftinfo");//物料件生管信息
        fieldList.add("enable"); // 使用状态
        fieldList.add("status"); // 单据状态
        fieldList.add("createtime"); // 创建日期
        fieldList.add("pversion");//版本号
        fieldList.add("superbomid");//bom主数据

        fieldList.add("wbs");
        fieldList.add("number"); //编码
        fieldList.add("entryseq");//序号
        fieldList.add("entrytype");//组件类型
        fieldList.add("superbomentryid");//表头分录id
        fieldList.add("entrymaterial");//子件物料
        fieldList.add("entrymaterial_id");//子件物料id
        fieldList.add("entryversion");//子件物料版本
        fieldList.add("featuretype");//非系列物料
        fieldList.add("featuretypename");//非系列物料
        fieldList.add("entrymaterialattr");//辅助属性物料

        fieldList.add("entryunit");//实际计量单位
        fieldList.add("entryqtytype");//分母类型
        fieldList.add("entryauxproperty");//辅助属性
        fieldList.add("entryvaliddate");//生效日期
        fieldList.add("entryinvaliddate");//失效日期
        fieldList.add("entryscraprate");//损耗率
        fieldList.add("entryfixscrap");//固定损耗
        fieldList.add("entryqtynumerator");//子件数量分子
        fieldList.add("entryqtydenominator");//子件数量分母
        fieldList.add("entryunitqty");//实际单位分母
        fieldList.add("parentqty");//母件数量 ,固定消耗是子件的数量  数量不固定是母件的数量
        fieldList.add("entryqty");//单位换算后的数量
        fieldList.add("convertrate");//分录实际单位与基本单位的单位换算率
        fieldList.add("entryisjumplevel");//是否跳阶
        fieldList.add("issolid");//是否SolidWorks
        fieldList.add("workentryqty");//工序投料数量
        fieldList.add("workcenter");//工作中心
        fieldList.add("workstation");//工作站

        fieldList.add("routeId");//工艺路线ID

        fieldList.add("isauxbom");//辅助物料清单标志

        fieldList.add("entryisreplace");//替换标识
        fieldList.add("entryreplaceplan");//替代计划
        fieldList.add("entryisreplaceplanmm");//基于主计划替代
        fieldList.add("entryreplacegroup");//替代组
        fieldList.add("reppriority");//替代关系优先
        fieldList.add("entryreplacestra");//替代策略
        fieldList.add("entryreplacemethod");//替代方式
        fieldList.add("entryrepbynum");//替代数量
        fieldList.add("entrygrouprepclass");//同组替代等级
        fieldList.add("entrykittingrepclass");//配套替代等级
        fieldList.add("entryreplaceratio");//替代比例
        fieldList.add("entrybyratio");//对主体倍数
        fieldList.add("varmaterialid");//物料清单中的替代组信息
        fieldList.add("entryvarmaterialid");

        return fieldList;
    }

    /**
     * 获取按照工艺路线展开的配置清单的递归字段
     */
    public List<String> getRetFieldByRouteBom() {
        // Starts from the plain list, removes the operation and replacement columns by value, and
        // appends the route process columns at the end.
        List<String> fieldList = getRetField();
        //删除原先物料单返回的工序及替代相关字段
        fieldList.remove("workentryid");
        fieldList.remove("workentryqty");
        fieldList.remove("workcenter");
        fieldList.remove("workstation");
        fieldList.remove("entryisreplace");
        fieldList.remove("entryisreplaceplanmm");//基于主计划替代
        fieldList.remove("entryreplacegroup");//替代组
        fieldList.remove("entryreplaceplan");
        fieldList.remove("reppriority");//替代关系优先
        fieldList.add("processentryid");//物料工序表ID
        fieldList.add("processparent");//物料工序展开层级
        fieldList.add("operationno");//工序编号
        fieldList.add("operationdesc");//工序说明
        fieldList.add("promaterdtbid");//加工件工序表id
        fieldList.add("promaterdtbentryid");//加工件物料工序表分录ID
        return fieldList;
    }

    /**初始化生产配置相关数据
     * @param proConfigListDataSet 配置清单数据集字段必须包含：materielno物料，id，createorg
     * @param idSet 配置清单
     * @param materialMap 组织与物料：Map<创建组织id，产品物料id集合>
     */
    public void initProConfigData(DataSet proConfigListDataSet, Set<Long> idSet, Map<Long, Set<Long>> materialMap) {

        // Fills the caller's idSet and materialMap. For example, rows (id 1, org 10, material 100)
        // and (id 2, org 10, material 101) give idSet {1, 2} and materialMap {10: {100, 101}}. The
        // DataSet is closed once it has been read.
        while (proConfigListDataSet.hasNext()) {
            Row row = proConfigListDataSet.next();
            //收集配置清单id
            Long id=row.getLong("id");
            idSet.add(id);
            //收集配置清单与组织：Map<创建组织id,产品物料id>
            long headMaterialId = row.getLong("materielno");
            long createOrgId = row.getLong("createorg");
            Set<Long> materialIdSet=materialMap.get(createOrgId);
            if(materialIdSet==null){
                materialIdSet=new HashSet<>(16);
            }
            materialIdSet.add(headMaterialId);
            materialMap.put(createOrgId,materialIdSet);
        }
        proConfigListDataSet.close();
    }

    /*获取变更版本号
    * */
    public long getReplaceNo(DataSet superBom){
        // When superBom is null or has no rows the result is 0; otherwise it is the first row's
        // newreplaceno, read from superBom.copy(), which try-with-resources closes.
        long retReplaceNo = 0;
        if(superBom == null)
            return retReplaceNo;
        try (final DataSet bomSet = superBom.copy()) {
            if(bomSet.hasNext()){
                Row row = bomSet.next();
                retReplaceNo = row.getLong("newreplaceno");
            }
        }
        return retReplaceNo;
    }

    /** 根据传入的物料id/主bomId获取默认取最新bom的bom主信息
     * @param orgIdStr  需要取bom所属的组织
     * @param bomIdStr  bom主Id，如果传入值，则直接返回该bom的id的dataset
     * @param matId       物料id
     * @param proConfigRow   配置清单行
     * @param bomVer        选中的变更路径上的版本号
     * @param bomTypeSet    bom类型
     * @param num           需求数量
     * @return          bom信息集合，包含bom所有类型，id
     **/
    public DataSet getSuperBom(String orgIdStr,String bomIdStr,long matId,Row proConfigRow,String bomVer,Set<Long> bomTypeSet,BigDecimal num,long replaceNo){
        // The completeness flag comes from thisparamclass, so setBomForwardSearchBusinessParam
        // must run first for it to take effect.
        boolean isCompletenessChk = isCompletenessChk();
        //通过父产品去获取物料清单的主信息
        long headMaterialId = proConfigRow.getLong("materielno");
        //未传入物料时取配置清单的产品物料
        if(matId==-1){
            matId=headMaterialId;
        }
        // An empty org string leaves -1, which is passed to the base-data filter as the org.
        long orgId = -1;
        if(orgIdStr!=null&&!"".equals(orgIdStr)){
            orgId = Long.parseLong(orgIdStr);
        }
        long bomId = -1;
        // A BOM id that is blank or "0" means none was given.
        if(bomIdStr!=null&&!"".equals(bomIdStr)&& !"0".equals(bomIdStr)){
            bomId = Long.parseLong(bomIdStr);
        }
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        //开启完整性校验，对象包含禁用和未审核
        if(isCompletenessChk){
            enable = new QFilter("enable", "in", Arrays.asList(new String[]{"0","1"}));
            status = new QFilter("status", "in", Arrays.asList(new String[]{"A","B","C"}));
        }
        final QFilter material=new QFilter("materialid", "=", matId);
        final QFilter superBomIds= BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        //辅助属性是0,不存在辅助属性物料的情况
        final QFilter auxPropFilter = new QFilter("auxproperty","=",0L);
        //配置编码是0
        final QFilter configCeode = new QFilter("configuredcode","=",0L);
        //物料清单类型，按照传入的类型
        final QFilter bomTypeFilter = new QFilter("type","in",bomTypeSet);
        QFilter[] superBomFilter = new QFilter[] {material,superBomIds,status,enable,auxPropFilter,bomTypeFilter,configCeode};
        // When a BOM id is given, every other filter is dropped and only that id is matched.
        if(bomId != -1){
            QFilter bomIdFilter = new QFilter("id","=",bomId);
            superBomFilter = new QFilter[] {bomIdFilter};
        }
        // The selected fields depend on num. Rows are ordered by id and then entry sequence, and
        // the caller owns and must close the returned DataSet.
        DataSet superBomSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pdm_mftbom",
                //包含所有的字段
                ParseFeatureListToMatListBusiness.getPropertiesWithQuerySuperBom(num),
                superBomFilter,
                "id,entry.seq");
        return superBomSet;
    }
    /**
     * 获取物料的id及是否启用物料版本
     * @param matId
     * @return
     */
    private DynamicObject getMaterial(long matId){
        // Fetches the id and isenablematerialversion flag of one material.
        DynamicObject material = QueryServiceHelper.queryOne("bd_material",
                "id,isenablematerialversion",
                new QFilter[] { new QFilter("id","=",matId) });
        return material;
    }

    /**根据物料ID和创建组织ID 参与计算RedisKey
     * @param materialId
     * @param orgId
     * @return String
     */
    public static String getKeyString(long materialId,long orgId){
        // Material id comes first and org id second, for example (1001, 200) gives "1001_200",
        // which is the key order that getCofigPlan uses.
        return materialId+"_"+orgId;
    }
    /**
     * 查询配置规划，获得生产配置规划的相关数据，包括组织对映的生产配置属性
     * @param materialOrgMap Map<创建组织id，物料id set>
     * @return Map<物料id_组织id，生产配置属性>
     */
    public Map<String, Map<String, Object>> getCofigPlan(long matId, Map<Long, Set<Long>> materialOrgMap) {

        // Returns an empty map when materialOrgMap is null.
        Map<String, Map<String, Object>> dataMap = new HashMap<String, Map<String, Object>>(16);
        //查询配置模板数据
        long startTime = System.currentTimeMillis();
        //建立配置模型
        if (materialOrgMap != null) {
            // One query runs per creating org. Each query matches schemes visible to that org
            // through the base-data filter, for the org's materials, with status "C" and enable
            // "1".
            for (Map.Entry<Long, Set<Long>> entrys : materialOrgMap.entrySet()) {
                Set<Long> materialIdSet = entrys.getValue();
                long createOrgId = entrys.getKey();
                //通过配置模板查询已审核且可用的数据
                final QFilter schemeIds = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", createOrgId);
                final QFilter materialnum=new QFilter("materielnum", "in", materialIdSet);
                final QFilter status=new QFilter("status", "=", "C");
                final QFilter enable=new QFilter("enable", "=", "1");

                final String fields="id,bomexpandconfig,materielnum,configtype";

                try (final DataSet proConfigSchemeDataSet = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(), "pdm_proconfigscheme",
                        fields, new QFilter[] { schemeIds, materialnum, status,enable }, null)) {
                    while (proConfigSchemeDataSet.hasNext()) {
                        Row row = proConfigSchemeDataSet.next();
                        long materialId=row.getLong("materielnum");
                        long id=row.getLong("id");
                        long bomExpandConfig=row.getLong("bomexpandconfig");
                        String configtype=row.getString("configtype");
                        // When several schemes share a material and org key, the last row read
                        // overwrites the earlier ones.
                        String keyString = getKeyString(materialId,createOrgId );

                        Map<String, Object> aMap =new HashMap<String, Object>(16);
                        aMap.put("id", id);
                        aMap.put("bomExpandConfig", bomExpandConfig);
                        aMap.put("configtype", configtype);
                        dataMap.put(keyString, aMap);
                    }
                }

            }
        }
        // The elapsed time covers all of the per-org queries together.
        long enddate = System.currentTimeMillis() - startTime;
        logger.info("mmc-pdm-queryProconfigschemeData,cost:" + enddate + "ms");
        return dataMap;
    }
    

    /**根据pdm_prodconffeaturedef表的prodconfiglist属性作为 字段fid
     * @param proConfigListIdSet id集合
     * @return DataSet
     */
    public DataSet getFeatureDataSet(Set<Long> proConfigListIdSet){
        // Reads directly from the scm route. The aliases match getFeatureFields, and the caller
        // must close the returned DataSet.
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" fid as ").append("id");
        sb.append(",ffeatureid as featureid");
        sb.append(",fitemselector as itemselector");
        sb.append(" from t_pdm_prodconffeaturedef ");
        sb.append(" where  ");
        sb.appendIn("fid", proConfigListIdSet.toArray());
        return DB.queryDataSet(getAlgoxKeyString("getFeatureDataSet"), scmDBRoute, sb);
    }
    /**
     * 得到dataset的key值
     * @param paramString
     * @return
     */
    private String getAlgoxKeyString(String paramString) {
        // Builds the algo DataSet name from the class name and the method tag, for example
        // "..._getFeatureDataSet".
        return ProductConfigCommonBusiness.class.getName() + "_" + paramString;
    }
    /**根据pdm_prodconfeatureval的prodconfiglist属性作为 字段fid
     * @param proConfigListIdSet id集合
     * @return DataSet
     */
    public DataSet getFeatureValueDataSet(Set<Long> proConfigListIdSet){
        // The inner join supplies the definition number and featuretype that getProComfigFeature
        // needs for its numeric conversion; values whose definition row is missing are left out.
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" a.fid as ").append("id");
        sb.append(",a.ffeaturedefnoid as ").append("featuredefno");
        sb.append(",b.fnumber as ").append("featuredefnum");
        sb.append(",b.ffeaturetype as featuretype");
        sb.append(",a.fentryvalue as ").append("entryvalue");
        sb.append(",a.fentryvaluename as entryvaluename");
        sb.append(" from t_pdm_prodconffeatureval a ");
        sb.append(" inner join  t_pdm_featuredefinition b on a.ffeaturedefnoid = b.fid ");
        sb.append(" where  ");
        sb.appendIn("a.fid", proConfigListIdSet.toArray());
        return DB.queryDataSet(getAlgoxKeyString("getFeatureValueDataSet"), scmDBRoute, sb);
    }
    /**是否分批进行计算
     * @return boolean
     */
    public boolean getIsBatchCompute(){
        // Reads the batch-compute switch from the PDM parameters.
        return PdmParamSetHelper.getBooleanParamValue(PARAM_ISBATCHCOMPUTE);
    }

    /**
     * 每一批展开的配置清单个数
     * @return
     */
    public int getOneBatchCount(){
        // Reads the batch size from the PDM parameters; no default is applied here.
        return PdmParamSetHelper.getIntParamValue(PARAM_ONEBATCHCOUNT);
    }

    /** 获取消息队列名
     * @return
     */
    public String getExpandQueue(){
        return PdmParamSetHelper.getStringParamValue(PARAM_CONSUMERQUEUE);
    }

    /**获取配置清单展开的redis key路径，默认为mmc-pdm-configbomsearch
     * @return
     */
    public String getRedisPath(){
        // Falls back to the fixed path when the parameter is empty or missing.
        String defValue = PdmParamSetHelper.getStringParamValue(PARAM_REDISPATH);
        if(StringUtils.isEmpty(defValue)){
            defValue = "mmc-pdm-configbomsearch";
        }
        return defValue;
    }

    /**获取配置清单展开的redis超时时间
     * @return
     */
    public int getRedisTimeOutLong(){
        // Returned exactly as configured, with no fallback value.
        int defValue = PdmParamSetHelper.getIntParamValue(PARAM_REDISTIMELONG);
        return defValue;
    }
    /**
     * 缓存格式：configId_参数串；
     * @param dealJsonData key为configId，value为该次计算的值
     * @param paramsJson 展开参数，用于拼接redis的key
     * @return 写入缓存的key列表
     */
    public List<String> cacheRedisValue(JSONObject dealJsonData, JSONObject paramsJson) {
        // All configuration ids share one parameter suffix, and each value is stored as a JSON
        // string under "configId_suffix", for example "9_" plus the suffix. The keys are returned
        // in the JSONObject's key-set order.
        String cacheRedisPath = getRedisPath();
        Set<String> configIdStrSet = dealJsonData.keySet();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);
        int timeOutLong = getRedisTimeOutLong();
        //多个configId使用同一个参数key
        String keyString = getParamKeyString(paramsJson);
        List<String> configKeyStringList = new ArrayList<>(configIdStrSet.size());
        for (String configIdStr : configIdStrSet) {
            JSONObject jsObj = dealJsonData.getJSONObject(configIdStr);
            String configKeyString = configIdStr + '_' + keyString;
            setCache(cache, configKeyString, jsObj, timeOutLong);
            configKeyStringList.add(configKeyString);
        }
        return configKeyStringList;
    }

    /**写入redis缓存
     * @param cache
     * @param configKeyString
     * @param jsObj
     * @param timeOutLong
     */
    private void setCache(DistributeSessionlessCache cache,String configKeyString, JSONObject jsObj,
                          int timeOutLong) {
        cache.put(configKeyString, jsObj.toJSONString(), timeOutLong);
    }



    /**相同参数时生成相同的Key，避免同一个时效时间内多次计算耗费计算资源;
     * @param paramsJson 展开参数json；拼接的内容和顺序应固定已知
     * @return
     */
    public String getParamKeyString(JSONObject paramsJson) {
        // When searchTime is missing it is set to now and written back, so later calls with the
        // same paramsJson produce the same key.
        Date dateTime = paramsJson.getDate("searchTime");
        if(dateTime == null){
            dateTime = new Date();
            paramsJson.put("searchTime",dateTime);
        }
        boolean isNeedProRoute = paramsJson.getBooleanValue("isNeedProRoute");
        String model = paramsJson.getString("model");
        String matIdStr = paramsJson.getString("matId");//配置物料id
        String bomVer = paramsJson.getString("bomVer");
        BigDecimal num = paramsJson.getBigDecimal("num");
        String workCenter = paramsJson.getString("workCenter");
        boolean purchaseExpand = true;
        if (paramsJson.containsKey("purchaseExpand")) {
            purchaseExpand = paramsJson.getBoolean("purchaseExpand");
        }
        // uuid defaults to 0 and purchaseExpand to true when absent, so a missing key and an
        // explicit default give identical keys.
        Long uuid = 0L;
        if (paramsJson.containsKey("uuid")) {
            uuid = paramsJson.getLong("uuid");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(uuid);
        sb.append('_');
        // In daily mode the key holds only the date, so identical parameters on the same day share
        // a cache entry. In instant mode it holds the epoch milliseconds, so only calls with the
        // same searchTime share one.
        boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
        if(!isBomExpandTime){//默认展开,按天
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sb.append(sdf.format(dateTime));
        }else{//即时展开
            sb.append(dateTime.getTime());
        }
        sb.append('_');
        sb.append(isNeedProRoute);
        sb.append('_');
        sb.append(model);
        sb.append('_');
        // Null strings become empty, so the number of segments stays fixed. model and num are
        // appended as they are, and a null one becomes the text "null".
        sb.append(matIdStr==null?"":matIdStr);
        sb.append('_');
        sb.append(bomVer==null?"":bomVer);
        sb.append('_');
        sb.append(num);
        sb.append('_');
        sb.append(workCenter==null?"":workCenter);
        sb.append('_');
        sb.append(purchaseExpand);
        return sb.toString();
    }
    /**设置界面参数对象；
     * @param param
     */
    public void setBomForwardSearchBusinessParam(BomForwardSearchBusinessParam param) {
        // A null argument keeps the current settings object.
        if(param!=null){
            thisparamclass= param;
        }
    }
    /**生成配置清单是否检查死循环；
     * @return
     */
    public boolean isDeadLoopChk() {
        return thisparamclass != null && thisparamclass.isDeadLoopCheck();
    }
    /**生成配置清单是否检查基础资料（供应商，采购，仓管员，辅助属性等关联资料）完整性；
     * @return
     */
    public boolean isCompletenessChk() {
        return thisparamclass != null && thisparamclass.isCompletenessCheck();
    }
    /**设置展开参数的检查提示信息；
     * @param msg
     */
    public void setExpandChkMsg(String msg){
        if(thisparamclass!=null){
            // Messages accumulate in the shared StringBuilder, each followed by CRLF.
            thisparamclass.getExpandChkMsg().append(msg).append("\r\n");
        }
    }

    /**
     * True only for status "C" together with enable "1", the same pair used by the default query
     * filters.
     */
    public boolean isAuditEnable(Row tmpRow){
        return "C".equals(tmpRow.getString("status"))
                && "1".equals(tmpRow.getString("enable"));
    }

}
