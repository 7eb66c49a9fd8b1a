/*
 * Looks up BOM search data: it maps variant materials to their configured material and master
 * configuration code, rewrites search filters for variant materials, and builds material and BOM
 * path texts from a row's longnumber. It also reads application parameters and checks an expanded
 * BOM tree for completeness. Material/config pairs travel between methods as a
 * "materialId&&configCodeId" string, built by getVarmatAndConfigMat or getCombineMap and split
 * back by getStringMatAndConfig. The two status filters key BOM rows by a composite head key and
 * decide, per key, which unaudited or disabled rows survive.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.Helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;

public class BOMSearchQueryHelper {
    /**
     * Shared query behind the variant lookups: it returns product-configure rows whose variant
     * material is in mids and whose production org matches, so an empty mids yields no rows.
     */
    public static DynamicObjectCollection getQueryData(Set<Long> mids,Long orgid){
        QFilter maidqf = new QFilter("varmaterial", "in", mids);
        maidqf.and(new QFilter("prodorgid", "=", orgid));
        return  QueryServiceHelper.query("pdm_productconfigure", "id,varmaterial,materielno,masterconfigcode",maidqf.toArray());
    }

    /**
     * Keys the result by variant material id; if two rows share a variant material, the later row
     * overwrites the earlier one. Example: materielno 55 and masterconfigcode 9 give the value
     * "55&&9".
     */
    public static Map<Long,String> getVarmatAndConfigMat(Set<Long> mids,Long orgid){
        Map<Long,String> res=new HashMap<>(10);
        DynamicObjectCollection items = getQueryData(mids, orgid);
        if(items!=null&&!items.isEmpty()){
            for (DynamicObject item : items) {
                StringBuilder vals=new StringBuilder();
                vals.append(item.getLong("materielno"));
                vals.append("&&");
                vals.append(item.getLong("masterconfigcode"));
                res.put(item.getLong("varmaterial"),vals.toString());
            }
        }
        return res;
    }
    public static List<Long> getAllConfig(Set<Long> mids,Long orgid){
        List<Long> res=new ArrayList<>(10);
        DynamicObjectCollection items = getQueryData(mids, orgid);
        if(items!=null&&!items.isEmpty()){
            for (DynamicObject item : items) {
                res.add(item.getLong("masterconfigcode"));
            }
            // remove is called with a Long, so it removes by value, not by index: only the first
            // entry equal to 0 is dropped, and later zeros stay.
            res.remove(0L);
        }
        return res;
    }

    /**
     * Returns the materielno of the first matching row as text, or an empty string when nothing
     * matches.
     */
    public static String getConfigMat(Long mid,Long orgid){
        Set<Long> mids =new HashSet<>(1);
        mids.add(mid);
        DynamicObjectCollection items = getQueryData(mids, orgid);
        if(items!=null&&items.size()>0){
            DynamicObject item = items.get(0);
            return item.getString("materielno");
        }
        return "";
    }
   /**
    * Result is either empty or exactly [materielno, masterconfigcode] from the first row; callers
    * test size()==2 before using it.
    */
   public static List<Long> getVarmatAndConfigMat(Long mid,Long orgid){
        List<Long> res=new ArrayList<>(10);
        Set<Long> mids =new HashSet<>(1);
        mids.add(mid);
        DynamicObjectCollection items = getQueryData(mids, orgid);
        if(items!=null&&items.size()>0){
            DynamicObject item = items.get(0);
            res.add(item.getLong("materielno"));
            res.add(item.getLong("masterconfigcode"));
        }
        return res;
    }

   /**
    * Collects positive entry material ids from the data set and resolves them in one batch query.
    * The org passed on is the createorg of the last row read.
    */
   public static Map<Long,String> getVarMatToConfigMat(DataSet allchild){
        Map<Long,String> res=new HashMap<>(100);
        if(allchild!=null&&!allchild.isEmpty()){
            Set<Long> mids=new HashSet<>(100);
            // Works on a copied projection so that iterating it does not consume the caller's
            // allchild data set.
            DataSet copyds = allchild.select("entrymaterialId,createorg").copy();
            Long orgid=0L;
            while (copyds.hasNext()) {
                Row item = copyds.next();
                Long entrymaterialId = item.getLong("entrymaterialId");
                if(entrymaterialId>0){
                    mids.add(entrymaterialId);
                }
                orgid=item.getLong("createorg");
            }
            copyds.close();
            if(!mids.isEmpty()){
                res=BOMSearchQueryHelper.getVarmatAndConfigMat(mids,orgid);
            }
        }
        return res;
    }

    /**
     * Requires at least two list elements and keys the joined "first&&second" text by materialId.
     * Example: [55, 9] with id 7 gives {7: "55&&9"}.
     */
    public static Map<Long, String> getCombineMap(List<Long> lstMatAndConfig, Long materialId) {
        Map<Long, String> res = new HashMap<>(10);
        StringBuilder vals = new StringBuilder();
        vals.append(lstMatAndConfig.get(0));
        vals.append("&&");
        vals.append(lstMatAndConfig.get(1));
        res.put(materialId, vals.toString());
        return res;
    }
    /**
     * Inverse of the "&&" format: "55&&9" becomes [55, 9]. Null input or any other number of parts
     * returns an empty list, and non-numeric parts throw NumberFormatException.
     */
    public static List<Long> getStringMatAndConfig(String s){
        List<Long> res=new ArrayList<>(2);
        if(s!=null){
            String[] split = s.split("&&");
            if(split.length==2){
                res.add(Long.valueOf(split[0]));
                res.add(Long.valueOf(split[1]));
            }
        }
        return  res;
    }

    /**
     * A material that cannot be loaded is treated as not variant.
     */
    public static boolean isVariant(Long materialId){
        DynamicObject matObj = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
                "id,isvariant");
        return matObj != null && matObj.getBoolean("isvariant");
    }

    //把变成物料转换成主配置码，并追加过滤条件
    public static Map<Long,String> ChangeVarmatToConfigMat(QFilter[] allDataFilter,Long orgid,List<QFilter> lstqf,
                                                       Map<String, TreeMap<Integer, Object>> expandConfigMap,
                                                       Map<String, String> otherparams){
        // Stays empty, and lstqf is left untouched, unless the material filter names a variant
        // material that has a configuration row.
        Map<Long,String> res =new HashMap<>(1);
        long mid=0L;
        // Only the first "materialid =" filter counts; its value must parse as a long. getCP() is
        // called on every non-null filter, so each must have a compare operator.
        for (QFilter item : allDataFilter) {
            if(item!=null&&item.getCP().equals("=")&&
                    "materialid".equalsIgnoreCase(item.getProperty())){
                mid=Long.parseLong(item.getValue().toString());
                break;
            }
        }
        if(mid>0){
            //判断物料是否为变型物料
            boolean isvariant = BOMSearchQueryHelper.isVariant(mid);
            if(isvariant){
                //变型物料，则转出主配置码
                List<Long> Configlst =BOMSearchQueryHelper.getVarmatAndConfigMat(mid,orgid);
                if(Configlst.size()==2){
                    Long materialId=Configlst.get(0);
                    Long configureCodeId=Configlst.get(1);
                    boolean addconfiguredcode = false;
                    //获取用途
                    String purpose = BOMExpandConfigBusiness.getPurPose(materialId, configureCodeId,null);
                    res=getCombineMap(Configlst,mid);
                    // Hands the purpose back to the caller through otherparams, which must be a
                    // mutable map.
                    otherparams.put("purpose",purpose);
                    Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(expandConfigMap, purpose);
                    // Rebuilds every non-null filter into lstqf. Material and configured-code
                    // equality filters point at the configured pair, any type filter becomes "type
                    // in" the purpose's BOM types, and all other filters are copied as they are.
                    for (QFilter item : allDataFilter) {
                        if(item!=null&&item.getCP().equals("=")&&"materialid".equalsIgnoreCase(item.getProperty())){
                            lstqf.add(new QFilter("materialid", "=", materialId));
                        }else if(item!=null&&item.getCP().equals("=")&&"configuredcode".equalsIgnoreCase(item.getProperty())){
                            lstqf.add(new QFilter("configuredcode", "=", configureCodeId));
                            addconfiguredcode=true;
                        }else if(item!=null&&"type".equalsIgnoreCase(item.getProperty())){
                            lstqf.add(new QFilter("type", "in", bomTypeSet));
                        }else{
                            if(item!=null){
                                lstqf.add(item);
                            }
                        }
                    }
                    // Ensures the configured-code condition is always present even when the
                    // original filters had none.
                    if(!addconfiguredcode){
                        lstqf.add(new QFilter("configuredcode", "=",
                                configureCodeId));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Falls back to the id as text when the material cannot be loaded, so the result is never
     * null.
     */
    public static String getMaterialNumber(Long materialId){
        QFilter filter = new QFilter("id", "=", materialId);
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "number",
                filter.toArray());
        return material == null ? String.valueOf(materialId) : material.getString("number");
    }

    /** 根据分录ID查询BOM分录的编码、父项及子项信息 */
    private static DynamicObject getBomEntry(Long bomEntryId) {
        // Joins the BOM header with one entry row, so the parent number and the entry's child data
        // come back in a single result.
        QFilter filter = new QFilter("entry.id", "=", bomEntryId);
        String sp = "id,number,materialid.number parentmatnum,entry.entrytype entrytype,entry.entrymaterialid.number childmatnum,entry.featuretype.name featurename";
        return QueryServiceHelper.queryOne("pdm_mftbom", sp, filter.toArray());
    }

    /**
     * Entry type "A" shows the child material number; any other type shows the feature type name
     * instead.
     */
    private static String getChildMatNumber(DynamicObject bomEntry){
        String materialNumber = bomEntry.getString("childmatnum");
        String featureName = bomEntry.getString("featurename");
        String entryType = bomEntry.getString("entrytype");
        return "A".equals(entryType) ? materialNumber : featureName;
    }

    private static String getParentMatNumber(DynamicObject bomEntry){
        return bomEntry.getString("parentmatnum");
    }

    private static String getBomNumber(DynamicObject bomEntry){
        return bomEntry.getString("number");
    }

    /** 根据longnumber中的分录ID返回物料路径及BOM路径字符串 */
    public static String[] getMatPath(Row row, boolean isConfigBom) {
        // Configuration BOM rows and ordinary rows name the current entry id column differently.
        long entryId = row.getLong(isConfigBom ? "entryid" : "entry_Id");
        String longnumber = row.getString("longnumber");
        String[] entryIdArray = longnumber.split("-");
        StringBuilder matPathMsg = new StringBuilder();
        StringBuilder bomPathMsg = new StringBuilder();
        int pos = 0;
        for (String entryIdS : entryIdArray) {
            if (StringUtils.isEmpty(entryIdS)) {
                continue;
            }
            long entryId2 = Long.parseLong(entryIdS);
            // Walking stops at the second occurrence of the row's own entry id. Example:
            // longnumber "11-22-11" with entry id 11 handles 11 and 22, then breaks.
            if(entryId == entryId2){
                if(++pos > 1){
                    break;
                }
            }
            DynamicObject bomEntry = getBomEntry(entryId2);
            if(bomEntry != null){
                String pMatNum = getParentMatNumber(bomEntry);
                String cMatNum = getChildMatNumber(bomEntry);
                String bomNumber = getBomNumber(bomEntry);
                // The first entry writes "parent-->child", and later entries only append
                // "-->child", giving a chain such as P-->C1-->C2.
                if(matPathMsg.length() == 0){
                    matPathMsg.append(pMatNum).append("-->").append(cMatNum);
                } else {
                    matPathMsg.append("-->").append(cMatNum);
                }
                if(bomPathMsg.length() == 0){
                    bomPathMsg.append(bomNumber);
                } else {
                    bomPathMsg.append("-->").append(bomNumber);
                }
            }
        }
        return new String[] { matPathMsg.toString(), bomPathMsg.toString() };
    }

    /**
     * Looks up the business application by number; it needs a match, because bizApp is
     * dereferenced directly. It then loads the cached app parameters for the org with account book
     * 0 and returns the named value, or an empty string when the parameter is absent.
     */
    public static String getBizAppParam(Long orgId, String paramNumber, String bizAppNum){
        AppParam appParam = new AppParam();
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp",
                "id,orgfunc", new QFilter[] { new QFilter("number", "=", bizAppNum) });
        appParam.setAppId(bizApp.getString("id"));
        appParam.setViewType(bizApp.getString("orgfunc"));
        appParam.setOrgId(orgId);
        appParam.setActBookId(Long.valueOf(0L));
        Map<String, Object> sysParams = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return (String)sysParams.getOrDefault(paramNumber, "");
    }

    public static String getChkUnAuditExpandModeParam(Long orgId){
        return getBizAppParam(orgId, "unauditexpandmode", "pdm");
    }
    public static String getChkMatAttrParam(Long orgId){
        return getBizAppParam(orgId, "needchildbommatattr", "pdm");
    }

    /**
     * Splits the comma list and drops empty parts, so "A,,B" gives {"A","B"}.
     */
    private static Set<String> buildMaterialAttrSet(String needChildBomMatAttr){
        return Arrays.stream(needChildBomMatAttr.split(","))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    //根据集合获取编码
    private static String getMaterialNumberByIdSet(Set<Long> materialIdSet){
        // Returns the Set's toString form, for example "[M01, M02]", and the order is not fixed.
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper
                .loadFromCache("bd_material", "number",
                        new QFilter[] { new QFilter("id", "in", materialIdSet) });
       Set<String> matset=  materialMap.values().stream().map(p->p.getString("number")).collect(Collectors.toSet());
       return matset.toString();
    }

    //根据BOMID集合获取编码
    private static String getBomNumberByIdSet(Set<Long> bomIdSet){
        Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper
                .loadFromCache("pdm_mftbom", "number",
                        new QFilter[] { new QFilter("id", "in", bomIdSet) });
        Set<String> numberSet=  bomMap.values().stream().map(p->p.getString("number")).collect(Collectors.toSet());
         return numberSet.toString();
    }

    /**
     * 根据返回的树形结构数据进行完整性检查
     */
    public static String buildCompletenessResult(JSONArray retArray){
        if(retArray.isEmpty()){
            return "";
        }
        // The org for the parameter lookup comes from the first node only.
        Long orgId = retArray.getJSONObject(0).getLong("createorg");
        //验证物料属性是否必须存在下层BOM 1.如果属性中必须存在下层BOM，则代表bom树上所有该属性的key都必须在longNumber中存在至少一个下层节点
        StringBuilder chkMsg = new StringBuilder();
        String needChildBomMatAttr = BOMSearchQueryHelper.getChkMatAttrParam(orgId);
        if(!StringUtils.isEmpty(needChildBomMatAttr)) {
            Set<String> materialAttrSet = buildMaterialAttrSet(needChildBomMatAttr);
            if (!materialAttrSet.isEmpty()) {
                // Collects the longnumbers of nodes whose material attribute is in the configured
                // set.
                Set<String> longNumberSet = retArray.stream().filter(p -> materialAttrSet.contains(((JSONObject) p).getString("entrymaterialattr")))
                        .map(p -> ((JSONObject) p).getString("longnumber")).collect(Collectors.toSet());
                Set<String> notChildLongNumberSet = new HashSet<>(16);
                for (String longNumber : longNumberSet) {
                    // A node counts as having children when another node's longnumber begins with
                    // its own followed by "-". Its own longnumber always matches, so a size of 1 or
                    // less means no lower node. Example: "1-2" with "1-2-5" present gives 2 and
                    // passes; a sibling "1-23" does not count.
                    Set<String> childLongNumberSet = retArray.stream().filter(p -> (((JSONObject) p).getString("longnumber") + "-").startsWith(longNumber + "-"))
                            .map(p -> ((JSONObject) p).getString("longnumber")).collect(Collectors.toSet());
                    if (childLongNumberSet.size() <= 1) {
                        notChildLongNumberSet.add(longNumber);
                    }
                }
                if (!notChildLongNumberSet.isEmpty()) {
                    Set<Long> materialIdSet = retArray.stream().filter(p -> notChildLongNumberSet.contains(((JSONObject) p).getString("longnumber")))
                            .map(p -> ((JSONObject) p).getLong("entrymaterialId")).collect(Collectors.toSet());
                    String materialNumber = getMaterialNumberByIdSet(materialIdSet);
                    String desc = String.format(ResManager.loadKDString("以下产品编码%1$s不存在下层BOM。",
                            "BOMSearchQueryHelper_01", "mmc-pdm-business", new Object[0]), materialNumber);
                    chkMsg.append(desc).append(" ");
                }
            }
        }
        //验证是否全部的bom都是启用并且已审核的。
        Set<Long> unUnauditBomIds = retArray.stream().filter(p -> !"C".equals(((JSONObject) p).getString("status")) || !"1".equals(((JSONObject) p).getString("enable")))
                .map(p -> ((JSONObject) p).getLong("id")).collect(Collectors.toSet());
        if(!unUnauditBomIds.isEmpty()) {
            String bomNumber = getBomNumberByIdSet(unUnauditBomIds);
            String desc = String.format(ResManager.loadKDString("以下BOM编码%1$s不处于审核可用状态。",
                    "BOMSearchQueryHelper_02", "mmc-pdm-business", new Object[0]), bomNumber);
            chkMsg.append(desc).append(" ");
        }
        return chkMsg.toString();
    }

    /**
     * Builds org_type_material_config_version_aux_newreplaceno_wbs, for example
     * "100_7_55_0_3_0_0_0". For configuration BOMs it reads the p-prefixed columns and fixes the
     * config part at 0.
     */
    private static String getBomHeadUnquireKey(Map<String, Object> dataMap, boolean isConfigBom){
        StringBuilder keyStr = new StringBuilder();
        keyStr.append(BOMExpandConfigBusiness.getLongValue(dataMap.get("createorg")));
        keyStr.append("_").append(BOMExpandConfigBusiness.getLongValue(dataMap.get("type")));
        keyStr.append("_").append(BOMExpandConfigBusiness.getLongValue(dataMap.get(isConfigBom ? "pmaterial" : "materialId")));
        keyStr.append("_").append(isConfigBom ? 0L : BOMExpandConfigBusiness.getLongValue(dataMap.get("configCode")));
        keyStr.append("_").append(BOMExpandConfigBusiness.getLongValue(dataMap.get(isConfigBom ? "pversion" : "bomVer")));
        keyStr.append("_").append(BOMExpandConfigBusiness.getLongValue(dataMap.get(isConfigBom ? "pauxproperty" : "auxproperty")));
        keyStr.append("_").append(BOMExpandConfigBusiness.getLongValue(dataMap.get("newreplaceno")));
        keyStr.append("_").append(BOMExpandConfigBusiness.getLongValue(dataMap.get("wbs")));
        return keyStr.toString();
    }

    /**
     * Both status and enable must be present, since toString is called on them; only "C" with "1"
     * counts as usable.
     */
    private static boolean isAuditEnable(Map<String, Object> dataMap){
        return "C".equals(dataMap.get("status").toString()) && "1".equals(dataMap.get("enable").toString());
    }

    /**
     * Decides whether date1 should replace date2 as the latest time. A null date1 never wins over
     * a real date, and two nulls return true, so a later null row replaces an earlier null one.
     */
    private static boolean isLargeDate(Date date1, Date date2) {
        // 如果两个日期都为空，则认为它们相等或者date1更大
        if (date1 == null && date2 == null) {
            return true;
        }
        // 如果date1为空而date2不为空，则date1不更大
        if (date1 == null && date2 != null) {
            return false;
        }
        // date1不为空，如果date2为空或者date1的时间在date2之后，则date1更大
        return date1 != null && (date2 == null || date1.after(date2));
    }

    /**
     * 下层BOM过滤审核状态。
     *
     * 如果同一BOM头唯一key下存在审核&&启用的bom，则将未审核或禁用的bom过滤掉；不存在时全部保留。
     * 例如，这些都是bom的审核状态
     * 编号         启用        审核状态
     * bom01       1（启用）    C（已审核）
     * bom02       1（启用）    A（暂存）
     * bom03       1（启用）    B（提交）
     * bom04       0（禁用）    C（已审核）
     * BOM头唯一key都相同的上述bom只需要保留bom01即可。
     *
     * @param dataList（下层BOM的各项数据）
     * @param isConfigBom （是否是展开主配置码，主要区分主表、子表字段）
     */
    public static List<Map<String, Object>> bomAuditStatusFilter(List<Map<String, Object>> dataList,
                                                                 boolean isConfigBom){
        if(dataList == null || dataList.isEmpty()){
            return new ArrayList<>(1);
        }
        int size = dataList.size();
        List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
        //bom头唯一key是否存在可用的key集合
        Set<String> existsAuditEnableBomKeySet = new HashSet<>(16);
        // First pass records every head key that has at least one usable BOM, so the second pass
        // can judge each row against the whole list.
        for(int i = 0; i < size; ++i){
            Map<String, Object> dataMap = dataList.get(i);
            if(isAuditEnable(dataMap)){
                existsAuditEnableBomKeySet.add(getBomHeadUnquireKey(dataMap, isConfigBom));
            }
        }
        for(int i = 0; i < size; ++i){
            Map<String, Object> dataMap = dataList.get(i);
            String unquireKey = getBomHeadUnquireKey(dataMap, isConfigBom);
            // A row is kept if it is usable itself, or if its key has no usable BOM at all, in
            // which case every row under that key stays.
            if(isAuditEnable(dataMap) || !existsAuditEnableBomKeySet.contains(unquireKey)){
                retList.add(dataMap);
            }
        }
        return retList;
    }

    /**
     * 下层BOM过滤审核状态。
     * 未审核或禁用的bom按BOM头唯一key只保留创建时间最晚的一版；展开模式为A或C时不过滤。
     */
    public static List<Map<String, Object>> bomUnAuditStatusFilter(BomForwardSearchBusinessParam thisparamclass,
                                                                   List<Map<String, Object>> dataList,
                                                                   boolean isConfigBom){
        if(dataList == null || dataList.isEmpty()){
            return new ArrayList<>(1);
        }
        //主组织为空时不过滤
        Long orgId = thisparamclass.getTopOrgId();
        if(orgId == null || orgId.equals(0L)){
            return dataList;
        }
        String expandUnAuditExpandMode = BOMSearchQueryHelper.getChkUnAuditExpandModeParam(thisparamclass.getTopOrgId());
        //展开模式为A或C时不过滤未审核和禁用的。
        if("A".equals(expandUnAuditExpandMode) || "C".equals(expandUnAuditExpandMode)){
            return dataList;
        }
        int size = dataList.size();
        List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
        Map<String, Date> bomMaxDateMap = new HashMap<>(16);//当前bom唯一key存在最大创建时间
        Map<String, Long> bomMaxDateIdMap = new HashMap<>(16);//当前bom唯一key对应的一个bomId
        //求每个需要过滤的bom头唯一key存在的最大创建时间
        for(int i = 0; i < size; ++i){
            Map<String, Object> dataMap = dataList.get(i);
            if(isAuditEnable(dataMap)){
                continue;
            }
            String unquireKey = getBomHeadUnquireKey(dataMap, isConfigBom);
            Date createTime = (Date)dataMap.get("createtime");
            Date oldCreateTime = bomMaxDateMap.get(unquireKey);
            // after() is strict, so among equal creation times the first row seen keeps its id.
            if(isLargeDate(createTime, oldCreateTime)){
                bomMaxDateMap.put(unquireKey, createTime);
                bomMaxDateIdMap.put(unquireKey, BOMExpandConfigBusiness.getLongValue(dataMap.get("id")));
            }
        }
        for(int i = 0; i < size; ++i){
            Map<String, Object> dataMap = dataList.get(i);
            String unquireKey = getBomHeadUnquireKey(dataMap, isConfigBom);
            //可用审核的bom不过滤
            if(!isAuditEnable(dataMap)){
                Long bomId = BOMExpandConfigBusiness.getLongValue(dataMap.get("id"));
                Long maxBomId = bomMaxDateIdMap.get(unquireKey);
                if (maxBomId != null && !bomId.equals(maxBomId)) {
                    continue;
                }
            }
            retList.add(dataMap);
        }
        return retList;
    }
}
