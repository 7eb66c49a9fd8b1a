/*
 * Expands a product configuration into a multi-level bill of materials. It takes the first-level
 * rows of a BOM dataset and filters them by audit status, WBS, replacement number, BOM type,
 * version and replacement group. Each entry's check and operation formulas are run against the
 * configured feature values, and feature-type entries are swapped for the materials of matching
 * configuration schemes. expandChildBom then queries and filters each lower level recursively,
 * appending every accepted row to one shared DataSetBuilder. Route ids, work-station splitting,
 * auxiliary BOMs and route-BOM re-mapping are optional steps. Instance state such as featureMatSet
 * and matAttrMap is rebuilt by parase, so the getters are meaningful only after it runs.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BOMSearchQueryHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

import org.apache.log4j.Logger;

/**
 * 产品配置单-特征展BOM
 */
public class ParseFeatureListToMatListBusiness {
    private static Logger logger = Logger.getLogger(ParseFeatureListToMatListBusiness.class);
    /**
     * Compared against "model_pom" (work-station split and jump-level rule) and "model_mrp"
     * (jump-level rule only).
     */
    private String model;
    /**
     * Effective date for every validity-window and version check; a null value makes setFirstLevel
     * and filterChildBom accept entries regardless of their dates.
     */
    private Date dateTime = new Date();
    /**
     * Top-level quantity: it is written into the entryqty SQL expression and becomes the parentqty
     * of first-level rows.
     */
    private BigDecimal num;

    private long workCenterId;
    /**
     * Read only by WorkStationSplitBusiness.splitWorkStation when model is "model_pom"; only the
     * third constructor assigns it.
     */
    private Set<Long> workCenterSet;

    /**
     * Switches both the extra columns added by addTmpField and whether filterByRouteBom rewrites
     * rows from route distribution data.
     */
    private boolean isExpandByRouteBom = false;

    /**
     * 工作站 Map<内码，Set<工作站内码>>
     */
    private Map<Long,Set<Long>> workStationMap;

    /**
     * When true, route ids are resolved for the root node, the first level and every child level;
     * the third constructor leaves it false.
     */
    private boolean isNeedProRoute;
    /**
     * Route used for the raw SQL join in getBomRuleEntry.
     */
    private static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Together with levelCount decides the depth limit in expandChildBom: when false, rows at or
     * below levelCount are skipped outright; when true, such rows are skipped only if their
     * entryisjumplevel is "false".
     */
    private boolean jumplevelExpand = true;
    /**
     * Depth limit measured as the number of dots in entryseq, so "1.3.2" is depth 2.
     */
    private int levelCount = 30;

    /**
     * 定义物料概念时所涉及到的自定义特征的物料
     */
    public Set<Long> featureMatSet = new HashSet<>(128);
    /**
     * 定义物料概念时所涉及到的自定义特征的单位
     */
    public Set<Long> featureUnitSet = new HashSet<>(128);

    /**
     * 物料的属性Map<创建组织-物料ID,物料属性>
     */
    public Map<String,String> matAttrMap;

    /**
     * Supplies the dead-loop and completeness flags, the top org id and the message buffer; parase
     * replaces it only when a non-null parameter object is passed.
     */
    private BomForwardSearchBusinessParam thisparamclass = new BomForwardSearchBusinessParam();

    /**
     * 构造函数
     * @param model 标准BOM模型标志
     * @param dateTime 日期时间
     * @param num 展开的数量
     * @param workCenterId 展开的工作中心
     * @param isNeedProRoute 是否取工艺路线
     */
    public ParseFeatureListToMatListBusiness(String model, Date dateTime, BigDecimal num, long workCenterId,
                                             boolean isNeedProRoute) {
        // Leaves jumplevelExpand true, isExpandByRouteBom false and the work-center set and
        // station map null, so no work-station split data is available.
        this.model = model;
        this.dateTime = dateTime;
        this.num = num;
        this.workCenterId = workCenterId;
        this.isNeedProRoute = isNeedProRoute;
        this.levelCount = 30;
    }

    /**
     * 构造函数
     * @param model 标准BOM模型标志
     * @param dateTime 日期时间
     * @param num 展开的数量
     * @param workCenterId 展开的工作中心
     * @param isNeedProRoute 是否取工艺路线
     * @param jumplevelexpand 是否逐层展开
     * @param levelcount 展开层数
     * @param isExpandByroutebom 是否按工艺路线BOM展开
     */
    public ParseFeatureListToMatListBusiness(String model, Date dateTime, BigDecimal num, long workCenterId,
                                             boolean isNeedProRoute, boolean jumplevelexpand, int levelcount,boolean isExpandByroutebom) {
        // Only constructor that sets the depth options and route-BOM expansion; the work-center
        // set and station map stay null.
        this.model = model;
        this.dateTime = dateTime;
        this.num = num;
        this.workCenterId = workCenterId;
        this.isNeedProRoute = isNeedProRoute;
        this.jumplevelExpand = jumplevelexpand;
        this.levelCount = levelcount;
        this.isExpandByRouteBom = isExpandByroutebom;
    }

    /**
     * 构造函数
     * @param model 标准BOM模型标志
     * @param dateTime 日期时间
     * @param num 展开的数量
     * @param workCenterSet 展开的工作中心
     * @param workStationMap 展开的工作站
     */
    public ParseFeatureListToMatListBusiness(String model, Date dateTime, BigDecimal num,
                                             Set<Long> workCenterSet, Map<Long,Set<Long>> workStationMap) {
        // isNeedProRoute stays false here, so no route lookups run; the work-center set and
        // station map feed the "model_pom" split.
        this.model = model;
        this.dateTime = dateTime;
        this.num = num;
        this.workCenterSet = workCenterSet;
        this.workStationMap = workStationMap;
        this.levelCount = 30;
    }

    /**
     * 产品配置单-特征展BOM
     * @param superBomSet
     * @param newFeatureDefAndValueColls
     * @param newfeatureDefs
     * @param operateOption
     * @param purchaseExpand
     * @param bomExpandMap
     * @param searchOrgId
     * @param replaceNo
     * @param wbsId
     * @param bomVerId
     * @param routeId
     * @return
     * @throws Exception
     */
    public DataSet parase(Row proConfigListObj,DataSet superBomSet,Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls,
                          List<Map<String,Object>> newfeatureDefs,OperateOption operateOption,boolean purchaseExpand,
                          Map<String,TreeMap<Integer,Object>> bomExpandMap,String searchOrgId,long replaceNo,long wbsId,long bomVerId,long routeId) throws Exception{

        // Passes a null parameter object, so thisparamclass keeps whatever value it already had.
        return parase(proConfigListObj,superBomSet,newFeatureDefAndValueColls,newfeatureDefs,operateOption,
                purchaseExpand,bomExpandMap,searchOrgId,replaceNo,wbsId,bomVerId,routeId,null);
    }

    public DataSet parase(Row proConfigListObj,DataSet superBomSet,Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls,
                          List<Map<String,Object>> newfeatureDefs,OperateOption operateOption,boolean purchaseExpand,
                          Map<String,TreeMap<Integer,Object>> bomExpandMap,String searchOrgId,long replaceNo,long wbsId,long bomVerId,long routeId,
                          BomForwardSearchBusinessParam paramClass)throws Exception{
        // Both sets are filled by featureTypeToMaterial during expansion, so clearing them keeps
        // one call's materials and units from leaking into the next.
        this.featureMatSet.clear();
        this.featureUnitSet.clear();
        if(paramClass != null){
            this.thisparamclass = paramClass;
        }
        // Built once and shared by every formula evaluation at every level.
        Map<String,List<Object>> varValues = this.ormDefNumAndFeeatureVal(newfeatureDefs,newFeatureDefAndValueColls);

        // addTmpField closes the incoming dataset and returns a widened one, so rowMeta must be
        // read after this call for the builder to carry the extra columns.
        superBomSet = this.addTmpField(superBomSet);
        Algo algo = Algo.create(this.getClass().getName());
        RowMeta rowMeta = superBomSet.getRowMeta();
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        // -1 stands for "no organization" when searchOrgId is null or empty.
        long prodorgid = -1;

        if(searchOrgId != null && !"".equals(searchOrgId)){
            prodorgid = Long.parseLong(searchOrgId);
        }
        Object configObj = proConfigListObj.get("masterconfigcode");
        // masterconfigcode may arrive as a Long or as text; null becomes 0, which the aux-BOM and
        // route lookups treat as "no config code".
        long headConfigcode = configObj == null ? 0l : configObj instanceof Long ? (long)configObj : Long.parseLong(configObj.toString());
        List<Map<String,Object>> superBomList = MMCUtils.parseNonSyncronizedToList(superBomSet);

        // Taken from the first row only; stays 0 when the list is empty, and then
        // getPurposeByMaterial finds no material and returns "B".
        Long pmaterial = 0l;
        if(!superBomList.isEmpty()){
            pmaterial = (Long)(superBomList.get(0).get("pmaterial"));
        }
        //根据控制参数过滤BOM状态
        if(this.isCompletenessChk()){
            superBomList = BOMSearchQueryHelper.bomAuditStatusFilter(superBomList,true);
        }
        //根据bom展开配置，按照wbs、替代料组、替代组、bom类型 进行个性化展开配置下，一阶优先过滤
        boolean isFilterByWbs = false;
        boolean isFilterByReplace = false;
        // An explicit WBS or replacement number is applied first; the flags stop the same filter
        // from running again later with the configured defaults.
        if(wbsId != 0l){
            superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(superBomList,bomExpandMap, wbsId, "");
            isFilterByWbs = true;
        }
        if(replaceNo != 0l){
            superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(superBomList, bomExpandMap, replaceNo, "");
            isFilterByReplace = true;
        }
        String purpose = this.getPurposeByMaterial(pmaterial);
        // Purpose is "A" or "B" from the header material's configproperties, which selects the
        // priority BOM type.
        superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(superBomList, bomExpandMap, purpose, "");

        // With no explicit WBS the filter still runs with wbsId 0, leaving the choice to the
        // expand configuration.
        if(!isFilterByWbs){
            superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(superBomList,bomExpandMap, wbsId, "");
        }
        //有效期过滤
        Date searchDate = this.dateTime;
        //版本过滤当前生效/最新生效;输入了版本，按版本过滤
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        // Version mode "B" with no explicit version picks the material's last version valid at
        // searchDate; a found version that is not enabled becomes -1 before versionFilter runs.
        if("B".equals(verConfig) && bomVerId == 0l){
            long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(superBomList,searchDate,"");
            if(verId != 0l && !BOMVersionFilterBusiness.isVerEnable(verId,searchDate, "")){
                verId = -1;
            }
            superBomList = BOMVersionFilterBusiness.versionFilter(superBomList, verId, searchDate, "");
        }else{
            // An explicit version that is not enabled on searchDate is likewise turned into -1
            // before filtering.
            if(bomVerId != 0l && !BOMVersionFilterBusiness.isVerEnable(bomVerId,searchDate, "")){
                bomVerId = -1;
            }
            superBomList = BOMVersionFilterBusiness.versionFilter(superBomList, bomVerId, searchDate, "");
        }

        //未输入替代料号，按配置过滤替代组
        if(!isFilterByReplace){
            superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(superBomList, bomExpandMap, replaceNo, "");
        }
        //替代优先级过滤
        superBomList = BOMExpandConfigBusiness.replaceGroupFilter(superBomList, searchDate, "");
        //根据控制参数过滤BOM状态
        if(this.isCompletenessChk()){
            superBomList = BOMSearchQueryHelper.bomUnAuditStatusFilter(this.thisparamclass,superBomList,true);
        }

        //obtain First pk
        long firstLevelId = ORM.create().genLongId("pdm_mftbom");

        // Built from the filtered list's first row; returns null on an empty list, which the final
        // union handles.
        DataSet firstDataSet = this.createrRootNode(superBomList,firstLevelId,rowMeta,headConfigcode,prodorgid);
        // The literal 0 fills the headConfigcode parameter, so route lookups for first-level rows
        // use config code 0.
        superBomList = this.setFirstLevel(superBomList,firstLevelId,newFeatureDefAndValueColls,newfeatureDefs,varValues,0,prodorgid);
        //转换前检查一下是否有输入工艺路线
        superBomList = filterByRouteBom(superBomList,routeId,searchDate,prodorgid);
        DataSet newSuperBom = MMCUtils.parseToDataSet(this.getClass(),superBomList,rowMeta);
        //存在辅料，需要展开辅助料
        DataSet auxBom = null;
        // Child levels and the top aux BOM are expanded only with an expand configuration; without
        // one the builder stays empty and the result is the root plus the first level.
        if(bomExpandMap != null){
            //判断是否展开辅助料,根据bom配置的辅料类型
            Set<Long> pMatSet = new HashSet<>(1);
            pMatSet.add(pmaterial);
            // Aux BOMs of the header material are attached to the first level after expansion, not
            // expanded further.
            auxBom = this.getAuxBom(pMatSet,bomExpandMap,headConfigcode);
            //BOM状态为已审核、可用状态为启用、组织内可用
            QFilter sonMaterialStatus = new QFilter("status","=","C");
            QFilter sonMaterialEnable = new QFilter("enable","=","1");
            QFilter sonMaterialOrg = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", prodorgid);

            QFilter[] filters = new QFilter[]{sonMaterialStatus,sonMaterialEnable,sonMaterialOrg};
            // A copy is passed because expandChildBom consumes its parent dataset, and newSuperBom
            // is still needed for the final union.
            DataSet topBomSet = newSuperBom.copy();
            builder = this.expandChildBom(topBomSet,builder,newfeatureDefs,newFeatureDefAndValueColls,varValues,"1",bomExpandMap,purchaseExpand,filters,prodorgid,headConfigcode,replaceNo,wbsId);
            topBomSet.close();
        }
        // Must run after expansion, because featureMatSet is filled only while feature entries are
        // converted.
        this.setMatAttrMap();
        DataSet childDataSet = builder.build();

        // Aux rows are numbered after the first-level rows: with 3 first-level rows and 2 aux rows
        // they get entryseq "1.4" and "1.5", with pid firstLevelId.
        if(auxBom != null && auxBom.hasNext()){
            Set<Map<String,Object>> auxBomTmpSet = MMCUtils.parseToSet(auxBom);
            List<Map<String,Object>> auxBomList = this.setAuxBom(auxBomTmpSet, superBomList.size(),num,String.valueOf(firstLevelId),"1");
            auxBom = MMCUtils.parseToDataSet(this.getClass(),auxBomList,auxBom.getRowMeta());
            newSuperBom = newSuperBom.union(auxBom);
        }

        DataSet retDataSet = null;
        if(firstDataSet == null){
            // sortseq holds zero-padded 7-digit segments joined by dots, so string ordering keeps
            // each parent before its children.
            retDataSet = newSuperBom.union(childDataSet).orderBy(new String[] {"sortseq asc"});
        }else{
            retDataSet = firstDataSet.union(newSuperBom).union(childDataSet).orderBy(new String[] {"sortseq asc"});
        }
        return retDataSet;
    }

    /**
     * 获取物料属性Map
     * 可通过map内组织内码-物料内码获取MATERIALATTR字段值
     */
    private void setMatAttrMap(){
        // When no feature material was collected, matAttrMap stays empty, so a previous call's
        // attributes are not returned.
        this.matAttrMap = new HashMap<>(128);
        if(this.featureMatSet.isEmpty()){
            return;
        }
        // Looks up every manufacturing-info row by master id and keys the attribute as
        // "createorg-masterid"; for example org 100 and material 200 give "100-200".
        QFilter matFilter = new QFilter("masterid","in",this.featureMatSet);
        String fields = "id,createorg,masterid,materialattr";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_materialmftinfo",fields,new QFilter[]{matFilter},null);
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            long masterid = row.getLong("masterid");
            long createorg = row.getLong("createorg");
            String materialAttr = row.getString("materialattr");
            String keySet = createorg +"-"+masterid;
            this.matAttrMap.put(keySet,materialAttr);
        }
        dataSet.close();
    }

    /**
     * 获取物料属性Map
     * @return
     */
    public Map<String,String> getMatAttrMap(){
        // Lazily creates an empty map so callers never get null, including before parase has run.
        if(this.matAttrMap == null){
            this.matAttrMap = new HashMap<>(128);
        }
        return this.matAttrMap;
    }

    /**
     * 获取所有定义物料概念时所涉及到的自定义特征的物料
     * @return
     */
    public Set<Long> getFeatureTypeMaterial(){
        // Returns the live set, so later parase calls clear and refill what the caller holds.
        if(this.featureMatSet == null){
            this.featureMatSet = new HashSet<>(128);
        }
        return this.featureMatSet;
    }

    /**
     * 获得所有定义物料概念时所涉及到的自定义特征的单位
     * @return
     */
    public Set<Long> getFeatureTypeUnit(){
        // Returns the live set that featureTypeToMaterial adds entry units to.
        if(this.featureUnitSet == null){
            this.featureUnitSet = new HashSet<>(128);
        }
        return this.featureUnitSet;
    }

    /**
     * 拼装第一层
     * @param superBomList
     * @param firstLevelId
     * @param rowMeta
     * @param headConfigcode
     * @param proOrgId
     * @return
     */
    private DataSet createrRootNode(List<Map<String,Object>> superBomList,long firstLevelId,RowMeta rowMeta,long headConfigcode,long proOrgId){
        // No first-level rows means no root node; parase then unions only the first level and the
        // child rows.
        if(superBomList.isEmpty()){
            return null;
        }
        Map<String,Object> firstBomHead = superBomList.get(0);
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        // Fields not named in the switch stay null in the root row.
        String[] fieldNames =  rowMeta.getFieldNames();
        Object[] objArray = new Object[fieldNames.length];
        for(int i =0;i < fieldNames.length;i++){
            String fieldName = fieldNames[i];
            switch (fieldName) {
                // seq and entryseq are 1, matching the "1." prefix that setFirstLevel gives
                // first-level rows.
                case "seq":
                    objArray[i] = 1;
                    break;
                case "entryseq":
                    objArray[i] = 1;
                    break;
                case "entrymaterial_id":
                    // The root row shows the BOM header material as its own entry material, so
                    // route lookups treat it like any child.
                    objArray[i] = firstBomHead.get("pmaterial");
                    break;
                case "entrymaterial":
                    objArray[i] = firstBomHead.get("pmaterialmftinfo");
                    break;
                case "entryscraprate":
                    objArray[i] = 0;
                    break;
                case "entryfixscrap":
                    objArray[i] = 0;
                    break;
                // The root row carries zero quantity with a 1/1 ratio.
                case "entryqty":
                    objArray[i] = 0;
                    break;
                case "entryqtydenominator":
                    objArray[i] = 1;
                    break;
                case "entryqtynumerator":
                    objArray[i] = 1;
                    break;
                case "configproperties":
                    objArray[i] = '2';
                    break;
                case "entryauxproperty":
                    objArray[i] = 0l;
                    break;
                case "pid":
                    objArray[i] = 0l;
                    break;
                // Equals the pid later given to every first-level row, linking the tree.
                case "id":
                    objArray[i] = firstLevelId;
                    break;
            }
        }
        builder.append(objArray);
        List<Map<String,Object>> rootList = MMCUtils.parseToList(builder.build());
        //如果需要获取工艺路线
        if(this.isNeedProRoute){
            Map<String, Map<String, Object>> proVerMap = new HashMap<>(1);
            Map<String, Map<String,Object>> routeMap = this.getRouteDataFromRoute(rootList,proOrgId,proVerMap,headConfigcode);
            rootList = routeIdSet(rootList,proVerMap,routeMap,headConfigcode,proOrgId);
        }
        return MMCUtils.parseToDataSet(this.getClass(),rootList,rowMeta);
    }

    /**
     * 处理第一层
     * @param superBomList
     * @param pid
     * @param newFeatureDefAndValueColls
     * @param newfeatureDefs
     * @return
     */
    private List<Map<String,Object>> setFirstLevel(List<Map<String,Object>> superBomList,long pid,Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls,
                                                   List<Map<String,Object>> newfeatureDefs,Map<String,List<Object>> varValues,long headConfigcode,long proOrgId){
        // Null or empty input is returned as is, skipping the rule queries.
        if(superBomList == null || superBomList.isEmpty()){
            return superBomList;
        }
        List<Map<String,Object>> retList = new ArrayList<>(superBomList.size());
        // Rule pipeline: header ids give entry-to-rule links, then rule rows, and the rules are
        // split into check formulas (type "2") and operation formulas (type "3") per entry.
        Set<Long> bomIdSet = this.getBomIds(superBomList);
        //算法脚本
        List<Map<String,Object>> bomRuleEntryList = this.getBomRuleEntry(bomIdSet);
        Map<Long,Set<Long>> enrtyMap = this.getEntryRuleIds(bomRuleEntryList);
        List<Map<String,Object>> bomRuleList = this.getRuleList(bomRuleEntryList);
        //校验规则
        Map<Long,Set<String>> checkRuleMap = this.getEntryformula(enrtyMap,bomRuleList,"2");
        //运算规则
        Map<Long,Set<String>> oprRuleMap = this.getEntryformula(enrtyMap,bomRuleList,"3");

        ORM orm = ORM.create();
        // One id is reserved per input row, indexed by position, so rows dropped later leave their
        // ids unused.
        long[] pks = orm.genLongIds("pdm_mftbom",superBomList.size());
        for (int i = 0; i < superBomList.size(); i++) {
            Map<String,Object> map = superBomList.get(i);
            Date entryinvaliddate = (Date)map.get("entryinvaliddate");
            Date entryvaliddate = (Date)map.get("entryvaliddate");
            // The window is inclusive: a row passes when entryvaliddate <= dateTime <=
            // entryinvaliddate, or when dateTime is null.
            if(this.dateTime == null || !(this.dateTime.before(entryvaliddate) || this.dateTime.after(entryinvaliddate))){
                String id = String.valueOf(pks[i]);
                Object tmp = map.get("entryid");
                // entryid may be a Long or text.
                long entryId = tmp instanceof Long ? (long) tmp : Long.parseLong(tmp.toString());
                // Entries without a check formula pass; an entry with one passes only when the
                // formula returns Boolean true.
                boolean isSelected = this.isEntryChecked(checkRuleMap,entryId,varValues);
                if(isSelected){
                    map.put("pid",pid);
                    map.put("id",id);
                    // For example entryseq "3" becomes "1.3", one dot deep under the root.
                    map.put("entryseq","1." + map.get("entryseq"));
                    map.put("parentqty",num);
                    map.put("longmaterialids",WorkStationSplitBusiness.genLongMaterialIds(null, map));
                    JSONObject opFieldObj = this.getFormulaVal(oprRuleMap,entryId,varValues);
                    // setFieldVal returns false when an operation formula sets the numerator to
                    // zero or less, and the entry is dropped.
                    isSelected = this.setFieldVal(map, opFieldObj);
                    if(isSelected){
                        Object entryTypeObj = map.get("entrytype");
                        // A missing entrytype is treated as "A", a plain material entry.
                        String entryType = entryTypeObj == null ? "A" : entryTypeObj.toString();
                        // Type "B" entries become zero or more material rows; if no configuration
                        // scheme matches, the entry disappears from the level.
                        if("B".equals(entryType)){
                            List<Map<String,Object>> featureBomList = this.featureTypeToMaterial(map,newFeatureDefAndValueColls,newfeatureDefs,null);
                            retList.addAll(featureBomList);
                        }else{
                            retList.add(map);
                        }
                    }
                }
            }
        }

        //如果需要获取工艺路线
        if(this.isNeedProRoute){
            //先从制造版本中获取工艺路线，如果取不到取默认生效的
            Map<String, Map<String, Object>> proVerMap = this.getRouteDataFromProVer(retList,proOrgId,headConfigcode);
            Map<String, Map<String,Object>> routeMap = this.getRouteDataFromRoute(retList,proOrgId,proVerMap,headConfigcode);
            retList = this.routeIdSet(retList,proVerMap,routeMap,headConfigcode,proOrgId);
        }

        //按工作站拆分
        if("model_pom".equals(this.model)){
            // Splits rows by work station using both num values; applies only to the "model_pom"
            // model.
            retList = WorkStationSplitBusiness.splitWorkStation(retList,this.workCenterSet,this.workStationMap,this.num,num);
        }
        return retList;
    }

    /**
     * 设置分组字段值 - 批量运算值
     * @param map
     * @param opFieldObj
     * @return
     */
    private boolean setFieldVal(Map<String,Object> map,JSONObject opFieldObj){
        // With no operation result the row is kept unchanged, including its entryqty.
        if(opFieldObj == null || opFieldObj.isEmpty()){
            return true;
        }
        //本次实际需求的数量
        BigDecimal parentqty = (BigDecimal)map.get("parentqty");
        Set<Map.Entry<String,Object>> entrySet = opFieldObj.entrySet();
        // Formula keys are feature numbers; pdm_featuredefinition maps each one to the row field
        // it overrides.
        Set<String> fetureNumSet = new HashSet<>(opFieldObj.size());
        for(Map.Entry<String,Object> entry : entrySet){
            String featureNum = entry.getKey();
            fetureNumSet.add(featureNum);
        }
        QFilter filter = new QFilter("number","in",fetureNumSet);
        DataSet datatSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_featuredefinition", "number,fieldname", new QFilter[] {filter}, null);
        while(datatSet.hasNext()){
            Row row = datatSet.next();
            String featureNum = row.getString("number");
            String fieldname = row.getString("fieldname");
            Object val = opFieldObj.get(featureNum);
            // A null or empty formula value leaves the field as it was.
            if(val == null || "".equals(val)){
                continue;
            }
            // An array result contributes its first element; an empty array is skipped.
            if(val instanceof JSONArray){
                JSONArray array = (JSONArray)val;
                if(array.size() > 0){
                    val = array.get(0);
                }else{
                    continue;
                }
            }
            //用量必须大于零
            if("entryqtynumerator".equals(fieldname)){
                BigDecimal entryqtynumerator = new BigDecimal(val.toString());
                //如果用量为0，则不展开此子项
                if(BigDecimal.ZERO.compareTo(entryqtynumerator) >= 0){
                    datatSet.close();
                    return false;
                }
            }
            // Only fields already present in the row are overwritten; unknown field names are
            // ignored.
            if(map.containsKey(fieldname)){
                map.put(fieldname, val);
            }
        }
        datatSet.close();
        //更新数量
        BigDecimal entryqtynumerator = new BigDecimal(map.get("entryqtynumerator").toString());
        BigDecimal entryqtydenominator = new BigDecimal(map.get("entryqtydenominator").toString());
        BigDecimal entryQty = MMCUtils.multiplyAndDivide(parentqty,entryqtynumerator,entryqtydenominator);
        String childqtytype = String.valueOf(map.get("entryqtytype"));
        // Type "B" ignores the parent quantity: 3/2 gives 1.5 whatever parentqty is.
        if("B".equals(childqtytype)){
            entryQty = MMCUtils.divide(entryqtynumerator, entryqtydenominator);
        }
        map.put("entryqty",entryQty);
        return true;
    }

    /**
     * 获取BOM Ids
     * @param superBomList
     * @return
     */
    private Set<Long> getBomIds(List<Map<String,Object>> superBomList){
        // Duplicate header ids collapse, so each BOM's rules are queried once.
        Set<Long> bomIdSet = new HashSet<>(64);
        if(superBomList == null || superBomList.isEmpty()){
            return bomIdSet;
        }
        for(int i = 0; i < superBomList.size(); i++){
            Map<String, Object> map = superBomList.get(i);
            Object tmp = map.get("superbomid");
            long supeBomId = tmp instanceof Long ? (long) tmp : Long.parseLong(tmp.toString());
            bomIdSet.add(supeBomId);
        }
        return bomIdSet;
    }

    /**
     * 根据主物料查询有效辅料
     *
     * @param pMatSet  主物料内码
     * @param bomExpandMap  bom类型
     * @return
     */
    private DataSet getAuxBom(Set<Long> pMatSet,Map<String,TreeMap<Integer,Object>> bomExpandMap,long headConfigcode){
        // Null or empty material ids mean nothing to look up.
        if(pMatSet == null || pMatSet.isEmpty()){
            return null;
        }
        // Only the priority-1 value of the "auxbomtype" setting is used; a missing value becomes
        // type 0.
        TreeMap<Integer, Object> auxMap = bomExpandMap.get("auxbomtype");
        if(auxMap == null){
            return null;
        }

        long auxBomType = auxMap.get(1) == null ? 0l : Long.parseLong(auxMap.get(1).toString());

        QFilter matFilter = new QFilter("materialid","in",pMatSet);
        QFilter typeFilter =new QFilter("type","=",auxBomType);
        // Only entries whose validity window contains dateTime qualify.
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", this.dateTime);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", this.dateTime);
        QFilter configCodeFilter =new QFilter("configuredcode","=",headConfigcode);
        QFilter status =new QFilter("status","=","C");
        QFilter enable =new QFilter("enable","=","1");
        QFilter[] filterArray;
        filterArray = new QFilter[] {matFilter,typeFilter,configCodeFilter,status,enable,effect,invalid};

        DataSet auxBomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
                getPropertiesWithQuerySuperBom(this.num), filterArray, "entry.seq");

        // If nothing matches the specific config code, the query is repeated with config code 0;
        // copy() tests emptiness without consuming the result.
        DataSet auxBomCopy = auxBomDataSet.copy();
        boolean isAuxBomEmpty = auxBomCopy.isEmpty();
        auxBomCopy.close();
        if(isAuxBomEmpty && headConfigcode != 0l){
            auxBomDataSet.close();
            configCodeFilter = new QFilter("configuredcode", "=", 0l);
            filterArray = new QFilter[] { matFilter, typeFilter, configCodeFilter, status, enable, effect, invalid };
            auxBomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
                    getPropertiesWithQuerySuperBom(this.num), filterArray, "entry.seq");
        }
        // Adds the same extra columns as the main rows so aux rows can be unioned with them.
        auxBomDataSet = this.addTmpField(auxBomDataSet);
        return auxBomDataSet;
    }

    /**
     * 获取当前Bom的BOM展开配置
     * @param proConfigPlanId
     * @return
     */
    private DataSet getBomExpandConifg(long proConfigPlanId){
        // Id 0 means no scheme, and null is returned; otherwise at most one audited, enabled
        // scheme row is read.
        if(proConfigPlanId == 0l){
            return null;
        }
        QFilter expandIdFilter = new QFilter("id","=",proConfigPlanId);
        QFilter status =new QFilter("status","=","C");
        QFilter enable =new QFilter("enable","=","1");
        String fields = "bomexpandconfig.id id,bomexpandconfig.superbomtype superbomtype,bomexpandconfig.probomtype "
                + "probomtype,bomexpandconfig.orderbomtype orderbomtype,bomexpandconfig.auxbomtype auxbomtype";

        DataSet bomExpand = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme",
                fields, new QFilter[] { expandIdFilter,status,enable }, "id",1);
        return bomExpand;
    }

    /**
     * 获取BOM类型
     * @param bomExpandConfigSet BOM展开配置
     * @return Map<String,Long>
     */
    private Map<String,Long> getBomType(DataSet bomExpandConfigSet){
        // Iterates a copy so the caller's dataset stays readable; with several rows the last one
        // wins.
        Map<String,Long> retMap = new HashMap<>(10);
        try(DataSet expandDataSet = bomExpandConfigSet.copy()){
            while (expandDataSet.hasNext()) {
                Row bomExpandConfig = expandDataSet.next();
                // 取出bomexpandconfig的子类型 标准BOM 制造BOM ,生产BOM,工单BOM
                long superbomtype = bomExpandConfig.getLong("superbomtype");
                long probomtype = bomExpandConfig.getLong("probomtype");
                long orderbomtype = bomExpandConfig.getLong("orderbomtype");
                long auxBomType = bomExpandConfig.getLong("auxbomtype");

                retMap.put("superbomtype", superbomtype);
                retMap.put("probomtype", probomtype);
                retMap.put("orderbomtype", orderbomtype);
                retMap.put("auxbomtype", auxBomType);
            }
        }catch(Exception e){
            //记录错误日志
            logger.error(e.toString());
            throw e;
        }
        return retMap;
    }

    public DataSet searchData(QFilter[] filters){
        // Rows come back ordered by entryseq, which is text, not padded.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_mftbom",
                ParseFeatureListToMatListBusiness.getPropertiesWithQuerySuperBom(this.num), filters, null)
                .orderBy(new String[] {"entryseq"});
    }

    /**
     * @param parentBom
     * @param builder
     * @param newfeatureDefs
     * @param newFeatureDefAndValueColls
     * @param bomIdStr
     * @param bomExpandMap
     * @param purchaseExpand
     * @param commomFilter
     * @param proOrgId
     * @param headConfigcode
     * @param replaceNo
     * @param wbsId
     * @return
     */
    private DataSetBuilder expandChildBom(DataSet parentBom,DataSetBuilder builder,List<Map<String,Object>> newfeatureDefs,
                                          Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls,Map<String,List<Object>> varValues,String bomIdStr,
                                          Map<String,TreeMap<Integer,Object>> bomExpandMap,boolean purchaseExpand,QFilter[] commomFilter,
                                          long proOrgId,long headConfigcode,long replaceNo,long wbsId){
        // Collects this level's accepted child rows before the next recursion.
        List<Map<String,Object>> retChildBomList = new ArrayList<>(100);
        boolean isDeadLoopChk = this.isDeadLoopChk();
        RowMeta rowMeta = parentBom.getRowMeta();
        // First pass over a copy collects child material and version ids and the ids of the rows
        // to expand; the second pass over parentBom itself pairs each of those rows with its child
        // BOMs.
        DataSet pBomEntrySet = parentBom.copy();
        Set<Long> entryMatIdSet = new HashSet<>(128);
        Set<String> expandRowIds = new HashSet<>(128);
        Set<Long> bomVersionIds = new HashSet<>(64);
        String expandUnAuditExpandMode = "";
        if(this.isCompletenessChk()){
            // Mode "A" means rows that are not audited and enabled are not expanded.
            expandUnAuditExpandMode = BOMSearchQueryHelper.getChkUnAuditExpandModeParam(thisparamclass.getTopOrgId());
        }
        try {
            while (pBomEntrySet.hasNext()) {
                Row row = pBomEntrySet.next();
                // Aux rows are leaves; their materials are never expanded.
                String isAuxBom = row.getString("isauxbom");
                if("1".equals(isAuxBom)){
                    continue;
                }
                //判断是否死循环
                if(this.isRepeatBom(row)){
                    JSONObject deadLoopMsgObj = this.buildDeadLoopMsg(row, isDeadLoopChk);
                    if(isDeadLoopChk){
                        this.setExpandChkMsg(deadLoopMsgObj.toJSONString());
                        continue;
                    }
                    throw new KDBizException(deadLoopMsgObj.getString("materialmsg"));
                }
                String entryseq = row.getString("entryseq");
                // Depth is the dot count of entryseq, for example "1.3.2" is depth 2.
                int level = countOccurrences(entryseq, ".");
                if(level >= this.levelCount && !this.jumplevelExpand){
                    continue;
                }

                long entrymaterialid = row.getLong("entrymaterial_id");
                String entryMaterialAttar = row.getString("entrymaterialattr");
                //是否逐层展开
                String entryisjumplevel = row.getString("entryisjumplevel");

                /*
                 * 以下情况不记录子阶：
                 * 1、无子项物料
                 * 2、不展开采购件且物料属性为采购件
                 * 3、工单/计划模型或超出展开层数时，标识逐层展开为否
                 * 4、配置了BOM控制参数时，过滤掉未审核的子阶
                 */
                if(entrymaterialid == 0l || (!purchaseExpand && "10040".equals(entryMaterialAttar))
                    || ("model_pom".equals(this.model)
                        || "model_mrp".equals(this.model)
                        || (this.jumplevelExpand && level >= this.levelCount))
                    && "false".equals(entryisjumplevel)
                    || "A".equals(expandUnAuditExpandMode) && !this.isAuditEnable(row)){
                    continue;
                }
                entryMatIdSet.add(entrymaterialid);
                expandRowIds.add(row.getString("id"));
                // Version ids are collected so their enabled state is checked once for the whole
                // level.
                Long entryVserion = row.getLong("entryversion");
                if(entryVserion != null && !entryVserion.equals(0L)){
                    bomVersionIds.add(entryVserion);
                }
            }
        }catch (Exception e) {
            logger.error(e.toString());
            throw e;
        }finally {
            pBomEntrySet.close();
        }
        // No expandable child materials ends the recursion for this branch.
        if(entryMatIdSet.isEmpty()){
            return builder;
        }
        List<Map<String,Object>> retChildList = new ArrayList<>(100);
        //批量查询下一层
        QFilter sonMaterialId = new QFilter("materialid","in",entryMatIdSet);
        // Adds the child material ids to the shared audit, enable and org filters.
        QFilter[] filters = ArrayUtils.add(commomFilter, sonMaterialId);
        DataSet childDataSet = this.searchData(filters);
        // Aux BOMs for all child materials are fetched in one query and later matched per child by
        // filterMatAuxBom.
        DataSet entryAuxBom = getAuxBom(entryMatIdSet,bomExpandMap,headConfigcode);
        List<Map<String,Object>> childAuxBomList = MMCUtils.parseNonSyncronizedToList(entryAuxBom);
        Set<Long> childBomIdSet = new HashSet<>(64);
        try{
            childDataSet = this.addTmpField(childDataSet);
            List<Map<String,Object>> childBomList = MMCUtils.parseNonSyncronizedToList(childDataSet);
            // No child BOMs at all ends the recursion.
            if(childBomList.isEmpty()){
                return builder;
            }
            // Groups child BOM rows by "material_aux" and also collects their version and header
            // ids.
            Map<String,List<Map<String,Object>>> childDataMap = this.buildMap(childBomList,bomVersionIds,childBomIdSet);
            Set<Long> enableVersionIds = BOMVersionFilterBusiness.getIsEnableVersionIdSet(bomVersionIds,this.dateTime);
            //流转父BOM下层数据
            while(parentBom.hasNext()){
                Row row = parentBom.next();
                long entrymaterialId = row.getLong("entrymaterial_id");
                long entryauxproperty = row.getLong("entryauxproperty");
                // Same key format as buildMap: material 5001 with aux property 0 gives "5001_0".
                String keyString = buildKeyString(entrymaterialId,entryauxproperty);

                List<Map<String, Object>> newChildList = childDataMap.get(keyString);
                // A parent with no child BOM gets an empty list, and filterChildBom returns
                // nothing for it.
                if(newChildList == null){
                    newChildList = new ArrayList<Map<String,Object>>(16);
                }
                // Rows the first pass skipped get no children, even when another row has their key.
                if("A".equals(expandUnAuditExpandMode) && !this.isAuditEnable(row) || !expandRowIds.contains(row.getString("id"))){
                    continue;
                }
                // Several parents can share one child list; filterChildBom copies rows before
                // changing them.
                List<Map<String,Object>> retList = this.filterChildBom(row,newChildList, bomExpandMap, childAuxBomList,replaceNo,wbsId,enableVersionIds);
                retChildList.addAll(retList);
            }
        }catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        }finally {
            childDataSet.close();
        }
        //算法脚本
        List<Map<String,Object>> bomRuleEntryList = this.getBomRuleEntry(childBomIdSet);
        Map<Long,Set<Long>> enrtyMap = this.getEntryRuleIds(bomRuleEntryList);
        List<Map<String,Object>> bomRuleList = this.getRuleList(bomRuleEntryList);
        //校验规则
        Map<Long,Set<String>> entryRuleMap = this.getEntryformula(enrtyMap,bomRuleList,"2");
        //运算规则
        Map<Long,Set<String>> oprRuleMap = this.getEntryformula(enrtyMap,bomRuleList,"3");
        for(int i =0;i < retChildList.size();i++){
            Map<String,Object> superBomEntry = retChildList.get(i);
            Object tmp = superBomEntry.get("entryid");
            long entryid = tmp instanceof Long ? (long) tmp : Long.parseLong(tmp.toString());
            String entryType = String.valueOf(superBomEntry.get("entrytype"));
            // The parent path is passed on so converted feature materials extend it.
            String parentLongMaterialIds = superBomEntry.get("longmaterialids") == null ? "" : superBomEntry.get("longmaterialids").toString();
            // Same check, operation and feature-conversion sequence as the first level.
            boolean isSelected = this.isEntryChecked(entryRuleMap,entryid,varValues);
            if(isSelected){
                JSONObject opFieldObj = this.getFormulaVal(oprRuleMap,entryid,varValues);
                isSelected = this.setFieldVal(superBomEntry, opFieldObj);
                if(isSelected){
                    if("B".equals(entryType)){
                        List<Map<String,Object>> newSuperBomEntry = this.featureTypeToMaterial(superBomEntry,
                                newFeatureDefAndValueColls,newfeatureDefs,parentLongMaterialIds);
                        retChildBomList.addAll(newSuperBomEntry);
                    }else{
                        retChildBomList.add(superBomEntry);
                    }
                }
            }
        }
        //如果需要获取工艺路线
        if(this.isNeedProRoute){
            // Child levels resolve routes with config code 0.
            Map<String, Map<String, Object>> proVerMap = this.getRouteDataFromProVer(retChildBomList,proOrgId,0l);
            Map<String, Map<String,Object>> routeMap = this.getRouteDataFromRoute(retChildBomList,proOrgId,proVerMap,0l);
            retChildBomList = this.routeIdSet(retChildBomList,proVerMap,routeMap,0l,proOrgId);
        }

        if("model_pom".equals(this.model)){
            retChildBomList = WorkStationSplitBusiness.splitWorkStation(retChildBomList,this.workCenterSet,this.workStationMap,this.num,num);
        }

        if(retChildBomList == null || retChildBomList.isEmpty()){
            return builder;
        }

        // Appends the level to the shared builder and returns a second builder with only this
        // level, which becomes the next level's parent dataset.
        DataSetBuilder curbuilder = this.unionDataChild(retChildBomList,rowMeta,builder);
        DataSet childBomSet = curbuilder.build();
        try{
            // Recursion continues until no level yields children, bounded by the data and the
            // depth and loop checks.
            builder = this.expandChildBom(childBomSet,builder,newfeatureDefs,newFeatureDefAndValueColls,varValues,bomIdStr,bomExpandMap,purchaseExpand,commomFilter,proOrgId,headConfigcode,replaceNo,wbsId);
        }catch(Exception e){
            logger.error(e.getMessage());
            throw e;
        }finally{
            childBomSet.close();
        }
        return builder;
    }

    /**
     * 从制造版本中获取工艺路线
     * @param childMapList BOM数据
     * @param prodOrg 组织
     * @param headConfigcode 配置码
     * @return Key-物料ID+组织ID,Map<String,Object>
     */
    public Map<String,Map<String,Object>> getRouteDataFromProVer(List<Map<String,Object>> childMapList,long prodOrg,Long headConfigcode){
        // Returns an empty map for null or empty input.
        Map<String,Map<String,Object>> retProVerMap = new HashMap<>();
        if(childMapList == null || childMapList.isEmpty()){
            return retProVerMap;
        }
        QFilter orgFilter = new QFilter("createorg", "=", prodOrg);

        // Uses "entrymaterial", the manufacturing-info id, not "entrymaterial_id".
        Set<Long> matIds = new HashSet<>(childMapList.size());
        for(int i =0;i < childMapList.size();i++){
            Map<String,Object> childMap = childMapList.get(i);
            Object entryMatInfoObj = childMap.get("entrymaterial");
            long matId = entryMatInfoObj == null ? 0 : entryMatInfoObj instanceof Long ? (long)entryMatInfoObj : Long.parseLong(entryMatInfoObj.toString());
            matIds.add(matId);
        }
        QFilter matFilter = new QFilter("material", "in", matIds);
        QFilter statusFilter = new QFilter("status", "in", "C");
        QFilter enableFilter = new QFilter("enable", "in", "1");
        String fields = "id,material,createorg,processroute,audittime";
        try(DataSet proVerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_manuversion", fields,
                new QFilter[] { orgFilter, matFilter, statusFilter, enableFilter }, "")){
            while(proVerSet.hasNext()){
                Row row = proVerSet.next();
                long matId = row.getLong("material");
                long createOrgId = row.getLong("createorg");
                long routeId = row.getLong("processroute");
                Date auditTime = row.getDate("audittime");

                // Key is material id and org concatenated without separator, for example material
                // 12 and org 3 give "123".
                String dataKey = "" + matId + createOrgId;
                Map<String, Object> routeIdMap = retProVerMap.get(dataKey);
                if(routeIdMap == null){
                    routeIdMap = new HashMap<>();
                    routeIdMap.put("routeId", routeId);
                    routeIdMap.put("auditTime", auditTime);
                }else{
                    Date existDate = (Date)routeIdMap.get("auditTime");
                    // A later audit time replaces the stored route; an entry stored with a null
                    // audit time is never replaced.
                    if(existDate != null && auditTime.after(existDate)){
                        routeIdMap.put("routeId", routeId);
                        routeIdMap.put("auditTime", auditTime);
                    }
                }
                retProVerMap.put(dataKey, routeIdMap);
            }
        }catch(Exception e){
            logger.error(e.getMessage());
            throw e;
        }
        return retProVerMap;
    }

    /**
     * 从工艺路线中获取物料的工艺路线，同一物料取最新审核的
     * @param childMapList BOM数据
     * @param prodOrg 组织
     * @param proVerMap 制造版本中的工艺路线
     * @param configCode 配置码
     * @return Key-物料ID+组织ID+配置码,Map<String,Object>
     */
    public Map<String,Map<String,Object>> getRouteDataFromRoute(List<Map<String,Object>> childMapList,long prodOrg,
                                                                Map<String,Map<String,Object>> proVerMap,Long configCode){
        // Only materials not already resolved in proVerMap are queried here.
        Map<String,Map<String,Object>> retRouteMap = new HashMap<>(10);
        if(childMapList == null || childMapList.isEmpty()){
            return retRouteMap;
        }
        QFilter orgFilter = new QFilter("createorg", "=", prodOrg);
        Set<Long> matIds = new HashSet<>(100);
        for(int i =0;i < childMapList.size();i++){
            Map<String,Object> childMap = childMapList.get(i);
            Object entryMatInfoObj = childMap.get("entrymaterial_id");
            long matId = entryMatInfoObj == null ? 0 : entryMatInfoObj instanceof Long ? (long)entryMatInfoObj : Long.parseLong(entryMatInfoObj.toString());

            Object entryMatMftInfoObj = childMap.get("entrymaterial");
            long matMftId = entryMatMftInfoObj == null ? 0 : entryMatMftInfoObj instanceof Long ? (long)entryMatMftInfoObj : Long.parseLong(entryMatMftInfoObj.toString());

            // Key is manufacturing-info id, org and configCode concatenated.
            String matInfoDataKey = "" + matMftId + prodOrg + configCode;
            if(proVerMap == null || proVerMap.get(matInfoDataKey) == null){
                matIds.add(matId);
            }
        }
        QFilter matFilter = new QFilter("material", "in", matIds);
        QFilter statusFilter = new QFilter("status", "in", "C");
        QFilter enableFilter = new QFilter("enable", "in", "1");
        DataSet routeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_route",
                "id,material,createorg,configcode,audittime", new QFilter[] { orgFilter, matFilter, statusFilter, enableFilter }, "");

        try{
            while(routeSet.hasNext()){
                Row row = routeSet.next();
                long matId = row.getLong("material");
                long createOrgId = row.getLong("createorg");
                long configcodeId = row.getLong("configcode");

                long routeId = row.getLong("id");
                Date auditTime = row.getDate("audittime");
                // Key is material id, org and config code concatenated, matching the matDataKey
                // built in routeIdSet.
                String dataKey = "" + matId + createOrgId + configcodeId;
                Map<String, Object> routeIdMap = retRouteMap.get(dataKey);
                if(routeIdMap == null){
                    routeIdMap = new HashMap<>();
                    routeIdMap.put("routeId", routeId);
                    routeIdMap.put("auditTime", auditTime);
                }
                Date existDate = (Date)routeIdMap.get("auditTime");
                // Keeps the most recently audited route per key; a newly created entry compares
                // equal to itself and is kept.
                if(auditTime.after(existDate)){
                    routeIdMap.put("routeId", routeId);
                    routeIdMap.put("auditTime", auditTime);
                }
                retRouteMap.put(dataKey, routeIdMap);
            }
        }catch(Exception e){
            logger.error(e.getMessage());
            throw e;
        }finally{
            routeSet.close();
        }
        return retRouteMap;
    }

    /**
     * 为所有子项设置工艺路线ID
     */
    public List<Map<String,Object>> routeIdSet(List<Map<String,Object>> childMapList,Map<String,Map<String,Object>> proVerMap,Map<String,Map<String,Object>> routeMap,Long configCode,long prodOrg){
        // Null or empty input is returned unchanged.
        if(childMapList == null || childMapList.isEmpty()){
            return childMapList;
        }
        List<Map<String,Object>> retMapList = new ArrayList<>(childMapList.size());
        for(int i =0;i < childMapList.size();i++){
            Map<String,Object> childObjMap = childMapList.get(i);
            Object matInfoObj = childObjMap.get("entrymaterial");
            Object matObj = childObjMap.get("entrymaterial_id");
            String matId = matObj == null ? "" : matObj.toString();
            String matInfoId = matInfoObj == null ? "" : matInfoObj.toString();
            // Route-table key includes the config code; the manufacturing-version key does not.
            String matDataKey = "" + matId + prodOrg + configCode;
            String matInfoDataKey = "" + matInfoId + prodOrg;
            //优先先取制造版本上的工艺路线，如果制造版本上没有根据配置码取工艺路径
            //另一种方式：制造版本上没有根据配置码取信息，如果还没有则直接取一条默认配置的工艺路线
            Map<String,Object> verMap = proVerMap.get(matInfoDataKey);
            long routeId = 0;
            if(verMap == null){
                verMap = routeMap.get(matDataKey);
            }
            if(verMap != null){
                Object routeObj = verMap.get("routeId");
                routeId = routeObj == null ? 0 : routeObj instanceof Long ? (long)routeObj : Long.parseLong(routeObj.toString());
            }
            // Retries with config code "0": material 7, org 1, config 9 first tries "719", then
            // "710".
            if(routeId == 0l && configCode != 0l){
                matDataKey = "" + matId + prodOrg + "0" ;
                matInfoDataKey = "" + matInfoId + prodOrg;
                verMap = proVerMap.get(matInfoDataKey);
                if(verMap == null){
                    verMap = routeMap.get(matDataKey);
                }

                if(verMap != null){
                    Object routeObj = verMap.get("routeId");
                    routeId = routeObj == null ? 0 : routeObj instanceof Long ? (long)routeObj : Long.parseLong(routeObj.toString());
                }
            }
            // Writes into the input maps in place; 0 means no route was found.
            childObjMap.put("routeId", routeId);
            retMapList.add(childObjMap);
        }
        return retMapList;
    }

    /**
     * 连接成BOM子项
     * @param childList BOM子项数据
     * @param rowMeta 当前展开后的行信息
     * @param builder 当前数据集创建器
     * @return
     */
    public DataSetBuilder unionDataChild(List<Map<String,Object>> childList, RowMeta rowMeta,DataSetBuilder builder){
        // Rows go into both the shared builder and a fresh one; only the fresh one is returned.
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);

        if(!childList.isEmpty()){
            String[] names =  rowMeta.getFieldNames();
            for(int i = 0;i < childList.size();i++){
                Map<String,Object> map = childList.get(i);
                Object[] objArray = new Object[names.length];
                // Values follow rowMeta field order, and fields missing from the map become null.
                for(int k = 0;k < names.length;k++){
                    String fiedName = names[k];
                    Object value = map.get(fiedName);
                    objArray[k] = value;
                }
                builder.append(objArray);
                curbuilder.append(objArray);
            }
        }
        return curbuilder;
    }

    /**
     * 下一层数据过滤
     * @param row 父项
     * @param childBomList 子项列表
     * @param bomExpandMap，BOM展开设置
     * @param childAuxBomList，子项连带辅料信息
     * @param replaceNo，替代料组
     * @param wbsId,wbs
     * @param enableVersionIds 启用版本Ids
     * @return 经过版本过滤/替代组过滤/优先级过滤的子项
     */
    public List<Map<String, Object>> filterChildBom(Row row, List<Map<String, Object>> childBomList,
                                                   Map<String, TreeMap<Integer, Object>> bomExpandMap,
                                                   List<Map<String, Object>> childAuxBomList,
                                                   long replaceNo,
                                                   long wbsId,
                                                   Set<Long> enableVersionIds) {
        // Returns an empty list for a null parent row or no candidate children.
        List<Map<String,Object>> retList = new ArrayList<Map<String,Object>>();
        if(row == null || childBomList == null || childBomList.isEmpty()){
            return retList;
        }
        long orgId = row.getLong("createorg");
        long entryMatId = row.getLong("entrymaterial_id");
        long entryversion = row.getLong("entryversion");
        long entryAuxp = row.getLong("entryauxproperty");
        String configproperties = row.getString("configproperties");
        String id = row.getString("id");
        BigDecimal entryqty = row.getBigDecimal("entryqty");
        String entrySeq = row.getString("entryseq");
        String longnumber = row.getString("longnumber");
        String longMaterialIds = row.getString("longmaterialids");
        String entryqtytype = row.getString("entryqtytype");
        String sortseq = String.valueOf(row.get("sortseq"));
        // Purpose "A" when the parent entry's configproperties is "1" or empty, otherwise "B", as
        // in getPurposeByMaterial.
        String childPurpose = "B";
        if("1".equals(configproperties) || "".equals(configproperties)){
            childPurpose = "A";
        }
        if(this.isCompletenessChk()){
            childBomList = BOMSearchQueryHelper.bomAuditStatusFilter(childBomList,true);
        }
        //按照wbs、替代料组、替代组、bom类型 进行个性化展开配置下，一阶优先过滤
        boolean isFilterByWbs = false;
        boolean isFilterByReplace = false;
        if(wbsId != 0l){
            childBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(childBomList, bomExpandMap, wbsId, "");
            isFilterByWbs = true;
        }
        if(replaceNo != 0l){
            childBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(childBomList, bomExpandMap, replaceNo, "");
            isFilterByReplace = true;
        }

        // Picks one BOM type for the parent material and aux property; only child rows of that
        // type are kept.
        long entryBomTypeId = BOMExpandConfigBusiness.getPriorityBomType(childBomList,entryMatId,entryAuxp,0l,bomExpandMap, childPurpose, "");

        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        //有效期过滤
        Date searchDate = this.dateTime;
        Set<Map<String,Object>> retAuxBomList = new HashSet<Map<String,Object>>(64);
        int auxSeq = 0;
        int size = childBomList.size();
        ORM orm = ORM.create();
        // One id is reserved per candidate row, indexed by position.
        long[] pks = orm.genLongIds("pdm_mftbom",size);
        Set<Long> bomVserionIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            Map<String,Object> childBomMap = childBomList.get(i);
            Date entryinvaliddate = (Date)childBomMap.get("entryinvaliddate");
            Date entryvaliddate = (Date)childBomMap.get("entryvaliddate");
            // Inclusive validity window, or no date check when dateTime is null.
            if(this.dateTime == null || !(this.dateTime.before(entryvaliddate) || this.dateTime.after(entryinvaliddate))){
                long childMatId = BOMExpandConfigBusiness.getLongValue(childBomMap.get("pmaterial"));
                //bom母项的版本
                long childVerId = BOMExpandConfigBusiness.getLongValue(childBomMap.get("pversion"));
                //辅助属性
                long childAuxp = BOMExpandConfigBusiness.getLongValue(childBomMap.get("pauxproperty"));
                //BOM类型
                long childTypeId = BOMExpandConfigBusiness.getLongValue(childBomMap.get("type"));
                //用量类型
                String childqtytype = String.valueOf(childBomMap.get("entryqtytype"));
                BigDecimal childqtydenominator = (BigDecimal)childBomMap.get("entryqtydenominator");
                BigDecimal childqtynumerator = (BigDecimal)childBomMap.get("entryqtynumerator");
                String childSeq = String.valueOf(childBomMap.get("entryseq"));
                String entryStrId = String.valueOf(childBomMap.get("entryStrId"));
                boolean isOne = childqtydenominator.compareTo(BigDecimal.ONE) == 0 ? true : false;

                // Parent entryqty 4 with numerator 3 and denominator 2 gives 6.
                BigDecimal childQty = MMCUtils.multiplyAndDivide(entryqty,childqtynumerator,childqtydenominator);
                //校验分录数量是否超限
                String entryQtyStr = childQty.toPlainString();
                // More than 13 digits before the decimal point raises a business error naming the
                // BOM number; for example "12345678901234.5" has its point at index 14. A value
                // printed without a point gives index -1 and passes.
                int pointIndex = entryQtyStr.indexOf(".");
                if(pointIndex > 13){
                    String number = (String)childBomMap.get("number");
                    throw new KDBizException(String.format(ResManager.loadKDString("BOM在“%s”处，数值大于“9999999999999”，请修改。", "ParseFeatureListToMatListBusiness_1", "mmc-fmm-formplugin", new Object[0]), number));
                }
                if("B".equals(childqtytype)){
                    childQty = MMCUtils.divide(childqtynumerator, childqtydenominator);
                }
                // Path-style sequence: parent "1.3" and child seq "2" give "1.3.2".
                childSeq = entrySeq + "." + childSeq;

                // Keeps only child rows whose header material, aux property and type match the
                // parent entry and the chosen BOM type.
                if(!(entryMatId == childMatId && entryAuxp == childAuxp && entryBomTypeId == childTypeId)){
                    continue;
                }
                // Tracks the largest raw child seq so aux rows are numbered after it.
                String seq = String.valueOf(childBomMap.get("entryseq"));
                int tmpAuxSeq = Integer.parseInt(seq);
                if(auxSeq < tmpAuxSeq){
                    auxSeq = tmpAuxSeq;
                }
                // Copied because the same child list can be shared by several parents with the
                // same material key.
                Map<String,Object> copyChildBomMap = MMCUtils.mapCopy(childBomMap);

                String treeNodeId = String.valueOf(pks[i]);
                copyChildBomMap.put("pid", id);
                copyChildBomMap.put("id", treeNodeId);
                copyChildBomMap.put("entryqty", childQty);
                copyChildBomMap.put("entryseq", childSeq);
                // Appends "-entryid" to the parent path, for example "101" becomes "101-205";
                // isRepeatBom scans this path.
                copyChildBomMap.put("longnumber", longnumber + entryStrId);
                copyChildBomMap.put("parentqty", entryqty);
                copyChildBomMap.put("parentfxd", entryqtytype);

                // Parent "0000001" and child "0000003" give "0000001.0000003".
                copyChildBomMap.put("sortseq", sortseq + "." + (String) childBomMap.get("sortseq"));
                Long entryMaterialId = PlatformUtils.getLongValue(copyChildBomMap, "entrymaterial_id");
                // Rows without a material keep the parent's path; others append "%materialId".
                if(PlatformUtils.isNullLong(entryMaterialId)){
                    copyChildBomMap.put("longmaterialids", longMaterialIds);
                }else{
                    String currentLongMaterialIds  = longMaterialIds + "%" + entryMaterialId;
                    copyChildBomMap.put("longmaterialids", currentLongMaterialIds);
                }
                //辅助料展开
                List<Map<String,Object>> auxBomList = this.filterMatAuxBom(childAuxBomList,childMatId,longnumber);
                retAuxBomList.addAll(auxBomList);
                retList.add(copyChildBomMap);
                bomVserionIdSet.add(childVerId);
            }
        }
        if(!isFilterByWbs){
            retList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retList,bomExpandMap, wbsId, "");
        }
        long verId = entryversion;
        // Mode "B" picks the last enabled version; if a version is found but is not enabled, every
        // row is dropped.
        if("B".equals(verConfig)){
            verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(retList,searchDate,"",enableVersionIds);
            if(verId != 0l && !enableVersionIds.contains(verId)){
                retList.clear();
            }
            int bomVserionIdSize = bomVserionIdSet.size();
            // versionFilter runs only when several versions are present or the single one differs
            // from the chosen version.
            if(bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))){
                retList = BOMVersionFilterBusiness.versionFilter(retList, verId, searchDate, "");
            }
        }else{
            // Outside mode "B" the parent entry's own version is used, and a non-enabled version
            // drops every row.
            if(verId != 0l && !enableVersionIds.contains(verId)){
                retList.clear();
            }
            //非最新版本时，过滤掉不同版本的BOM
            int bomVserionIdSize = bomVserionIdSet.size();
            if(bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))){
                retList = BOMVersionFilterBusiness.versionFilter(retList, verId, searchDate, "");
            }
        }

        if(!isFilterByReplace){
            retList = BOMExpandConfigBusiness.replaceNoFilter(retList, bomExpandMap, replaceNo);
        }
        retList = BOMExpandConfigBusiness.replaceGroupFilter(retList, searchDate, "");
        if(this.isCompletenessChk()){
            retList = BOMSearchQueryHelper.bomUnAuditStatusFilter(this.thisparamclass,retList,true);
        }

        // Aux rows continue the parent's sequence after the largest child seq.
        List<Map<String,Object>> auxBomList = this.setAuxBom(retAuxBomList,auxSeq,entryqty,id,entrySeq);
        retList.addAll(auxBomList);
        if(this.isExpandByRouteBom){
            // Resolves the route for the parent material and version, then rewrites the children
            // from route distribution data.
            long routeId = BOMExpandConfigBusiness.queryRouteId(orgId,entryMatId,entryversion,replaceNo,wbsId,searchDate,entryAuxp);
            retList = this.filterByRouteBom(retList,routeId,searchDate,orgId);
        }
        return retList;
    }

    /**
     * Changes the given maps in place and returns them with new ids and sequence numbers.
     */
    private List<Map<String, Object>> setAuxBom(Set<Map<String, Object>> retAuxBomList,int index,BigDecimal pEntryQty,String pId,String pSeq) {
        List<Map<String,Object>> retList = new ArrayList<>(retAuxBomList.size());
        if(retAuxBomList.isEmpty()){
            return retList;
        }
        int i =0;
        ORM orm = ORM.create();
        long[] pks = orm.genLongIds("pdm_mftbom",retAuxBomList.size());
        // Numbering follows the set's iteration order.
        for(Map<String,Object> auxBomMap : retAuxBomList){
            String treeNodeId = String.valueOf(pks[i]);
            BigDecimal childqtydenominator = (BigDecimal)auxBomMap.get("entryqtydenominator");
            BigDecimal childqtynumerator = (BigDecimal)auxBomMap.get("entryqtynumerator");
            String childqtytype = String.valueOf(auxBomMap.get("entryqtytype"));
            BigDecimal childQty = MMCUtils.multiplyAndDivide(pEntryQty, childqtynumerator, childqtydenominator);
            if("B".equals(childqtytype)){
                childQty = MMCUtils.divide(childqtynumerator, childqtydenominator);
            }
            // Parent seq "1.2" with index 3 gives "1.2.4", "1.2.5" and so on.
            String auxSeq = pSeq + "." + (index + i + 1);
            auxBomMap.put("entryseq", auxSeq);
            auxBomMap.put("entryqty", childQty);
            auxBomMap.put("parentqty", pEntryQty);
            auxBomMap.put("pid", pId);
            auxBomMap.put("id", treeNodeId);
            // The "1" flag makes expandChildBom skip these rows.
            auxBomMap.put("isauxbom", "1");
            auxBomMap.put("longmaterialids", "");
            retList.add(auxBomMap);
            i++;
        }
        return retList;
    }

    /**
     * 获取该子项物料所带的辅料
     *
     * @param childAuxBomList  所有子项的辅料BOM
     * @param childProMatId    当前子项物料ID
     * @param longnumber       当前子项物料路径
     * @return
     */
    private List<Map<String,Object>> filterMatAuxBom(List<Map<String,Object>> childAuxBomList, long childProMatId,String longnumber) {
        // Empty input gives an empty list.
        List<Map<String,Object>> retList = new ArrayList<>(64);
        if(childAuxBomList == null || childAuxBomList.isEmpty()){
            return retList;
        }
        for(int i = 0;i < childAuxBomList.size();i++){
            Map<String,Object> childAuxBomMap = childAuxBomList.get(i);
            Object tmp = childAuxBomMap.get("pmaterial");
            long childAuxBomMatId = tmp instanceof Long ? (long) tmp : Long.parseLong(tmp.toString());
            if(childProMatId == childAuxBomMatId){
                // Copied so the same aux row can be attached under several parents, each with its
                // own path.
                Map<String,Object> copyChildBomMap = MMCUtils.mapCopy(childAuxBomMap);
                String entryStrId = String.valueOf(childAuxBomMap.get("entryStrId"));
                copyChildBomMap.put("longnumber", longnumber + entryStrId);
                retList.add(copyChildBomMap);
            }
        }
        return retList;
    }

    /**
     * 校验分录行上的脚本是否通过校验
     * @param entryRuleMap  < 分录ID,返回的是校验公式 >
     * @param entryid 分录内码
     * @param varValues 公式变量值
     * @return 是否校验通过
     */
    private boolean isEntryChecked(Map<Long, Set<String>> entryRuleMap,long entryid,Map<String,List<Object>> varValues){
        // No check rules, or none for this entry, means the entry passes; a non-Boolean formula
        // result leaves it rejected.
        boolean isSelected = false;
        if(entryRuleMap == null || entryRuleMap.isEmpty()){
            isSelected = true;
            return isSelected;
        }
        Set<String> entryFormula = entryRuleMap.get(entryid);
        if(entryFormula == null || entryFormula.isEmpty()){
            isSelected = true;
        }else{
            Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("2",entryFormula,varValues);
            if(runFormulaRet instanceof Boolean){
                if((boolean) runFormulaRet){
                    isSelected = true;
                }else{
                    isSelected = false;
                }
            }
        }
        return  isSelected;
    }

    /**
     * 执行运算公式
     * @param entryRuleMap
     * @param entryId
     * @param varValues
     * @return
     */
    private JSONObject getFormulaVal(Map<Long, Set<String>> entryRuleMap,long entryId, Map<String, List<Object>> varValues){
        // Returns null when the entry has no operation formula, which setFieldVal treats as "keep
        // as is".
        if(entryRuleMap == null || entryRuleMap.isEmpty()){
            return null;
        }
        Set<String> entryFormula = entryRuleMap.get(entryId);
        if(entryFormula == null || entryFormula.isEmpty()){
            return null;
        }
        // Type "3" formulas are expected to return a JSONObject of feature number to value.
        JSONObject retObj = (JSONObject) PDMFormulaRunBusiness.getInstance().runFormula("3",entryFormula,varValues);
        return retObj;
    }

    /**
     * 获取Bom分录使用的规则
     * <pre>当前层分录使用的公式</pre>
     * @param bomIdSet 当前层父项内码
     */
    private List<Map<String,Object>> getBomRuleEntry(Set<Long> bomIdSet){
        // Joins BOM entries to their rule entries for the given header ids, giving entry id and
        // rule id pairs.
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" B.FEntryId entryid ");
        sb.append(",C.fchararuleid chararuleno ");
        sb.append(" from t_pdm_mftbomentry B ");
        sb.append(" inner join t_pdm_superbomchrulentry C ON C.FEntryId=B.FEntryId ");
        sb.append(" where  ");
        sb.appendIn(" B.fid", bomIdSet.toArray());

        DataSet entryDataSet = DB.queryDataSet(ParseFeatureListToMatListBusiness.class.getName(), ParseFeatureListToMatListBusiness.scmDBRoute,
                sb);
        return MMCUtils.parseToList(entryDataSet);
    }


    /**
     * 获取公式
     * @param ruleEntryList 层级关系
     * @return
     */
    private List<Map<String,Object>> getRuleList(List<Map<String,Object>> ruleEntryList){
        // Collects distinct non-zero rule ids and loads each rule's type and formula.
        List<Map<String,Object>> retList = new ArrayList<>(128);
        Set<Long> ruleIdSet = new HashSet<>(64);
        if(ruleEntryList == null || ruleEntryList.isEmpty()){
            return retList;
        }
        for(int i =0;i < ruleEntryList.size();i++){
            Map<String,Object> ruleMap = ruleEntryList.get(i);
            Object ruleObj = ruleMap.get("CHARARULENO");
            long ruleId = ruleObj == null ? 0 : ruleObj instanceof Long ? (long)ruleObj : Long.parseLong(ruleObj.toString());
            if(ruleId != 0l){
                ruleIdSet.add(ruleId);
            }
        }

        if(ruleIdSet.isEmpty()){
            return retList;
        }

        QFilter filter = new QFilter("id", "in", ruleIdSet);
        DataSet ruleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_chararule","id,type,formula", new QFilter[] {filter}, null);
        return MMCUtils.parseToList(ruleDataSet);
    }

    /**
     * Maps each entry id to the set of rule ids it uses; rule id 0 is skipped.
     */
    private Map<Long,Set<Long>> getEntryRuleIds(List<Map<String,Object>> ruleEntryList){
        Map<Long,Set<Long>> enrtyMap = new HashMap<>(64);
        if(ruleEntryList == null || ruleEntryList.isEmpty()){
            return enrtyMap;
        }
        for(int i =0;i < ruleEntryList.size();i++){
            Map<String,Object> ruleMap = ruleEntryList.get(i);
            Object entryObj = ruleMap.get("ENTRYID");
            Object ruleObj = ruleMap.get("CHARARULENO");
            long ruleId = ruleObj == null ? 0 : ruleObj instanceof Long ? (long)ruleObj : Long.parseLong(ruleObj.toString());
            long entryId = entryObj == null ? 0 : entryObj instanceof Long ? (long)entryObj : Long.parseLong(entryObj.toString());
            if(ruleId != 0l){
                Set<Long> ruleSet = enrtyMap.get(entryId);
                if(ruleSet == null){
                    ruleSet = new HashSet<>(64);
                }
                ruleSet.add(ruleId);
                enrtyMap.put(entryId, ruleSet);
            }
        }
        return enrtyMap;
    }

    /**
     * Inverts the links for one formula type: rule 9 of type "2" with formula F, used by entries 1
     * and 2, gives {1:{F}, 2:{F}}.
     */
    private Map<Long,Set<String>> getEntryformula(Map<Long,Set<Long>> enrtyMap,List<Map<String,Object>> ruleList,String formulaType){
        Map<Long,Set<String>> entryRuleMap = new HashMap<>(100);
        Set<Map.Entry<Long,Set<Long>>> entrySet = enrtyMap.entrySet();
        for(int i = 0;i < ruleList.size();i++){
            Map<String,Object> ruleData = ruleList.get(i);
            Object ruleIdObj = ruleData.get("id");
            Object formulaObj = ruleData.get("formula");
            Object typeObj = ruleData.get("type");
            long ruleId = ruleIdObj == null ? 0 : ruleIdObj instanceof Long ? (long)ruleIdObj : Long.parseLong(ruleIdObj.toString());
            String formula = formulaObj == null ? "" : formulaObj.toString();
            String type = typeObj == null ? "" : typeObj.toString();
            if(type != null && !"".equals(type)){
                if(!type.equals(formulaType)){
                    continue;
                }
            }
            // Rules with an empty type are never assigned.
            if(formulaType == null || type == null || "".equals(formulaType) || "".equals(type)){
                continue;
            }
            for(Map.Entry<Long,Set<Long>> mapEntry : entrySet){
                long entryId = mapEntry.getKey();
                Set<Long> ruleSet = mapEntry.getValue();
                if(!ruleSet.contains(ruleId)){
                    continue;
                }
                Set<String> formulaSet = entryRuleMap.get(entryId);
                if(formulaSet == null){
                    formulaSet = new HashSet<>(64);
                }
                formulaSet.add(formula);
                entryRuleMap.put(entryId, formulaSet);
            }
        }
        return entryRuleMap;
    }

    /**
     * The entry id occurring more than once in the path means a loop: "101-205-101" for entry 101
     * has its first index at 0 and its last at 8, so it returns true.
     */
    private boolean isRepeatBom(Row row) {
        //获取最后一个分录内码
        boolean retFlag = false;
        long entryId = row.getLong("entryid");
        String longnumber = row.getString("longnumber");
        String lastEntryId = String.valueOf(entryId);
        int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);

        int entryIndex = longnumber.indexOf(lastEntryId);
        if (entryIndex < lastEntryIndex) {
            return true;
        }
        return retFlag;
    }

    /**
     * 构造死循环异常错误消息
     * @return
     */
    private JSONObject buildDeadLoopMsg(Row row,boolean withMatPath){
        // Always records the path; a material message is added only when the entry id repeats,
        // with or without the material path.
        JSONObject dataObject = new JSONObject();
        long entryId = row.getLong("entryid");
        String longnumber = row.getString("longnumber");
        String lastEntryId = String.valueOf(entryId);
        int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);

        int entryIndex = longnumber.indexOf(lastEntryId);
        dataObject.put("entryids",longnumber);
        if (entryIndex < lastEntryIndex) {
            String materialNumber = BOMSearchQueryHelper.getMaterialNumber(row.getLong("pmaterial"));
            if(withMatPath){
                String[] matPath = BOMSearchQueryHelper.getMatPath(row, true);
                dataObject.put("bomnumbermsg",matPath[1]);
                dataObject.put("materialmsg",matPath[0]);
            }else{
                dataObject.put("materialmsg", String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。","BomForwardSearchBusiness_6",
                        "mmc-pdm-business",new Object[0]),materialNumber));
            }
        }
        return dataObject;
    }

    /**
     * 根据特征单据数据，组织变量-变量值数据
     * <p>此变量即是算法脚本上的参数
     * @param newfeatureDefs 特征定义
     * @param newFeatureDefAndValueColls 特征-值
     * @return Map<String,List<Object>> 特征定义号-特征值
     */
    private Map<String,List<Object>> ormDefNumAndFeeatureVal(List<Map<String,Object>> newfeatureDefs,
                                                            Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls){
        // Flattens feature values into lists keyed by feature definition number, ignoring the
        // outer map key.
        Map<String,List<Object>> varValues = new HashMap<>(4);
        if(newFeatureDefAndValueColls == null){
            return varValues;
        }
        Set<Map.Entry<String, List<Map<String, Object>>>> defAndValueSet = newFeatureDefAndValueColls.entrySet();
        for(Map.Entry<String, List<Map<String, Object>>> defAndValue : defAndValueSet){
            List<Map<String, Object>> valList = defAndValue.getValue();
            if(valList == null || valList.isEmpty()){
                continue;
            }
            for(int i = 0;i < valList.size(); i++){
                Map<String, Object> valEntry = valList.get(i);

                Object featureDefNumObj = valEntry.get("featuredefnum");
                // Falls back to "featureNum" when "featuredefnum" is missing.
                if(featureDefNumObj == null){
                    featureDefNumObj = valEntry.get("featureNum");
                }
                String featureDefNum = featureDefNumObj == null ? "" : featureDefNumObj.toString();
                Object featureValObj = valEntry.get("entryvalue");
                // A missing value is stored as an empty string, and repeated numbers accumulate,
                // for example two values for one number give a two-element list.
                Object value = featureValObj == null ? "" : featureValObj;

                List<Object> retList = varValues.get(featureDefNum);
                if(retList == null){
                    retList = new ArrayList<Object>();
                }
                retList.add(value);
                varValues.put(featureDefNum, retList);
            }
        }
        return varValues;
    }

    /**
     * 特征分录转物料
     * @param superBomEntry 分录数据行
     * @param newFeatureDefAndValueColls 特征号-值Map
     * @param newfeatureDefs 特征编码列表
     * @return
     */
    public List<Map<String,Object>> featureTypeToMaterial(Map<String,Object> superBomEntry,
                                                          Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls,
                                                          List<Map<String,Object>> newfeatureDefs, String parentLongMaterialIds){
        // Returns an empty list when feature data is missing, and callers then drop the entry.
        List<Map<String,Object>> matList = new ArrayList<>(16);
        if(newFeatureDefAndValueColls == null || newfeatureDefs == null){
            return matList;
        }
        String pkVal = String.valueOf(superBomEntry.get("featuretype"));
        long entryunit = superBomEntry.get("entryunit") == null ? 0l : Long.parseLong(superBomEntry.get("entryunit").toString());
        if(entryunit != 0l){
            // Units of feature entries are collected for getFeatureTypeUnit.
            this.featureUnitSet.add(entryunit);
        }
        QFilter filter = null;
        Set<Map.Entry<String, List<Map<String, Object>>>> valueSet = newFeatureDefAndValueColls.entrySet();
        QFilter featureTypeFilter = new QFilter("featureinfo.featuretype","=",Long.valueOf(pkVal));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter status =  new QFilter("status", "=", "C");
        //<特征定义编码-特征值>
        Set<String> selectedFeatureValSet = new HashSet<>(64);
        ORM orm = ORM.create();
        for(Map.Entry<String, List<Map<String, Object>>> featureVal : valueSet){
            String featureDef = featureVal.getKey();
            List<Map<String, Object>> featureValCol = featureVal.getValue();
            if(featureValCol == null){
                continue;
            }
            for(int i =0;i < featureValCol.size();i++){
                Map<String,Object> featureConfigVal = featureValCol.get(i);
                //只关注 特征值 因为 特征定义 就是当前的 参数
                Object entryValueObj = featureConfigVal.get("entryvalue");
                String entryvalue = entryValueObj == null ? "" : entryValueObj.toString();
                selectedFeatureValSet.add(featureDef + "_" + entryvalue);
            }
        }
        filter = featureTypeFilter.and(status).and(enableFilter);
        // Loads every audited, enabled scheme of this feature type, grouped by scheme id.
        Map<Long, Set<JSONObject>> schemeMap = this.getConfigSchemeMap(filter);
        Set<Map.Entry<Long,Set<JSONObject>>> entrySet = schemeMap.entrySet();
        for(Map.Entry<Long,Set<JSONObject>> entry : entrySet){
            long matId = 0;
            boolean isFormat = false;
            Set<JSONObject> schemeFeatureSet = entry.getValue();
            // A scheme matches only if every one of its feature pairs is in selectedFeatureValSet;
            // its material replaces the entry's material.
            for(JSONObject entryVal : schemeFeatureSet){
                //<特征定义编码-特征值>
                String featureid = entryVal.getString("featureid");
                String featurevalue = entryVal.getString("featurevalue");
                if(!selectedFeatureValSet.contains(featureid + "_" + featurevalue)){
                    isFormat = false;
                    break;
                }
                matId = entryVal.getLong("matId");
                isFormat = true;
            }
            if(isFormat){
                // One copied row per matching scheme, so one feature entry can yield several
                // materials.
                Map<String,Object> newSuperbomEntryMap = MMCUtils.mapCopy(superBomEntry);
                newSuperbomEntryMap.put("entrymaterial_id", matId);
                newSuperbomEntryMap.put("longmaterialids",WorkStationSplitBusiness.genLongMaterialIds(parentLongMaterialIds,newSuperbomEntryMap));
                matList.add(newSuperbomEntryMap);
                this.featureMatSet.add(matId);
            }
        }
        // Ids are assigned after matching because the number of rows is known only then.
        long[] pks = orm.genLongIds("pdm_mftbom",matList.size());
        for(int i = 0;i < matList.size();i++){
            Map<String,Object> newSuperbomEntryMap = matList.get(i);
            String treeNodeId = String.valueOf(pks[i]);
            newSuperbomEntryMap.put("id", treeNodeId);
        }
        return matList;
    }

    /**
     * 查询符合的所有配置单
     * @param filter 过滤配置单的查询列
     * @return <配置单内码,Set<JSONObject>>
     */
    private Map<Long, Set<JSONObject>> getConfigSchemeMap(QFilter filter){
        // One row per scheme sub-entry, grouped by scheme id with the scheme's material on each
        // element.
        Map<Long, Set<JSONObject>> retMap = new HashMap<>(128);
        DataSet planData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme",
                "id,materielnum,featureinfo.subentryentity.featureid featureid,featureinfo.subentryentity.featurevalue "
                        + "featurevalue ",
                new QFilter[] { filter }, "id");

        try {
            while(planData.hasNext()) {
                Row planRow = planData.next();
                long schemeId = planRow.getLong("id");
                Set<JSONObject> schemeSet = retMap.get(schemeId);
                if(schemeSet == null) {
                    schemeSet = new HashSet<>(128);
                }
                JSONObject valueObj = new JSONObject();
                valueObj.put("matId", planRow.getLong("materielnum"));
                valueObj.put("featureid", planRow.get("featureid"));
                valueObj.put("featurevalue", planRow.get("featurevalue"));
                schemeSet.add(valueObj);
                retMap.put(schemeId, schemeSet);
            }
        }finally {
            if (planData != null) {
                planData.close();
            }
        }
        return retMap;
    }

    /**
     * 获取BOM查询列
     * @return sql语句
     */
    public  static  String getPropertiesWithQuerySuperBom(BigDecimal num){
        // num is written into the select list as text, so entryqty comes out of the query already
        // scaled.
        StringBuilder sb = new StringBuilder();
        sb.append("concat('',id) as id");
        sb.append(",id as superbomid");
        sb.append(",number as number");
        sb.append(",materialid as pmaterial");
        sb.append(",material as pmaterialmftinfo");
        sb.append(",createorg as createorg");
        sb.append(",enable ");
        sb.append(",status ");
        sb.append(",createtime ");

        sb.append(",headoutputpercent as outputratio");
        sb.append(",headoutputpercent");
        // Constant columns give every row default values for fields set later.
        sb.append(",0L as routeId");
        sb.append(",'0' as isauxbom");
        sb.append(",'A' as parentfxd");
        sb.append(",'material' as copentrytype");
        sb.append(",version as pversion");
        sb.append(",auxproperty pauxproperty ");
        sb.append(",replaceno replaceno ");
        sb.append(",newreplaceno newreplaceno ");
        sb.append(",wbs as wbs ");
        sb.append(",type as type");
        sb.append(",modifytime as modifytime");
        sb.append(",0.0 as parentqty");
        sb.append(",'0' as pid");
        sb.append(",'false' as issolid");

        sb.append(",entry.entrymaterial as entrymaterial");
        sb.append(",entry.id as entryid");
        sb.append(",entry.id as superbomentryid");
        // "-entryid" fragment that child rows append to their parent's path.
        sb.append(",concat('-',entry.id) entryStrId");
        // Path starts as the bare entry id at the first level.
        sb.append(",concat('',entry.id) longnumber");
        sb.append(",concat('',entry.seq) as entryseq");
        //排序号
        sb.append(",Right((concat('0000000',entry.seq)),7) sortseq");
        sb.append(",entry.entrymaterialid as entrymaterial_id");
        sb.append(",entry.featuretype as featuretype");
        sb.append(",entry.featuretype as featuretypename");
        sb.append(",entry.entryqtytype as entryqtytype");
        sb.append(",entry.entryscraprate as entryscraprate");
        sb.append(",entry.entryinvaliddate as entryinvaliddate");
        sb.append(",entry.entrymaterialattr as entrymaterialattr");

        sb.append(",entry.entryunit as entryunit");
        sb.append(",entry.entryfixscrap as entryfixscrap");
        sb.append(",entry.entryvaliddate as entryvaliddate");
        sb.append(",entry.entryisjumplevel as entryisjumplevel");
        sb.append(",entry.entrytype as entrytype");
        sb.append(",entry.entryqtynumerator as entryqtynumerator");
        sb.append(",entry.entryqtydenominator as entryqtydenominator");
        sb.append(",0.0 as entryunitqty");
        sb.append(",1.0 convertrate");
        sb.append(',');
        sb.append(num);
        // For num 2 this becomes "2*entry.entryqtynumerator/entry.entryqtydenominator as
        // entryqty".
        sb.append("*entry.entryqtynumerator/entry.entryqtydenominator as entryqty");

        sb.append(",entry.entryversion as entryversion");
        sb.append(",entry.entryauxproperty as entryauxproperty");
        sb.append(",entry.configproperties as configproperties");
        sb.append(",entry.entryisreplace as entryisreplace");
        sb.append(",entry.entryreplaceplan as entryreplaceplan");
        sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm");
        sb.append(",entry.entryreplacegroup as entryreplacegroup");
        sb.append(",entry.reppriority as reppriority");
        sb.append(",entry.entryreplacestra as entryreplacestra");
        sb.append(",entry.entryreplacemethod as entryreplacemethod");
        sb.append(",entry.entryrepbynum as entryrepbynum");
        sb.append(",entry.entrygrouprepclass as entrygrouprepclass");
        sb.append(",entry.entrykittingrepclass as entrykittingrepclass");
        sb.append(",entry.entryreplaceratio as entryreplaceratio");
        sb.append(",entry.entrybyratio as entrybyratio");
        //BOM表头物料ID
        sb.append(",materialId varmaterialid");
        //BOM分录的子项
        sb.append(",entry.entrymaterialid entryvarmaterialid");
        return sb.toString();
    }

    /**
     * 获取BOM头查询列
     * @return sql语句
     */
    public static String getHeadFields() {
        // Header columns of the configuration list row, including masterconfigcode, which parase
        // reads.
        StringBuilder sb = new StringBuilder("id");
        sb.append(",number");
        sb.append(",createorg");
        sb.append(",superbom");
        sb.append(",prodorgid");
        sb.append(",materielno");
        sb.append(",productconfigplan");
        sb.append(",masterconfigcode");
        return sb.toString();
    }

    /**
     * 计算在给定字符串中"."出现的次数，传入的分隔符不生效。
     * @param str 给定字符串
     * @param regex 分隔符
     * @return 次数
     */
    public static int countOccurrences(String str, String regex) {
        regex = "[.]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        // "1.2.3" gives 2.
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    private Map<String, List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList,
            Set<Long> bomVersionIds, Set<Long> childBomIdSet) {
        int size = childList.size();
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(64);
        for (int i = 0; i < size; i++) {
            Map<String, Object> childMap = childList.get(i);
            // pmaterial and pauxproperty must be Long, since they are cast directly.
            long childMaterialId = (Long) childMap.get("pmaterial");
            long auxproperty = (Long) childMap.get("pauxproperty");
            String keyString = buildKeyString(childMaterialId, auxproperty);
            List<Map<String, Object>> list = dataMap.get(keyString);
            if (list == null) {
                list = new ArrayList<>(16);
            }
            list.add(childMap);
            dataMap.put(keyString, list);
            long bomVerId = BOMExpandConfigBusiness.getLongValue(childMap.get("pversion"));
            if (bomVerId != 0l) {
                bomVersionIds.add(bomVerId);
            }

            Object tmp = childMap.get("superbomid");
            long supeBomId = tmp instanceof Long ? (long) tmp : Long.parseLong(tmp.toString());
            childBomIdSet.add(supeBomId);
        }
        return dataMap;
    }

    /**
     * Key shared by buildMap and the parent lookup in expandChildBom.
     */
    private String buildKeyString(Long childMaterialId, Long auxproperty) {
        return childMaterialId + "_" + auxproperty;
    }

    private String getPurposeByMaterial(Long childMaterialId) {
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "configproperties",
                new QFilter[]{new QFilter("id", "=", childMaterialId)});
        // Returns "A" when configproperties is "1" or empty; a missing material returns "B".
        if (material == null || (!"1".equals(material.getString("configproperties")) && !"".equals(material.getString("configproperties")))) {
            return "B";
        }
        return "A";
    }

    /**
     * 按工艺路线BOM 展开BOM
     * 1.根据bomid 查找工艺路线ID 2.查询按工艺路线BOM分录，并通过promaterdtb 进行筛选 3.拼装bom数据，临时数据上维护工序信息
     *
     * @param dataMapList
     * @param routeId
     * @param searchDate
     * @param orgId
     * @return
     */
    private List<Map<String, Object>> filterByRouteBom(List<Map<String, Object>> dataMapList, long routeId, Date searchDate,long orgId) {
        // Does nothing unless route-BOM expansion is on and a route is given.
        if (this.isExpandByRouteBom && routeId != 0) {
            // 工艺路线的所有bom
            List<Long> bomIdList = new ArrayList<>(16);
            int size = dataMapList.size();
            Map<Long, Map<String, Object>> refMap = new HashMap<>(64);
            // 根据bomId 过滤当前层级bom
            for (int i = 0; i < size; i++) {
                Map<String, Object> childMap = dataMapList.get(i);
                Long bomId = (Long) childMap.get("superbomid");
                if (!bomIdList.contains(bomId)) {
                    bomIdList.add(bomId);
                    refMap.put(bomId, childMap);
                }
            }
            DynamicObjectCollection coll = BOMExpandConfigBusiness.queryPromaterDtbData(bomIdList, routeId, searchDate,orgId);

            if (!coll.isEmpty()) {
                // 存在执行工艺路线bom的bom,去除掉存在的bom
                Set<Long> existsBomIdSet = coll.stream().map(p -> p.getLong("bom")).collect(Collectors.toSet());
                Set<Long> bomEntryIdSet = coll.stream().map(p -> p.getLong("dtballocatbomentryid")).collect(Collectors.toSet());
                Set<Long> proEntryIdSet = coll.stream().map(p -> p.getLong("dtballocatoprentryid")).collect(Collectors.toSet());

                // Rows of covered BOMs are removed and rebuilt below from their distribution data.
                dataMapList = removeBomData(dataMapList, existsBomIdSet);

                // 装配
                setOpData(dataMapList, routeId, existsBomIdSet, searchDate);

                if (!bomEntryIdSet.isEmpty()) {
                    List<Map<String, Object>> pbomDataList =this.queryBomEntryData(new QFilter("entry.id", "in", bomEntryIdSet));
                    Map<Long, Map<String, Object>> pbomDataMap = this.convertToBomEntryMap(pbomDataList);
                    // 获取工艺路线下所有工序分录
                    this.initProcessEntryData(routeId, coll, proEntryIdSet, searchDate);

                    int collSize = coll.size();

                    ORM orm = ORM.create();
                    // One id per distribution row; pkIndex runs across all BOMs.
                    long[] pks = orm.genLongIds("pdm_mftbom", collSize);
                    // 跨所有BOM递增的主键下标
                    int pkIndex = 0;

                    for (Long sortBomId : bomIdList) {
                        int seq = 0;
                        Map<String, Object> oldDataMap = refMap.get(sortBomId);
                        // Rebuilt rows sit at the representative's parent sort position.
                        String parentSortseq = this.getparentCharStr((String) oldDataMap.get("sortseq"));
                        String parentSeq = this.getparentCharStr((String) oldDataMap.get("entryseq"));
                        String longnumber = (String) oldDataMap.get("longnumber");
                        String oldbomentryId = String.valueOf(oldDataMap.get("entryid"));
                        // Removes the representative's entry id so the distribution entry id can
                        // be appended in its place.
                        longnumber = longnumber.replace(oldbomentryId, "");
                        String pid=String.valueOf(oldDataMap.get("pid"));

                        for (DynamicObject dtMaterial : coll) {
                            Long bomId = dtMaterial.getLong("bom");
                            if (!bomId.equals(sortBomId)) {
                                continue;
                            }
                            Long dtballocatbomentryid = dtMaterial.getLong("dtballocatbomentryid");

                            // 本次数量
                            BigDecimal pcommonused = (BigDecimal) oldDataMap.get("parentqty");
                            // 对应bom分录
                            Map<String, Object> bomEntryMap = pbomDataMap.get(dtballocatbomentryid);
                            // Distribution rows without a matching BOM entry are skipped and do
                            // not use a sequence number.
                            if(bomEntryMap==null){
                                continue;
                            }
                            seq++;
                            // 复制map
                            Map<String, Object> newDataMap = new HashMap<>(bomEntryMap);
                            // 排序号: parent "1.3" and seq 2 give "1.3.2"
                            newDataMap.put("entryseq", parentSeq + '.' + seq);

                            // Parent "0000002" and seq 1 give "0000002.0000001"; an empty parent
                            // gives "0000001".
                            newDataMap.put("sortseq",
                                    StringUtils.isEmpty(parentSortseq) ? String.format("%07d", seq) : parentSortseq + '.' + String.format("%07d", seq));
                            // 长编码为工艺路径bom 中的longnumber(替换掉的父节点的bomentryid) + 当前的bomentryid
                            String childLongNumber = longnumber + dtballocatbomentryid;
                            newDataMap.put("longnumber", childLongNumber);
                            // 生成子项的id
                            String treeNodeId = String.valueOf(pks[pkIndex++]);

                            newDataMap.put("pid", pid);
                            newDataMap.put("id", treeNodeId);
                            // 分录数量
                            newDataMap.put("entryqtynumerator", dtMaterial.get("dtballocatqty"));
                            newDataMap.put("entryqtydenominator", dtMaterial.get("dtballocatqtydeno"));
                            // 本次数量 = 分录数量/ 分录数量分母 * 母项本次数量
                            newDataMap.put("entryqty", MMCUtils.multiplyAndDivide(pcommonused, dtMaterial.getBigDecimal("dtballocatqty"),
                                    dtMaterial.getBigDecimal("dtballocatqtydeno")));
                            // 对应工序
                            newDataMap.put("processentryid", dtMaterial.get("dtballocatoprentryid"));
                            newDataMap.put("processparent", dtMaterial.get("dtballocatprocessseq"));
                            newDataMap.put("operationno", dtMaterial.get("dtballocatoperationno"));
                            newDataMap.put("operationdesc", dtMaterial.get("dtballocatoperaname"));
                            newDataMap.put("processseqtype", dtMaterial.get("dtballocatprocessseqtype"));

                            // 复制工艺路径
                            newDataMap.put("routeId", routeId);
                            newDataMap.put("promaterdtbid", dtMaterial.get("id"));
                            newDataMap.put("promaterdtbentryid", dtMaterial.get("dtbmaterentryid"));
                            dataMapList.add(newDataMap);

                        }

                    }
                }

            } else {
                // 如果一个都没找到，则使用默认工艺路线的第一个工序做数据装配
                this.setOpData(dataMapList, routeId, null, searchDate);
            }

            return dataMapList;
        }
        return dataMapList;
    }

    /**
     *  获取当前可执行工艺路径的所有工艺路线分录ID
     * @param routeId  工艺路径ID
     * @param coll  已经存在该过工序的数据 （该物料的对应的所有物料清单）
     * @param oldProcessEntryIdSet  该物料的对应的所有物料清单中的工序分录id
     * @param searchDate   查询日期
     */
    private void initProcessEntryData(long routeId, DynamicObjectCollection coll, Set<Long> oldProcessEntryIdSet,
            Date searchDate) {
        // 获取所有工艺路线工序分录ID
        Set<Long> newProcessEntryIdSet = BOMExpandConfigBusiness.queryRouteAllOpEntryId(routeId, searchDate);

        // The first operation is looked up at most once, and only if some operation is missing
        // from the route.
        Map<String, Object> firstOpMap = null;
        for (DynamicObject dtMaterial : coll) {
            Long dtballocatoprentryid = dtMaterial.getLong("dtballocatoprentryid");
          // 若果物料清单的工序分录不可行，需要还原至第一道工序（MFTBOM中的分录在这个版本无法找到）

            if (!newProcessEntryIdSet.contains(dtballocatoprentryid)) {
                // 找到第一个工序
                if (firstOpMap == null) {
                    firstOpMap = BOMExpandConfigBusiness.queryRouteFirstOp(routeId, searchDate);
                }
                // 如果firstOpMap 不为空
                if (firstOpMap != null && (!firstOpMap.isEmpty())) {
                    // 更新工序描述、分录编码、工序编码、序号、序号类型
                    dtMaterial.set("dtballocatoperaname", firstOpMap.get("operationdesc"));
                    dtMaterial.set("dtballocatoprentryid", firstOpMap.get("processentryid"));
                    dtMaterial.set("dtballocatoperationno", firstOpMap.get("operationno"));
                    dtMaterial.set("dtballocatprocessseq", firstOpMap.get("processparent"));
                    dtMaterial.set("dtballocatprocessseqtype", firstOpMap.get("processseqtype"));
                }
            }

        }

    }

    /**
     * 行转列 装换为map（key:superbomentryid,val:dataMap）
     * @param list
     * @return
     */
    private Map<Long, Map<String, Object>> convertToBomEntryMap(List<Map<String, Object>> list) {
        // Keyed by BOM entry id; a duplicate id keeps the last row.
        Map<Long, Map<String, Object>> maps = new HashMap<Long, Map<String, Object>>(list.size());
        for (Map<String, Object> dataMap : list) {
            maps.put((Long) dataMap.get("superbomentryid"), dataMap);
        }
        return maps;
    }

    /**
     * 根据bomIdSet移除
     *
     * @param dataMapList
     * @param bomIdSet
     * @return
     */
    private List<Map<String, Object>> removeBomData(List<Map<String, Object>> dataMapList, Set<Long> bomIdSet) {
        // Null or empty id set returns the input list itself.
        if (null == bomIdSet || bomIdSet.isEmpty()) {
            return dataMapList;
        }
        int size = dataMapList.size();
        List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>(64);
        for (int i = 0; i < size; i++) {
            Map<String, Object> childMap = dataMapList.get(i);
            if (!bomIdSet.contains((Long)childMap.get("superbomid"))) {
                filterList.add(childMap);
            }
        }
        return filterList;
    }

    /**
     * 根据bomid 维护工序数据
     * @param dataMapList
     * @param routeId
     * @param unBomIdSet
     * @param searchDate
     */
    private void setOpData(List<Map<String, Object>> dataMapList, long routeId, Set<Long> unBomIdSet, Date searchDate) {
        // Needs a route and rows; rows whose BOM is in unBomIdSet are skipped, and a null set
        // updates every row.
        if (routeId != 0 && (!dataMapList.isEmpty())) {
            Map<String, Object> firstOpMap = BOMExpandConfigBusiness.queryRouteFirstOp(routeId, searchDate);
            if (null != firstOpMap && !firstOpMap.isEmpty()) {
                for (Map<String, Object> dataMap : dataMapList) {
                    Long bomId = (Long) dataMap.get("superbomid");
                    if (null == unBomIdSet || !unBomIdSet.contains(bomId)) {
                        dataMap.put("processentryid", firstOpMap.get("processentryid"));
                        dataMap.put("processparent", firstOpMap.get("processparent"));
                        dataMap.put("operationno", firstOpMap.get("operationno"));
                        dataMap.put("operationdesc", firstOpMap.get("operationdesc"));
                        dataMap.put("processseqtype", firstOpMap.get("processseqtype"));

                        // 复制工艺路径
                        dataMap.put("routeId", routeId);
                        // Zero ids mark rows with no distribution record.
                        dataMap.put("promaterdtbid", 0L);
                        dataMap.put("promaterdtbentryid", 0L);

                    }
                }
            }

        }
    }

    private List<Map<String, Object>> queryBomEntryData(QFilter qfilter) {
        List<Map<String, Object>> retList = new ArrayList<>(64);
        // Same column list as the main BOM query.
        DataSet dataSet = this.searchData(new QFilter[] { qfilter });
        try {
            retList = MMCUtils.parseToList(dataSet);
        }finally{
            dataSet.close();
        }
        return retList;
    }

    private String[] buildWsBomField(){
        // Names pair by position with the default expressions in buildWsBomFieldType.
        return new String[] { "workcenter", "workstation", "workentryqty","longmaterialids" };
    }

    private String[] buildWsBomFieldType(){
        return new String[] { "0L", "0L", "0.00" ,"''"};
    }

    private String[] buildRouteBomField() {
        // Eight names pair by position with the eight defaults in buildRouteBomFieldType.
        return new String[] { "processentryid", "processparent", "operationno", "operationdesc", "promaterdtbid",
                "promaterdtbentryid","longmaterialids","processseqtype" };
    }

    private String[] buildRouteBomFieldType() {
        return new String[] { "0L", "''", "''", "''", "0L", "0L","''" ,"''"};
    }

    /**
     * 拼装字段
     *
     * @param globalTmpSetTmp
     * @return
     */
    public DataSet addTmpField(DataSet globalTmpSetTmp) {

        // Closes the input dataset, so callers must use only the returned one.
        DataSet globalTmpSet = globalTmpSetTmp.addFields(this.isExpandByRouteBom ? this.buildRouteBomFieldType() : this.buildWsBomFieldType(),
                this.isExpandByRouteBom ? this.buildRouteBomField() : this.buildWsBomField());
        globalTmpSetTmp.close();

        return globalTmpSet;
    }

    /**
     * 获取父节点的sortSeq
     *
     * @param str
     * @return
     */
    private String getparentCharStr(String str) {
        // "0000002.0000005" gives "0000002"; text without a dot gives "".
        int posChar = str.lastIndexOf(".");
        if (posChar >= 0) {
            return str.substring(0, posChar);
        } else {
            return "";
        }
    }

    /**
     * 是否执行死循环校验
     * @return
     */
    private boolean isDeadLoopChk(){
        // Without the parameter object or its flag, a loop raises an exception instead of being
        // recorded.
        return this.thisparamclass != null && this.thisparamclass.isDeadLoopCheck();
    }
    /**
     * 是否执行完备性、规范性校验
     * @return
     */
    private boolean isCompletenessChk(){
        return this.thisparamclass != null && this.thisparamclass.isCompletenessCheck();
    }

    /**
     * 设置校验信息
     * @param msg 信息
     */
    private void setExpandChkMsg(String msg){
        // Messages accumulate as one JSON array held in the shared StringBuilder, which is parsed,
        // extended and rewritten on each call.
        if(this.thisparamclass != null){
            JSONArray array = new JSONArray(16);
            String oldStr = thisparamclass.getExpandChkMsg().toString();
            if(!StringUtils.isEmpty(oldStr)){
                array = JSONArray.parseArray(oldStr);
            }
            array.add(JSON.parseObject(msg));
            thisparamclass.getExpandChkMsg().setLength(0);
            thisparamclass.getExpandChkMsg().append(array.toJSONString());
        }
    }

    /**
     * 是否可用状态
     * @param tmpRow 记录行
     * @return
     */
    private boolean isAuditEnable(Row tmpRow){
        // Audited means status "C" and enabled means enable "1".
        return "C".equals(tmpRow.getString("status")) && "1".equals(tmpRow.getString("enable"));
    }
}
