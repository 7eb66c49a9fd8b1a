/*
 * Runs a backward BOM search. Starting from BOM entries that match material or feature-type
 * filters, it finds, level by level, the BOMs whose entries use each parent material, and returns
 * the rows as a DataSet. getDataSet builds and adjusts the first level, then getEntryDataSet
 * recurses. For each parent row, a DateSetTask works out the child rows' quantities, path fields
 * and WBS and replacement-number choice, either inline or on a thread pool. All levels collect in
 * one shared DataSetBuilder, while parents with no users go to shared fields that getLastLevelSet
 * reads. A plugin proxy, created in getDataSet, may replace several of these steps.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.business.mftbom.bomsearch.ext.BomBackExpandBusinessExtPlugin;
import kd.mmc.pdm.business.mftbom.bomsearch.ext.IBomBackExpandExt;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Instances keep search state in fields that are filled during a run and never cleared, such as
 * the timeout clock, the ladder quantity map and the list of last-level rows; only the last
 * level's set is released at the end of getDataSet.
 */
public class BomBackwardSearchBusiness {
    private static final Log logger = LogFactory.getLog(BomBackwardSearchBusiness.class);
    //收集最后sql查询数据
    private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<>());
    /**
     * Parent rows for which no using BOM entry was found. They are added both from getEntryDataSet
     * and from pool threads in DateSetTask.call, which is why the list is synchronized. The map
     * above uses only the key lastLevel2; getLastLevelSet combines that entry with this list to
     * build the last-level set.
     */
    private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList<Row>());
    //批量取entry信息
    private Map<Long, List<JSONObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<>());
    //区分最底层数据
    private Set<String> lastLevelIds = new HashSet<>();
    //判断是否产品线末级
    private String isLeaf = "false";
    //元件的需求数量，即需要多少个父件结构数量
    private BigDecimal demandCount = BigDecimal.ONE;
    private boolean isTreeInit = false;
    /**
     * getEntryDataSet stops descending when its incremented level equals this value. The cap of 30
     * levels is checked separately and does not depend on it.
     */
    private int levelCount = 30;
    //返回展开配置信息集合
    private Map<String, TreeMap<Integer,Object>> expandConfigMap;
    /**
     * Extension point number passed to PluginProxy.create in genExtPluginxy.
     */
    public static final String EXT_PLGUIN_NUMBER = "PDM_BOM_BACKEXPAND_EXT";
    /**
     * Set at the start of every getDataSet call. Until then it is null and every Ext method
     * returns its default, which also applies to getSelectItems when getLeverDate is called on its
     * own.
     */
    private PluginProxy<IBomBackExpandExt> extPlugin;

    //超过时间则不查询
    private  Date timeOutstartDate; //超时开始时间
    /**
     * Both timeout fields are filled on the first isTimeout call and never reset. The limit
     * therefore covers the whole life of the instance, not each getDataSet call.
     */
    private Long timeOutSecond;     //超时秒数
    /**
     * 获取超时时间
     * */
    private  Long getSerchBomTimeOutSecond(){
        // The default of 600 seconds is kept when no pdm_paramset row with this number, status C
        // and enable 1 exists. It is also kept when the stored value does not parse, because that
        // exception is only logged. A stored "120" gives 120 seconds.
        Long res=600L;//十分钟
        QFilter[] filters = new QFilter[] {
                //编码
                new QFilter("number", "=", "getserchbomtimeoutsecond"),
                //有效性
                new QFilter("status", "=", "C"),
                //启用
                new QFilter("enable", "=", "1")
        };
        try {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pdm_paramset", "value", filters);
            if(dynamicObject!=null) res=Long.parseLong(dynamicObject.getString("value"));
        } catch(Exception e){
            logger.info("getSerchBomTimeOutSecond:"+e.getMessage());
        }
        return res;
    };
    /**
     * The clock starts on the first call. With the default 600 seconds and a start at time t in
     * milliseconds, this returns true once the current time passes t + 600000.
     */
    private boolean isTimeout(){//超时
        if(timeOutstartDate ==null) timeOutstartDate =new Date();
        if(timeOutSecond==null) timeOutSecond=getSerchBomTimeOutSecond();
        if(timeOutstartDate.getTime()+timeOutSecond*1000<(new Date()).getTime()){
            return true;
        }else{
            return false;
        }
    }
    /**
     * The two shorter constructors load the default expansion configuration, with levelCount 30.
     */
    public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount){
        this(isLeaf, demandCount, false, 30);
    }

    public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean isTreeInit){
        this(isLeaf, demandCount, isTreeInit, 30);
    }
    /**
     * Loads the expansion configuration for BOMExpandConfigBusiness.DEF_EXPANDCONFIGID.
     */
    public BomBackwardSearchBusiness(String isLeaf,BigDecimal demandCount, boolean isTreeInit,int levelCount){
        this.demandCount=demandCount;
        this.isLeaf = isLeaf;
        this.isTreeInit=isTreeInit;
        this.levelCount=levelCount;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(BOMExpandConfigBusiness.DEF_EXPANDCONFIGID);
    }

    /**
     * A null bomExpandConfig loads the configuration for id -1 rather than the default id.
     */
    public BomBackwardSearchBusiness( String isLeaf,BigDecimal demandCount, boolean isTreeInit,int levelCount, DynamicObject bomExpandConfig){
        this.demandCount=demandCount;
        this.isLeaf = isLeaf;
        this.isTreeInit=isTreeInit;
        this.levelCount=levelCount;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig == null?-1L:bomExpandConfig.getLong("id"));
    }
    /**
     * 物料反查定位展开BOM
     *
     * @param globalDataFilter
     * @param rondomId
     */
    public List<Map<String, Object>> getBomLevelSearch(QFilter[] allDataFilter, QFilter[] globalDataFilter, QFilter[] featureDataFilter, String showType, boolean isshowlast, Date searchDate, long insteadObj, String rondomId, boolean isConvent, Set<Long>matIdSet, long bomVerId,Long wbsId) {
        // Any failure in the search or in the conversion to a list is logged and rethrown as a
        // KDBizException with the bomSearchException code. The DataSet is closed in every case.
        List<Map<String, Object>> retList = new ArrayList<>(100);
        DataSet dataSet = null;
        try {
            dataSet = getDataSet(allDataFilter, globalDataFilter, featureDataFilter, showType, isshowlast, searchDate, insteadObj, rondomId, isConvent,matIdSet,bomVerId,wbsId);
            retList = MMCUtils.parseToList(dataSet);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e, new ErrorCode("bomSearchException", ResManager.loadKDString("DataSet转换List失败。", "BomBackwardSearchBusiness_0", "mmc-pdm-business", new Object[0])), new Object[0]);
        } finally {
            if (dataSet != null)
                dataSet.close();
        }
        return retList;
    }

    /**
     * 查询数据
     */
    public DataSet getLeverDate(QFilter[] allDataFilter, UUID uuid) {
        // All rows of one query share the same randomId, which is the given UUID without dashes.
        // They also get isFixed '0' and tmpver taken from the entry version. Callers pass one UUID
        // to several queries, so the rows of their union carry one randomId.
        String formNum = "pdm_mftbom";
        String randomId = uuid.toString().replace("-", "");
        String selectItems = getSelectItems("1");
        String isFixed = "0";
        // The trailing literal columns are appended after getSelectItems, so they follow any
        // plugin-replaced select list. randomId contains only hex characters, so the single quotes
        // around it hold.
        selectItems += ",'" + randomId + "' randomId,entry.entryversion tmpver,'" + isFixed + "' isFixed";
        // entrySeq is built with concat, so it is text and the order is textual: "10" sorts before
        // "2".
        return QueryServiceHelper.queryDataSet("BOMBackForwardSearchReportPlugin", formNum, selectItems, allDataFilter, null).orderBy(new String[]{"entrySeq"});
    }

    /**
     * 获取第一阶段数据
     *
     * @param globalDataFilter   被替代物料过虑条件
     * @param featureDataFilter  特征类型过虑条件
     * @return
     */
    public DataSet getFirstLevelData(QFilter[] globalDataFilter, QFilter[] featureDataFilter) {
        // One UUID is used for both queries, so rows of the union below share a randomId.
        UUID uuid = UUID.randomUUID();
        DataSet matDataSet = null;
        DataSet featureSet = null;

        if (globalDataFilter != null) {
            matDataSet = getLeverDate(globalDataFilter, uuid);
        }
        if (featureDataFilter != null) {
            featureSet = getLeverDate(featureDataFilter, uuid);
        }

        // When neither filter is given, a query on entry id -1 still returns a DataSet with the
        // full column layout instead of null, so getDataSet can go on with it.
        if (matDataSet == null && featureSet == null) {
            QFilter material = new QFilter("entry.id", "=", -1L);
            globalDataFilter = new QFilter[]{material};
            return getLeverDate(globalDataFilter, uuid);
        }
        if (matDataSet == null) {
            return featureSet;
        } else if (featureSet == null) {
            return matDataSet;
        } else {
            // Both inputs are closed after the union, and only the union is returned.
            DataSet ds = matDataSet.union(featureSet);
            matDataSet.close();
            featureSet.close();
            return ds;
        }

    }

    /**
     * 做段查询，根据materialId查询分录
     */
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, QFilter[] featureDataFilter,
                              String showType, boolean isshowlast, Date searchDate, long insteadObj, String rondomId, boolean isConvent,
                              Set<Long>matIdSet, long bomVerId,Long wbsId)
            throws Exception {
        //判断是否有自定义查询操作
        extPlugin = genExtPluginxy();
        // The plugin proxy is created before the timeout check. Once the time limit has passed,
        // this returns null rather than an empty DataSet.
        if(isTimeout()) return null;//如果超时则不查询

        DataSet retDataSet = null;
        //替代过虑数据
        QFilter insteadNum = new QFilter("newreplaceno", "=", insteadObj);

        // First level: entries that match either filter, then narrowed by the expansion
        // configuration for searchDate, the replacement number and the WBS. The rows are then
        // adjusted for output ratio using demandCount.
        DataSet globalTmpSet = getFirstLevelData(globalDataFilter, featureDataFilter);

        //处理反查定位单层展开配置
        globalTmpSet = BOMExpandConfigBusiness.backFilterByExpandConfig(globalTmpSet, searchDate, insteadObj,wbsId,expandConfigMap);
        //处理产出率
        globalTmpSet = MaintainOutputByRatioHelper.execute(globalTmpSet, expandConfigMap, demandCount, searchDate);
        DataSet globalDataSet = null; //第一层数据

        // The copy is needed because both globalTmpSet and the copy are closed in the finally
        // block. Only the filtered or copied result survives.
        DataSet globalTmpSet1 = globalTmpSet.copy();
        try {
            // With isLeaf "true", only rows whose randomId column equals 'leaf' are kept;
            // otherwise all rows are kept.
            if ("true".equals(isLeaf)) {
                globalDataSet = globalTmpSet1.filter(" randomId = 'leaf' ");

            } else {
                globalDataSet = globalTmpSet1.copy();
            }
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        } finally {
            globalTmpSet.close();
            globalTmpSet1.close();
        }

        // rowMeta is taken before the conversion and reused for every builder and DataSet created
        // later, so all levels share the first level's column layout.
        RowMeta rowMeta = globalDataSet.getRowMeta();
        // 将数据集转换成LIST
        List<Map<String, Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
        // Feature-type rows become one row per material of that type, limited to matIdSet.
        // getQtyEntry must then load ladder rows into qtyEntrymap before firstLevelCommonUsed
        // reads them through getQtyEntryCommonused.
        if (isConvent) {
            firstLevelList = featureTypeToMat(firstLevelList, matIdSet);
        }
        // 将分业数据取出
        getQtyEntry(firstLevelList);

        //反查定位展开配置 产出数量 第一层数据处理
        firstLevelList = dealFirstLevelDataExt(firstLevelList, rowMeta, searchDate);

        //第一层数据变更为总需求的值
        globalDataSet = firstLevelCommonUsed(firstLevelList, rowMeta);

        // An empty first level has nothing to expand. The first-level DataSet is returned as it
        // is, with no showType handling and no afterExpandExt call.
        if (firstLevelList != null && !firstLevelList.isEmpty()) {


            //开启一个新的线程执行数据集的查询
            ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());

            // builder collects every child row of every level. It starts empty with the
            // first-level layout; the first level itself is merged back only by getShowData for
            // showType A.
            Algo algo = Algo.create(this.getClass().getName());
            //新的层级-entryId
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);


            // 第一层时递归函数
            try {
                // A copy is passed because getEntryDataSet always closes the DataSet it receives,
                // and globalDataSet must stay open for the showType branches.
                builder = getEntryDataSet(allDataFilter, builder, globalDataSet.copy(), exec, 0, searchDate, insteadNum, bomVerId,wbsId);
            } catch (MoreLevleException e) {
                logger.info(e.toString());
                ErrorCode errorCode = new ErrorCode("mmc.pdm.searchDeadCycle", ResManager.loadKDString("查询目标出现死循环。", "BomBackwardSearchBusiness_1", "mmc-pdm-business", new Object[0]));
                throw new KDBizException(e, errorCode, new Object[]{e.getMessage()});
            } catch (Exception e) {
                logger.info(e.toString());
                throw e;
            } finally {
                try {
                    // shutdown lets tasks already submitted finish. The wait blocks this call for
                    // at most 5 minutes, and a failed wait is only logged.
                    exec.shutdown();
                    exec.awaitTermination(5, TimeUnit.MINUTES);
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }

            }

            // Holds the child rows of all levels produced by the recursion.
            DataSet searchDataSet = builder.build();

            // showType selects the result. A is the first level plus all expanded rows in orderNo
            // order. B is the first level only. C is the last-level rows grouped by
            // getShowTogeterItems with commonused summed and sorted by materialId. Any other value
            // leaves retDataSet null.
            if ("A".equals(showType)) {
                //查询所有层级分录的数据，然后根据关系合并
                retDataSet = getShowData(globalDataSet, searchDataSet, searchDate);
            } else if ("B".equals(showType)) {
                //第一层的被替代物料
                retDataSet = globalDataSet.copy();
                globalDataSet.close();
                searchDataSet.close();
            } else if ("C".equals(showType)) {
                //汇总数据
                String showItems = getShowTogeterItems();

                // Reads lastDataSetMap and lastDataSetList, which the recursion fills, so it must
                // run after getEntryDataSet. It also fills lastLevelIds for getLastIds.
                DataSet lastLevelDataSet = getLastLevelSet(globalDataSet);

                // 分组
                retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).
                                sum("commonused").
                                finish().orderBy(new String[]{"materialId"});
                lastLevelDataSet.close();
                globalDataSet.close();
                searchDataSet.close();
            }
            // The last level's set is read only above; it is released here and not left for a
            // later search of this instance.
            DataSet lastLevel = lastDataSetMap.remove("lastLevel2");
            if (lastLevel != null) lastLevel.close();

            //判断是否有自定义查询操作
            return afterExpandExt(retDataSet, showType, searchDate);
        } else {
            return globalDataSet;
        }

    }

    /**
     * 修改第一层数据的常用数量,显示界面使用
     */
    public DataSet firstLevelCommonUsed(List<Map<String, Object>> firstLevelList, RowMeta rowMeta) {
        // Rows are changed in place and each one gets a new randomId, so first-level rows no
        // longer share the query's UUID. The randomIds of child rows later extend this value with
        // a dash and a new hex string.
        List<Map<String, Object>> retList = new ArrayList<>();
        int size = firstLevelList.size();
        for (int i = 0; i < size; i++) {
            UUID uuid = UUID.randomUUID();
            String randomId = uuid.toString().replace("-", "");

            Map<String, Object> firstLevelMap = firstLevelList.get(i);
            BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator"); // 分子
            BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap.get("entryqtydenominator"); //分母
            BigDecimal childEntryQtyFixscrap = (BigDecimal) firstLevelMap.get("entryfixscrap"); //固定损耗
            BigDecimal childEntryQtyScraprate = (BigDecimal) firstLevelMap.get("entryscraprate"); // 损耗率
            String issolid = (String) firstLevelMap.get("issolid");
            // entry_Id is cast straight to long, so it must be present and not null in every row.
            long childEntryId = (long) firstLevelMap.get("entry_Id");
            String entryqtytype = (String) firstLevelMap.get("entryqtytype");
            firstLevelMap.put("randomId", randomId);

            BigDecimal childCommonused = BigDecimal.ZERO;
            // Type C (ladder) uses demandCount as the parent quantity to pick a range from
            // qtyEntrymap. Type B divides the numerator by the denominator without using
            // demandCount, so a demandCount of 10 has no effect on it, and marks the row fixed.
            // Any other type keeps the commonused the query computed as
            // demandCount*numerator/denominator.
            if ("C".equals(entryqtytype)) {
                //分值例：分子/分母。根据是否阶段固定数量计算常用数量
                Map<String, Object> retQtyMap = getQtyEntryCommonused(childEntryId, demandCount,
                        childEntryQtyNumerator, childEntryQtyDenominator);
                childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator"); // 分子
                childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator"); //分母
                childEntryQtyFixscrap = (BigDecimal) retQtyMap.get("entryfixscrap"); //固定损耗
                childEntryQtyScraprate = (BigDecimal) retQtyMap.get("entryscraprate"); // 损耗率
                issolid = (String) retQtyMap.get("issolid");
                childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("entryfixscrap", childEntryQtyFixscrap);
                firstLevelMap.put("entryscraprate", childEntryQtyScraprate);
                firstLevelMap.put("issolid", issolid);
                firstLevelMap.put("commonused", childCommonused);
                // isFixed '0' lets the children of this row scale from its quantity. '1' makes
                // DateSetTask copy this row's quantity down unchanged.
                firstLevelMap.put("isFixed", "0");
                retList.add(firstLevelMap);
            }else if("B".equals(entryqtytype)){
                // 固定数量
                childCommonused = MMCUtils.divide(childEntryQtyNumerator,childEntryQtyDenominator);
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("commonused", childCommonused);
                firstLevelMap.put("isFixed", "1");
                retList.add(firstLevelMap);
            }else {
                retList.add(firstLevelMap);
            }
        }

        // parseToDataSet receives this instance and the original rowMeta, so the rebuilt set has
        // the query's columns.
        return MMCUtils.parseToDataSet(this, retList, rowMeta);
    }

    /**
     * Both inputs are closed after the union. Sorting by orderNo places each child after its
     * parent, because a child's orderNo is the parent's orderNo with more text appended, and in
     * text order a string sorts before any string it is a prefix of.
     */
    public DataSet getShowData(DataSet globalDataSet, DataSet searchDataSet, Date searchDate) {
        // 取分录
        DataSet retDataSet = searchDataSet.union(globalDataSet);

        searchDataSet.close();
        globalDataSet.close();
        retDataSet = retDataSet.orderBy(new String[]{"orderNo asc"});
        return retDataSet;
    }

    /**
     * 递归函数
     * <p>
     * globalDataSet:主物料entry_Id分录数据集合
     * level:层级
     *
     * @throws MoreLevleException
     */
    public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter, DataSetBuilder builder,
                                          DataSet globalDataSet, ExecutorService exec, int level, Date searchDate, QFilter insteadNum, long bomVerId, Long wbsId)
            throws Exception {

        try {

            // level counts recursive calls. getDataSet passes 0, so the first expansion runs with
            // level 1 and DateSetTask labels its rows as level 2.
            level++;
            // A fixed cap of 30 that applies whatever levelCount is.
            if (level > 30) {
                throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomBackwardSearchBusiness_5", "mmc-pdm-business", new Object[0]));
            }
            // With levelCount 3, the third call returns here, so rows labelled up to level 3 are
            // built. With 30 this return comes before the cap can fire, and a value above 30 or
            // below 1 leaves only the cap. A timeout also ends the descent, but it returns the
            // rows built so far instead of null.
            if (level == levelCount) {//如果到达指定层 则返回
                return builder;
            }

            //超过时间则不查询
            if(isTimeout()) return builder;

            // The layout of this level's input becomes the layout of the child builder, so every
            // level keeps the first level's columns.
            RowMeta rowMeta = globalDataSet.getRowMeta();

            //任务数据缓存(缓存异步任务)
            List<FutureTask<List<Map<String, Object>>>> taskList = new ArrayList<>(50);

            // First pass over a copy: collect the BOM material ids of the rows the plugin allows
            // to expand. A material id of 0 or less stops the search with that BOM's number.
            Set<Long> mids = new HashSet<>(1024);

            DataSet tmpGLDataSet=globalDataSet.copy();
            try{
                while (tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();
                    if (tmpRow == null) continue;
                    long materialId = tmpRow.getLong("materialId");
                    if(materialId<=0){
                        String number = tmpRow.getString("number");
                        throw new KDBizException(ResManager.loadKDString("BOM“%s”对应主物料出现空值。", "BomBackwardSearchBusiness_3", "mmc-pdm-business", new Object[]{number}));
                    }
                    //判断下层是否需要继续反查
                    if(!isNextExpandExt(tmpRow, searchDate)) continue;

                    mids.add(materialId);
                }
                //没有可展开的数据
                if (mids.size() <= 0) {
                    // When no row can be expanded, this call ends here and the rows are not added
                    // to lastDataSetList.
                    return builder;
                }


            }catch(Exception e) {
                logger.info("查询失败：" + e.getMessage());
                throw e;
            }finally {
                tmpGLDataSet.close();
            }


            // 循环得到的哪些是对应的是原材料时，则不在循环
            UUID uuid = UUID.randomUUID();

            // The next level is the BOM entries whose component is one of these materials, plus
            // the entries whose feature type belongs to the configuration schemes of these
            // materials. Both queries share one UUID. The result then gets the same
            // expansion-config and output-ratio processing as the first level, with the
            // replacement number read back from insteadNum's value.
            QFilter material = new QFilter("entry.entrymaterialid", "in", mids);
            DataSet leverDataOfMat = getLeverDate(ArrayUtils.add(allDataFilter, material), uuid);
            DataSet leverData = leverDataOfMat;
            //处理特征类型物料
            Set<Long> featureIds = getFeatureTypeByMat(mids);
            if (featureIds.isEmpty() == false) {
                QFilter featureType = new QFilter("entry.featuretype", "in", featureIds);
                DataSet leverDataOfType = getLeverDate(ArrayUtils.add(allDataFilter, featureType), uuid);

                leverData = leverDataOfMat.union(leverDataOfType);
                leverDataOfType.close();
                leverDataOfMat.close();
            }

            //反查定位单层展开配置过滤
            leverData = BOMExpandConfigBusiness.backFilterByExpandConfig(leverData, searchDate, Long.parseLong(insteadNum.getValue() + ""),wbsId,expandConfigMap);
            //处理产出率
            leverData = MaintainOutputByRatioHelper.execute(leverData, expandConfigMap, demandCount, searchDate);

            // childLeverBuild collects only this level's child rows, and they become the input of
            // the next call.
            Algo algo = Algo.create(this.getClass().getName());
            //新的层级-entryId
            DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);

            //将线程计数提取到参数表中
            int threadCount = PdmParamSetHelper.getIntParamValue("bombacksearch-thread-count");
            //将用得到的线程启动方式也提取到参数表中
            boolean threadLocal = PdmParamSetHelper.getBooleanParamValue("bombacksearch-thread-local");
            int lastListSize = lastDataSetList.size();

            // With threadLocal true, each DateSetTask runs inline on this thread. With false,
            // tasks go to exec and are collected every threadCount submissions, so threadCount
            // must not be zero there because it is the divisor of the modulus.
            try {
                // An empty list means none of these materials is used as a component anywhere. The
                // parent rows are not recorded in lastDataSetList on this path, and leverData is
                // still closed in the finally block.
                List<Map<String, Object>> childList = MMCUtils.parseToList(leverData);
                if(childList.isEmpty())
                    return builder;

                // Feature-type entries become one row per material, limited to the current parent
                // materials, so a feature type only yields rows for materials that are in mids.
                childList = featureTypeToMat(childList,mids);

                // Ladder rows for type C entries must be in qtyEntrymap before the tasks call
                // getQtyEntryCommonused.
                getQtyEntry(childList);

                boolean isNewVsersionMode = isNewVersionMode();
                // Indexes child entries by component material, config code, aux property and
                // version. Each parent row builds the same key below from its BOM material,
                // pconfigCode, auxproperty and version, for example "1001_0_0_5".
                Map<String, List<Map<String, Object>>> childDataMap = buildMap(childList);

                // The second pass needs a new copy, because the first copy has been read to the
                // end and closed.
                tmpGLDataSet=globalDataSet.copy();
                while (tmpGLDataSet.hasNext()) {
                    // 判断是否有递归
                    Row tmpRow = tmpGLDataSet.next();
                    // isRepeatBom throws by itself when a BOM id repeats in longnumber; whenever
                    // it returns normally, it returns false.
                    if (isRepeatBom(tmpRow)) {
                        throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomBackwardSearchBusiness_5", "mmc-pdm-business", new Object[0]));
                    }

                    //判断下层是否需要继续反查
                    if(!isNextExpandExt(tmpRow, searchDate)) continue;

                    long entrymaterialId = tmpRow.getLong("materialId");
                    long entryConfigCode = tmpRow.getLong("pconfigCode");
                    long entryauxproperty = tmpRow.getLong("auxproperty");
                    long entryversion = tmpRow.getLong("version");
                    //新版本匹配模式
                    if (isNewVsersionMode) {
                        // In version mode B the version is set to 0 on both sides, so a parent
                        // matches child entries of any version.
                        entryversion = 0L;
                    }
                    String keyString=buildKeyString(entrymaterialId,entryConfigCode,entryauxproperty,entryversion);
                    List<Map<String, Object>> newChildList = childDataMap.get(keyString);
                    if (newChildList != null && !newChildList.isEmpty()) {
                        if(threadLocal){

                            // Runs the task on this thread. Its rows go into builder directly and
                            // into childLeverBuild through the returned set.
                            DateSetTask dateSetTask = new DateSetTask( newChildList, tmpRow, level,insteadNum,wbsId,searchDate);
                            DataSet childTmpData = getLocalResult(dateSetTask, rowMeta, builder);
                            while(childTmpData.hasNext()){
                                childLeverBuild.append(childTmpData.next());
                            }
                            childTmpData.close();
                        }else{
                            FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(
                                    new DateSetTask( newChildList, tmpRow, level,insteadNum,wbsId,searchDate));
                            // 将各个线程生成的数据集放到集合中，遍历时循环出来并union
                            taskList.add(ft);
                            // 新线程的执行
                            exec.submit(ft);
                            // Every threadCount submissions the batch is drained. getThreadResult
                            // waits on each future in order, so no more than threadCount submitted
                            // tasks are pending at once.
                            if(taskList.size()%(threadCount) == 0){
                                DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
                                while(childTmpData.hasNext()){
                                    childLeverBuild.append(childTmpData.next());
                                }
                                taskList.clear();
                                childTmpData.close();
                            }
                        }
                    } else {
                        // No entry uses this parent under the same key, so its chain ends here.
                        // The row is kept for getLastLevelSet.
                        lastDataSetList.add(tmpRow);
                    }
                }
            } catch (Exception e) {
                logger.info("查询失败：" + e.getMessage());
                throw e;
            } finally {
                // Closes the copy and leverData whether the loop finishes, returns early on an
                // empty list, or throws.
                tmpGLDataSet.close();
                leverData.close();
            }

            // Drains the last, partial batch. With threadLocal the list stays empty, so nothing is
            // waited on.
            if(!threadLocal){
                DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
                while(childTmpData.hasNext()){
                    childLeverBuild.append(childTmpData.next());
                }
                taskList.clear();
                childTmpData.close();
            }

            DataSet childLeverData = childLeverBuild.build();

            // A level with no child rows ends the recursion. Below the first level it is the
            // lastLevel2 set, so its rows are taken from there and not again from lastDataSetList.
            if (childLeverData.hasNext()==false) {
                if (level > 1) lastDataSetList.subList(lastListSize, lastDataSetList.size()).clear();
                childLeverData.close();
                return builder;
            }
            DataSet nextleverData = childLeverData.copy();
            if(childLeverData!=null) childLeverData.close();

            // 递归调用
            if (nextleverData != null && nextleverData.hasNext()) {
                try {
                    // nextLevelDataSet is stored under lastLevel2 before recursing. Deeper calls
                    // overwrite it and close the set it held, so it ends up holding the last
                    // non-empty level. A further copy goes to the recursive call because that call
                    // closes its input.
                    DataSet nextLevelDataSet = nextleverData.copy();
                    // 更新上级字段

                    DataSet lastLevel = lastDataSetMap.put("lastLevel2", nextLevelDataSet);
                    if (lastLevel != null) lastLevel.close();

                    builder = getEntryDataSet(allDataFilter, builder, nextLevelDataSet.copy(), exec, level, searchDate, insteadNum, bomVerId,wbsId);
                } catch (Exception e) {
                    logger.info("查询失败：" + e.getMessage());
                    throw e;
                } finally {
                    nextleverData.close();
                }

            }
        } catch (Exception e) {
            logger.info("查询失败：" + e.getMessage());
            throw e;
        }finally {
            // The input DataSet is closed here in every case, so callers must pass a copy they do
            // not need afterwards.
            globalDataSet.close();
        }
        return builder;
    }

    /**
     * Calls the task directly. A null result, meaning no child matched, adds nothing and returns
     * an empty set with rowMeta's layout.
     */
    private  DataSet getLocalResult(DateSetTask dateSetTask, RowMeta rowMeta, DataSetBuilder builder) throws Exception{
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);
        try {
            if (dateSetTask != null) {
                List<Map<String, Object>> childList = dateSetTask.call();

                if (childList != null) {
                    curbuilder = unionDataChild(childList, rowMeta, builder, curbuilder);
                }
            }
        }catch(Exception e){
            logger.error(e);
            throw e;
        }
        return curbuilder.build();
    }

    /**
     * Blocks on each future in list order. A task failure comes out of get as an
     * ExecutionException and is rethrown after logging.
     */
    private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList,  RowMeta rowMeta,DataSetBuilder builder) throws Exception{

        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);

        for (int i = 0; i < taskList.size(); i++) {
            FutureTask<List<Map<String, Object>>> futureTask = taskList.get(i);

            if (futureTask != null) {
                try {
                    List<Map<String, Object>> childList = futureTask.get();

                    if (childList != null) {
                        curbuilder = unionDataChild(childList, rowMeta, builder, curbuilder);
                    }
                }catch(Exception e){
                    logger.error(e);
                    throw e;
                }
            }
        }

        return curbuilder.build();
    }

    /**
     * 合并子数据集
     */
    public DataSetBuilder unionDataChild(List<Map<String, Object>> childList, RowMeta rowMeta, DataSetBuilder builder, DataSetBuilder curbuilder) {
        // Each map becomes an array in rowMeta field order and is appended to both the run-wide
        // builder and this batch's curbuilder. A field missing from the map becomes null.
        if (!childList.isEmpty()) {
            String[] names = rowMeta.getFieldNames();
            for (int i = 0; i < childList.size(); i++) {
                Map<String, Object> map = childList.get(i);
                Object[] objArray = new Object[map.size()];
                for (int k = 0; k < names.length; k++) {
                    objArray[k] = map.get(names[k]);
                }

                builder.append(objArray);
                curbuilder.append(objArray);
            }
        }

        return curbuilder;
    }

    /**
     * 根据是否阶梯固定数量获取 数量、固定损耗、损耗率
     */
    public Map<String, Object> getQtyEntryCommonused(long entryId, BigDecimal parentCommonused, BigDecimal entryNumerator,
                                                     BigDecimal entryDenominator) {

        // Without ladder rows for entryId the quantity is 1, and the returned map carries only the
        // quantity and ratio keys. Callers then read null for entryfixscrap, entryscraprate and
        // issolid.
        BigDecimal childCommonused = BigDecimal.ONE;
        Map<String, Object> retMap = new HashMap<>(100);
        List<JSONObject> list = qtyEntrymap.get(entryId);
        // 没有设置阶梯固定数量
        if (list == null) {
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;
        }
        // Takes the first ladder row whose range holds the parent quantity, with the start
        // included and the end excluded. For a range of 0 to 10, a quantity of 9.5 matches and 10
        // does not.
        JSONObject bomQtyObj = null;
        //根据数量所在区间，回填数量对应的系数。
        for (int i = 0; i < list.size(); i++) {
            JSONObject bomObj = list.get(i);
            BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal endtqty = bomObj.getBigDecimal("qtyentrybatchendqty");
            //最小值<=数量<最大值
            if (startqty.compareTo(parentCommonused) <= 0 && endtqty.compareTo(parentCommonused) > 0) {
                bomQtyObj = bomObj;
                break;
            }
        }
        // When no range matches, the entry's own numerator and denominator are passed with the
        // parent quantity to MMCUtils.multiplyAndDivide, and the map again lacks the scrap keys.
        if (bomQtyObj == null) {
            childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator, entryDenominator);

            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;

        }
        //数量、固定损耗、损耗率
        BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
        BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
        BigDecimal qtyentryfixscrap = bomQtyObj.getBigDecimal("qtyentryfixscrap");
        BigDecimal qtyentryscraprate = bomQtyObj.getBigDecimal("qtyentryscraprate");
        boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");
        //阶段固定
        if (isstepfix) {
            // A step-fixed range ignores the parent quantity: the quantity is the range's
            // numerator divided by its denominator, and issolid is "true".
            childCommonused = MMCUtils.divide(qtyentryqtynumerator, qtyentryqtydenominator);

            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", qtyentryqtynumerator);
            retMap.put("entryDenominator", qtyentryqtydenominator);
            retMap.put("entryfixscrap", qtyentryfixscrap);
            retMap.put("entryscraprate", qtyentryscraprate);
            retMap.put("issolid", "true");

            return retMap;

        }

        // Otherwise the range's ratio and the parent quantity go to MMCUtils.multiplyAndDivide,
        // together with the range's scrap values, and issolid is "false".
        childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, qtyentryqtynumerator, qtyentryqtydenominator);

        retMap.put("childCommonused", childCommonused);
        retMap.put("entryNumerator", qtyentryqtynumerator);
        retMap.put("entryDenominator", qtyentryqtydenominator);
        retMap.put("entryfixscrap", qtyentryfixscrap);
        retMap.put("entryscraprate", qtyentryscraprate);
        retMap.put("issolid", "false");
        return retMap;
    }

    /**
     * 查询所有阶段固定的BOM分录信息
     */
    public void getQtyEntry(List<Map<String, Object>> levelList) {
        //如果没有数据，则返回
        if (levelList == null)
            return;

        // Only type C entries need ladder rows. A null list, or a list with no type C rows,
        // returns without querying.
        Set<Long> entryIdSet = new HashSet<>(100);

        // 将阶段固定的entryId取出
        for (int i = 0; i < levelList.size(); i++) {
            Map<String, Object> childMap = levelList.get(i);
            String entryqtytype = String.valueOf(childMap.get("entryqtytype"));
            // entry_Id must be present, because toString is called on it.
            long entryId = Long.parseLong(childMap.get("entry_Id").toString());
            if ("C".equals(entryqtytype)) {
                entryIdSet.add(entryId);
            }
        }
        if (entryIdSet.isEmpty()) {
            return;
        }

        // The text form of the id set becomes the IN list, so [11, 12] turns into (11, 12). The
        // values are longs, so the text contains only digits, commas and spaces.
        String entryIdSetStr = entryIdSet.toString();
        entryIdSetStr = entryIdSetStr.replace('[', '(');
        entryIdSetStr = entryIdSetStr.replace(']', ')');

        StringBuilder sql = new StringBuilder(
                "select fbatchstartqty as qtyentrybatchstartqty ");
        sql.append(",fbatchendqty as qtyentrybatchendqty");
        sql.append(",fisstepfix as qtyentryisstepfix");
        sql.append(",fqtynumerator as qtyentryqtynumerator");
        sql.append(",fqtydenominator as qtyentryqtydenominator");
        sql.append(",ffixscrap as qtyentryfixscrap");
        sql.append(",fscraprate as qtyentryscraprate");
        sql.append(",fentryid as entryId");
        sql.append(" from t_pdm_mftbomqtyentry ");
        sql.append(" where fentryid in ");
        sql.append(entryIdSetStr);

        // Reads t_pdm_mftbomqtyentry through the scm route. Results come back only through
        // qtyEntrymap: each row is appended under its entry id, and the map is shared by every
        // level of the run.
        DBRoute baseDataDBRoute = new DBRoute("scm");
        DB.query(baseDataDBRoute, sql.toString(),
                // 重新对list赋值
                new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        // 遍历查询数据
                        while (rs.next()) {
                            long entryId = rs.getLong("entryId");
                            BigDecimal qtyentrybatchstartqty = rs.getBigDecimal("qtyentrybatchstartqty");
                            BigDecimal qtyentrybatchendqty = rs.getBigDecimal("qtyentrybatchendqty");
                            boolean qtyentryisstepfix = rs.getBoolean("qtyentryisstepfix");
                            BigDecimal qtyentryqtynumerator = rs.getBigDecimal("qtyentryqtynumerator");
                            BigDecimal qtyentryqtydenominator = rs.getBigDecimal("qtyentryqtydenominator");
                            BigDecimal qtyentryfixscrap = rs.getBigDecimal("qtyentryfixscrap");
                            BigDecimal qtyentryscraprate = rs.getBigDecimal("qtyentryscraprate");
                            JSONObject json = new JSONObject();
                            json.put("qtyentrybatchstartqty", qtyentrybatchstartqty);
                            json.put("qtyentrybatchendqty", qtyentrybatchendqty);
                            json.put("qtyentryisstepfix", qtyentryisstepfix);
                            json.put("qtyentryqtynumerator", qtyentryqtynumerator);
                            json.put("qtyentryqtydenominator", qtyentryqtydenominator);
                            json.put("qtyentryfixscrap", qtyentryfixscrap);
                            json.put("qtyentryscraprate", qtyentryscraprate);
                            List<JSONObject> list = qtyEntrymap.get(entryId);
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            list.add(json);
                            qtyEntrymap.put(entryId, list);
                        }
                        rs.close();
                        return null;
                    }
                });
    }

    /**
     * 特征类型转成物料
     *
     * @param dataMapList 未处理前的数据集合
     * @param matIdSet    过滤物料ID的集合，空则不过滤
     */
    public List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList, Set<Long> matIdSet) {
        // Null or empty input is returned unchanged.
        if (dataMapList == null || dataMapList.isEmpty()) {
            return dataMapList;
        }

        //获取数据中固定类型的数据ID集合
        Set<Long> featureTypeSet = new HashSet<>(16);
        int size = dataMapList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = dataMapList.get(i);
            String entryType = String.valueOf(dataMap.get("entrytype"));
            //固定类型
            if ("B".equals(entryType)) {
                // Entry type B marks a feature-type entry, and its featuretype id is collected for
                // the scheme lookup.
                Object featureTypeObj = dataMap.get("featuretype");
                long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
                featureTypeSet.add(featureTypeId);
            }
        }
        if (featureTypeSet.isEmpty()) {
            //无特征类型数据
            return dataMapList;
        }

        //通过特性配置，获取特征物料ID信息。
        Set<Long> featureMatIdSet = new HashSet<>(16);

        //按特征类型分组物料ID
        Map<Long, Set<Long>> map = new HashMap<>(4);

        // For each collected feature type, the configuration schemes give its materials. A
        // material is kept under its type only when matIdSet contains it, so with a null matIdSet
        // every type maps to an empty set and its rows are dropped later. All materials still go
        // to featureMatIdSet for the base-unit lookup.
        QFilter filter = new QFilter("featureinfo.featuretype", "in", featureTypeSet);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_proconfigscheme",
                "materielnum,featureinfo.featuretype featureTypeId", new QFilter[]{filter}, null);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long material = row.getLong("materielnum");
                long featureTypeId = row.getLong("featureTypeId");
                Set<Long> set = map.get(featureTypeId);
                if (set == null) {
                    set = new HashSet<>(16);
                }
                if (matIdSet != null && matIdSet.contains(material)) {
                    set.add(material);
                }
                map.put(featureTypeId, set);
                featureMatIdSet.add(material);
            }
        }

        //查找物料基本单位信息
        Map<Long, Map<String, Object>> retMatMap = getFeatureTypeMaterial(featureMatIdSet);


        return createFeatureTypeEntry(dataMapList, map, retMatMap);
    }

    /**
     * 读取指定物料基本信息
     *
     * @param matIdSet
     * @return
     */
    private Map<Long, Map<String, Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
        // Returns only materials with status C and enable 1, keyed by id with number and baseunit.
        // A material missing here is skipped by loadFeatureType.
        if (matIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Map<String, Object>> retMatMap = new HashMap<>(matIdSet.size());

        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter useQFilter = new QFilter("enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "bd_material", "id,number,baseunit", new QFilter[]{filter.and(statusQFilter).and(useQFilter)}, null);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long matId = row.getLong("id");
                String matNum = row.getString("number");
                long baseUnit = row.getLong("baseunit");
                Map<String, Object> matMap = new HashMap<>(16);
                matMap.put("number", matNum);
                matMap.put("baseunit", baseUnit);

                retMatMap.put(matId, matMap);
            }
        }
        return retMatMap;
    }


    /**
     * 根据展开物料集合扩展特征物料数据
     *
     * @param dataMapList
     * @param map
     * @param matMap
     * @return
     */
    private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList, Map<Long, Set<Long>> map, Map<Long, Map<String, Object>> matMap) {
        // With a null list or map, the input list itself is returned. Otherwise non-B rows pass
        // through in order, and each B row is replaced by its per-material copies, or dropped when
        // its type is 0 or has no material set.
        List<Map<String, Object>> retLiist = Collections.synchronizedList(new ArrayList<>(100));
        if (dataMapList == null || map == null) {
            return dataMapList;
        }

        for (int i = 0; i < dataMapList.size(); i++) {
            Map<String, Object> dataMap = dataMapList.get(i);
            String entryType = String.valueOf(dataMap.get("entrytype"));
            Object featureTypeObj = dataMap.get("featuretype");
            // 物料为普通物料
            if (!("B".equals(entryType))) {
                retLiist.add(dataMap);
                continue;
            }
            long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
            if (featureTypeId == 0 && "B".equals(entryType)) {
                continue;
            }

            //从MAP中获取指定的物料集合
            Set<Long> matSet = map.get(featureTypeId);
            if (matSet == null) {
                continue;
            }

            //从物料集合MAP中读取基本信息。
            loadFeatureType(retLiist, matSet, dataMap, matMap);
        }
        return retLiist;
    }

    private void loadFeatureType(List<Map<String, Object>> retLiist, Set<Long> matSet, Map<String, Object> dataMap, Map<Long, Map<String, Object>> matMap) {

        // Reserves one new entry id per material in advance. The index advances only when a copy
        // is made, so skipped materials leave ids unused.
        ORM orm = ORM.create();
        long[] newEntryIds = orm.genLongIds("pdm_mftbom.entry", matSet.size());
        int i = 0;
        for (long entryMatId : matSet) {
            Map<String, Object> matObj = matMap.get(entryMatId);
            if (matObj == null) {
                continue;
            }
            Object baseUnit = matObj.get("baseunit");

            //复制对应的数据
            Map<String, Object> newMap = MMCUtils.mapCopy(dataMap);
            if (newMap == null || newMap.isEmpty()) {
                continue;
            }
            long newEntryId = newEntryIds[i++];
            // Both the material id column and the material name column get the material id, the
            // same way the query fills entrymaterialname.
            newMap.put("entrymaterialId", entryMatId);
            newMap.put("entrymaterialname", entryMatId);

            // The orderNo prefix built from bomId and seq is replaced by the new entry id and seq.
            // With bomId 500, seq "3" and new id 900, "5003" becomes "9003", so the copies get
            // distinct order numbers.
            String orderNo = String.valueOf(newMap.get("orderNo").toString());
            String bomId = String.valueOf(newMap.get("bomId").toString());
            String seq = String.valueOf(newMap.get("seq").toString());
            String olderOrderNo = bomId + seq;
            String newOrderNo = newEntryId + seq;
            orderNo = orderNo.replace(olderOrderNo, newOrderNo);

            newMap.put("orderNo", orderNo);

            newMap.put("entry_Id", newEntryId);
            newMap.put("unit", baseUnit);
            retLiist.add(newMap);
        }
    }


    /**
     * 判断循环出的BOM父子材料是否相等（如果相等）
     * longnumber里面是否还存在id
     */
    public boolean isRepeatBom(Row row) {
        // Always returns false when it returns. A repeat instead ends in a KDBizException naming
        // the component material's number, or an empty name when no such material is found.
        boolean retFlag = false;

        // A repeat is detected when the id text appears at two different positions. For example,
        // "45" in "12-45-45" gives indexOf 3 and lastIndexOf 6.
        String longnumber = row.getString("longnumber");
        long parentId = row.getLong("id");

        String lastEntryId = String.valueOf(parentId);
        //获取最后的id的位置 没找到 则返回 -1
        int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
        //id在longnumber中出现多次则说明存在循环
        if (longnumber.indexOf(lastEntryId) < lastEntryIndex) {
            // 死循环,直接抛异常
            QFilter filter = new QFilter("id", "=", row.getLong("entrymaterialId"));
            DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin",
                    "bd_material", "id,number", new QFilter[]{filter}, null);
            try {
                if (materialMtfDataSet.hasNext()) {
                    Row tmpRow = materialMtfDataSet.next();
                    String number = tmpRow.getString("number");
                    //出现循环递归
                    throw new KDBizException(String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BomBackwardSearchBusiness_4", "mmc-pdm-business", new Object[0]), number));
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BomBackwardSearchBusiness_4", "mmc-pdm-business", new Object[0]), ""));
                }

            } catch (Exception e) {
                logger.info("数据出现死循环或者查询报错", e);
                throw e;
            } finally {
                materialMtfDataSet.close();
            }
        }
        return retFlag;
    }


    /**
     * 查询特征类型的特征物料集合
     *
     * @param matIdSet 物料ID集合
     * @return
     */
    public Set<Long> getFeatureTypeByMat(Set<Long> matIdSet) {
        // Returns the feature types of all configuration schemes whose material is in matIdSet,
        // skipping 0. An empty result means getEntryDataSet runs no feature-type query.
        Set<Long> featureTypeSet = new HashSet<>(16);
        QFilter matFilter = new QFilter("materielnum", "in", matIdSet);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme", "id,featureinfo.id as entryid,featureinfo.featuretype as featuretype", new QFilter[]{matFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long featuretype = row.getLong("featuretype");
                if (featuretype == 0) {
                    continue;
                }
                featureTypeSet.add(featuretype);
            }
        }

        return featureTypeSet;
    }

    /**
     * 查询当前特征类型下的所有特征物料
     *
     * @param featureTypeId 特征类型ID
     * @return
     */
    public Set<Long> getFeatureTypeByMat(long featureTypeId) {
        // Returns the materials of every scheme with this feature type; duplicates collapse in the
        // set.
        Set<Long> matIdSet = new HashSet<>(64);
        QFilter typeFilter = new QFilter("featureinfo.featuretype", "=", featureTypeId);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme", "id,materielnum", new QFilter[]{typeFilter}, null);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long matId = row.getLong("materielnum");
                matIdSet.add(matId);
            }
        }

        return matIdSet;
    }

    /**
     * 支持 替代暂不可用的逻辑
     *
     * @param bomLevel 层级
     */
    public String getSelectItems(String bomLevel) {
        // These aliases are the column contract for the whole class. Later code reads them by
        // name: DateSetTask, buildMap, the grouping fields and unionDataChild. A renamed alias
        // therefore has to change in every one of those readers.
        StringBuilder sb = new StringBuilder();
        // 值,层级,编码,版本，分录id,物料id,材料名称
        sb.append(" concat('',entry.seq) entrySeq");
        // id and entryId are text with a leading '-', so BOM 500 gives "-500". DateSetTask appends
        // the child's id text to longnumber and orderNo.
        sb.append(",concat('-',id) id");

        //bomId
        sb.append(",id as bomId ");
        sb.append(",number ");
        //用于判断是否展开过了
        sb.append(",version version");
        sb.append(",type");
        sb.append(",auxproperty auxproperty ");

        //残次物料
        sb.append(",newreplaceno ");
        sb.append(",replaceno ");
        sb.append(",headoutputpercent outputratio");
        //WBSid
        sb.append(",wbs ");

        // 查询的是entryId用于展开,使用加减乘除  存物料，方便快速定位到后面需要展开的物料树
        sb.append(",concat('-',entry.id) entryId");
        // 查询的是entry_Id 不是entryId用于子节点的循环递归
        sb.append(",entry.id entry_Id");
        //对齐老包多版本展开
        sb.append(",material materialInfo");

        //物料id
        sb.append(",materialid materialId");
        sb.append(",materialid materialname");
        sb.append(",material.materialattr materialattr");
        sb.append(",configuredcode pconfigCode ");
        //物料
        sb.append(",entry.entrytype entrytype");
        //特征类型
        sb.append(",entry.featuretype featuretype");
        //特征类型名称
        sb.append(",entry.featuretype featuretypename");

        //对齐老包多版本展开
        sb.append(",entry.entrymaterial entrymaterialInfo");
        //子材料的ID
        sb.append(",entry.entrymaterialid entrymaterialId");
        //材料名称不能取值
        sb.append(",entry.entrymaterialid entrymaterialname");
        sb.append(",entry.entrymaterialattr entrymaterialattr");
        //子材料的pconfigCode
        sb.append(",entry.entryconfiguredcode entryConfigCode");
        //单位（基本单位）
        sb.append(",entry.entryunit unit");
        sb.append(",entry.entryversion entryversion");
        // 分子
        sb.append(",entry.entryqtynumerator entryqtynumerator");
        //分母
        sb.append(",entry.entryqtydenominator entryqtydenominator");
        // 固定损耗
        sb.append(",entry.entryfixscrap entryfixscrap");
        //损耗率
        sb.append(",entry.entryscraprate entryscraprate");
        //下拉选择项(A/BC) 怕要区分固定值
        sb.append(",entry.entryqtytype entryqtytype");
        // 是否阶段固定
        sb.append(",\"false\" as issolid");
        //辅助属性
        sb.append(",entry.entryauxproperty entryauxproperty");
        //生效日期
        sb.append(",entry.entryvaliddate entryvaliddate");
        //失效日期
        sb.append(",entry.entryinvaliddate entryinvaliddate");
        // 常用数量
        sb.append(',');
        // demandCount is written into the query text, so commonused starts as
        // demandCount*numerator/denominator. A demand of 2 with numerator 3 and denominator 2
        // gives 3.
        sb.append(demandCount);
        sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused");

        //补上上级的回冲
        sb.append(',');
        // pcommonused is demandCount rounded half-up to 20 decimal places.
        sb.append(demandCount.setScale(20, RoundingMode.HALF_UP));
        sb.append(" pcommonused");

        sb.append(",concat('',entry.seq) bomlevel");
        //层级  list.size+1
        sb.append(",'1' level");
        // 层级（用于判断是否有递归）
        sb.append(",concat('',id) longnumber");
        //层级 LIST长度+1 返显
        sb.append(",concat(concat('',id),entry.seq) orderNo");
        //用于判断排序,主节点的值+该物料的分录序号  排序编码
        sb.append(",concat('',entry.seq) seq");
        //替 指新增字段
        sb.append(",entry.entryisreplace as entryisreplace");
        //替代方案
        sb.append(",entry.entryreplaceplan as entryreplaceplan");
        //替代方案变联副方案
        sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm");
        //替代组
        sb.append(",entry.entryreplacegroup as entryreplacegroup");
        //替代组优先级
        sb.append(",entry.reppriority as reppriority");
        //替代策略
        sb.append(",entry.entryreplacestra as entryreplacestra");
        //替代方式
        sb.append(",entry.entryreplacemethod as entryreplacemethod");
        //替代商品成分号
        sb.append(",entry.entryrepbynum as entryrepbynum");
        //集团替代类
        sb.append(",entry.entrygrouprepclass as entrygrouprepclass");
        //配套替代类
        sb.append(",entry.entrykittingrepclass as entrykittingrepclass");
        //替代比例
        sb.append(",entry.entryreplaceratio as entryreplaceratio");
        //组内比例
        sb.append(",entry.entrybyratio as entrybyratio");

        // First-level rows start with level '1', longnumber as the BOM id text, and orderNo as the
        // BOM id followed by the entry seq, for example "5003" for BOM 500 and seq 3. A plugin may
        // replace the whole list, and getLeverDate then appends randomId, tmpver and isFixed.
        return getSelectItemsExt(sb.toString());
    }

    /**
     * 获取汇总分组字段(多个子节点返回至一行)
     */
    public String getShowTogeterItems() {

        // Grouping keys for showType C. Rows that are equal in all of these fields collapse into
        // one with commonused summed, so adding a field here splits groups further. A plugin may
        // replace the list.
        StringBuilder sb = new StringBuilder();

        sb.append("materialId");
        sb.append(",materialname");
        sb.append(",featuretype");
        sb.append(",materialattr");
        sb.append(",bomId");
        sb.append(",type");
        sb.append(",version");
        sb.append(",auxproperty");
        sb.append(",outputratio");
        sb.append(",entryqtynumerator");
        sb.append(",entryqtydenominator");
        sb.append(",entryqtytype");
        sb.append(",entryauxproperty");
        // 单层展开处理WBS
        sb.append(",tmpver");
        sb.append(",wbs");
        return getShowTogeterItemsExt(sb.toString());
    }

    public List<Object> getMaterialInfo(DynamicObject material) {
        // Returns the ids of bd_materialmftinfo records whose masterid equals the material's id. A
        // null material gives an empty list.
        List<Object> ids = new ArrayList<>();
        if (material == null) {
            return ids;
        }
        long matetialId = material.getLong("id");
        QFilter matetial = new QFilter("masterid", "=", matetialId);
        DynamicObjectCollection materialInfoCol = QueryServiceHelper.query("bd_materialmftinfo", "id", new QFilter[]{matetial});
        for (DynamicObject materialInfo : materialInfoCol) {
            ids.add(materialInfo.get("id"));
        }
        return ids;
    }

    /**
     * 获取最后层级
     *
     * @param globalDataSet
     * @return
     */
    public DataSet getLastLevelSet(DataSet globalDataSet) {
        // Combines the lastLevel2 set with the rows collected in lastDataSetList. When both are
        // empty, a copy of the first-level set is used instead.
        DataSet lastLevelDataSet = lastDataSetMap.get("lastLevel2");

        Algo algo = Algo.create(this.getClass().getName());
        // The builder uses the first level's layout, which matches the rows collected during the
        // recursion.
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());

        for (int i = 0; i < lastDataSetList.size(); i++) {
            Row row = lastDataSetList.get(i);
            builder.append(row);
        }

        DataSet lastLevelSet = builder.build();

        if (lastLevelDataSet == null) {
            lastLevelDataSet = lastLevelSet;
        } else {
            if (lastLevelSet != null) {
                lastLevelDataSet = lastLevelDataSet.union(lastLevelSet);
            }
        }

        if (lastLevelDataSet == null || lastLevelDataSet.isEmpty()) {
            lastLevelDataSet = globalDataSet.copy();
        }
        DataSet tmpDataSet = lastLevelDataSet.copy();
        try {
            while (tmpDataSet.hasNext()) {
                Row row = tmpDataSet.next();
                long materialId = row.getLong("materialId");
                long version = row.getLong("version");
                // The key is the material id text followed directly by the version text, so 1001
                // and 2 give "10012". Keys accumulate in lastLevelIds across calls.
                String lastLevelId = Long.toString(materialId) + Long.toString(version);
                lastLevelIds.add(lastLevelId);
            }
        } finally {
            tmpDataSet.close();
        }

        return lastLevelDataSet;
    }

    /**
     * Returns the live set, which only getLastLevelSet fills.
     */
    public Set<String> getLastIds() {
        return lastLevelIds;
    }

    /**
     * 是否是新版本的版本模式
     * @return
     */
    private boolean isNewVersionMode(){
        // Version mode "B" from the expansion config makes key building ignore versions. Without a
        // config the mode is off.
        if(expandConfigMap != null) {
            String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(expandConfigMap);
            return "B".equals(verConfig);
        }
        return false;
    }
    /**
     * 将子BOM集合转成MAP集合
     * @param childList
     * @return
     */
    private Map<String, List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList) {

        // Each child entry goes into the list for its key, and entries with the same key keep
        // query order. The casts need non-null Long values in the four key fields.
        int size = childList.size();
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<String, List<Map<String, Object>>>(64);
        boolean isNewVsersionMode = isNewVersionMode();
        for (int i = 0; i < size; i++) {
            Map<String, Object> childMap = childList.get(i);
            long childMaterialId = (long) childMap.get("entrymaterialId");
            long childConfigCode = (long) childMap.get("entryConfigCode");
            long auxproperty = (long) childMap.get("entryauxproperty");
            long versionid = (long)childMap.get("entryversion");
            //新版本匹配模式
            if (isNewVsersionMode) {
                versionid = 0L;
            }
            String keyString = buildKeyString(childMaterialId, childConfigCode, auxproperty, versionid);
            List<Map<String, Object>> list = dataMap.get(keyString);
            if (list == null) {
                list = new ArrayList<Map<String, Object>>(16);
            }
            list.add(childMap);
            dataMap.put(keyString, list);
        }
        return dataMap;
    }

    /**
     * 拼装KEY字符串
     * @param childMaterialId
     * @param childConfigCode
     * @param auxproperty
     * @param childVersionId
     * @return
     */
    private String buildKeyString(Long childMaterialId, Long childConfigCode, Long auxproperty,Long childVersionId) {
        // Joins the four values with underscores, so 1001, 0, 0 and 5 give "1001_0_0_5". A null
        // part prints as "null".
        return childMaterialId+ "_"+childConfigCode+ "_"+auxproperty+ "_"+childVersionId;
    }

    /**
     * It is unchecked so it can pass through the recursion; getDataSet turns it into a dead-cycle
     * KDBizException.
     */
    private static class MoreLevleException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public MoreLevleException(String msg) {
            super(msg);
        }

    }

    /**
     * 每次展开的数据做个子任务
     */
    private class DateSetTask implements Callable<List<Map<String, Object>>> {

        /**
         * As an inner, non-static class, call reads lastDataSetList, qtyEntrymap and the plugin
         * proxy of the enclosing search. Tasks running on pool threads therefore share that state.
         */
        private Row row = null;
        private List<Map<String, Object>> childList = null;

        private int level = 0;
        private QFilter insteadNum = null;

        private Long wbsId = 0L;
        private Date searchDate = null;

        public DateSetTask(List<Map<String, Object>> childList, Row row, int level, QFilter insteadNum,Long wbs, Date searchDate) {
            this.childList = childList;
            this.row = row;
            this.level = level;
            this.insteadNum = insteadNum;
            this.wbsId = wbs;
            this.searchDate = searchDate;
        }

        @Override
        public List<Map<String, Object>> call() throws Exception {
            // level is the caller's level plus one, and it sets the label: two dashes per level
            // above 1, then the number. Level 3 gives "----3".
            level++;
            String levelStr = "";
            StringBuilder levelBuilder = new StringBuilder();
            for (int i = 0; i < level - 1; i++) {
                levelBuilder.append("--");
            }
            levelStr = levelBuilder.append(level).toString();

            // The parent row's values are read once, and every child row built below takes its
            // inherited fields from them.
            long materialId = row.getLong("materialId");
            long version = row.getLong("version");
            long auxproperty = row.getLong("auxproperty");
            long entrymaterialId = row.getLong("entrymaterialId");
            String entryversion = String.valueOf(row.get("entryversion"));
            String bomlevel = String.valueOf(row.get("bomlevel"));
            BigDecimal commonused = row.getBigDecimal("commonused");
            String longnumber = row.getString("longnumber");
            String orderNo = row.getString("orderNo");
            String randomId = row.getString("randomId");
            long tmpver = row.getLong("tmpver");
            String isFixed = row.getString("isFixed");
            long pconfigCode = row.getLong("pconfigCode");

            // Matched children are stored as copies, so the shared childDataMap entries stay
            // unchanged for other parents with the same key.
            List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<>());

            //增加替代号的逻辑处理
            Set<Long> replacenoSet = new HashSet<Long>(16);
            //增加WBS的对应逻辑处理
            Set<Long> wbsIdSet = new HashSet<>(16);
            for (int i = 0; i < childList.size(); i++) {
                Map<String, Object> childMap = childList.get(i);

                // 子材料的ID childEntermaterialId
                long childEntermaterialId = (long) childMap.get("entrymaterialId");
                //子材料版本
                long childEntryversion = (long) childMap.get("entryversion");
                //子材料的辅助属性
                long childEntryauxproperty = (long) childMap.get("entryauxproperty");
                //子材料的配置号
                long childEntryConfigCode = (long) childMap.get("entryConfigCode");
                //分子
                BigDecimal childEntryQtyNumerator = (BigDecimal) childMap.get("entryqtynumerator");
                //分母
                BigDecimal childEntryQtyDenominator = (BigDecimal) childMap.get("entryqtydenominator");
                // 固定损耗
                BigDecimal childEntryQtyFixscrap = (BigDecimal) childMap.get("entryfixscrap");
                //损耗率
                BigDecimal childEntryQtyScraprate = (BigDecimal) childMap.get("entryscraprate");
                String issolid = (String) childMap.get("issolid");
                String parentId = (String) childMap.get("id");
                // 分录序号
                String seq = (String) childMap.get("seq");
                //子节点的序号
                String childEntrySeq = (String) childMap.get("entrySeq");
                //子节点的数量类型
                String entryqtytype = (String) childMap.get("entryqtytype");
                // parentFixed marks the child as fixed when its own type is B or when the parent
                // is fixed.
                String parentFixed = "0";

                // 判断父子件是否可关联
                if(isParntAndChildMatch(row, childMap, level, searchDate)) {


                    //展开参考
                    long entryId = (long) childMap.get("entry_Id");
                    //保留子材料的信息 entryMap
                    childMap = MMCUtils.mapCopy(childMap);

                    // The child quantity follows the entry type. C picks a ladder range using the
                    // parent quantity. B is the numerator over the denominator alone. Any other
                    // type passes the parent quantity and the ratio to MMCUtils.multiplyAndDivide.
                    BigDecimal parentCommonused = BigDecimal.ZERO;
                    // 重新给阶段固定的值
                    if ("C".equals(entryqtytype)) {
                        //分值例：分子/分母
                        Map<String, Object> retQtyMap = getQtyEntryCommonused(entryId, commonused, childEntryQtyNumerator, childEntryQtyDenominator);
                        childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator"); // 分子
                        childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator"); //分母
                        childEntryQtyFixscrap = (BigDecimal) retQtyMap.get("entryfixscrap"); //固定损耗
                        childEntryQtyScraprate = (BigDecimal) retQtyMap.get("entryscraprate"); // 损耗率
                        issolid = (String) retQtyMap.get("issolid");
                        //常用数量
                        parentCommonused = (BigDecimal) retQtyMap.get("childCommonused");

                        childMap.put("entryqtynumerator", childEntryQtyNumerator);
                        childMap.put("entryqtydenominator", childEntryQtyDenominator);
                        childMap.put("entryfixscrap", childEntryQtyFixscrap);
                        childMap.put("entryscraprate", childEntryQtyScraprate);
                        childMap.put("issolid", issolid);

                    } else if("B".equals(entryqtytype)){
                        //固定数量
                        parentCommonused = MMCUtils.divide(childEntryQtyNumerator,childEntryQtyDenominator);
                        parentFixed = "1";
                    }else {
                        parentCommonused = MMCUtils.multiplyAndDivide(commonused, childEntryQtyNumerator, childEntryQtyDenominator);
                    }

                    UUID uuid = UUID.randomUUID();
                    String randomId2 = uuid.toString().replace("-", "");

                    // The path fields extend the parent's: bomlevel adds "-seq", longnumber adds
                    // the child's id text, orderNo adds the id text and seq, and randomId adds a
                    // dash and a new hex UUID. Parent orderNo "5003", child id "-600" and seq "2"
                    // give "5003-6002".
                    String parentBomlevel = bomlevel + "-" + childEntrySeq;
                    //因为有固定类型等，所有这里的childEntryId 不能当做id，使用entryId代替
                    String parentLongNumber = longnumber + parentId;
                    String parentOrderNo = orderNo + parentId + seq;
                    String childRandomId = randomId + "-" + randomId2;
                    //如果父节点是固定数量  带入固定的级别所需BOM
                    if ("0".equals(isFixed)) {
                        // A non-fixed parent passes the computed quantity down. A fixed parent's
                        // quantity is copied unchanged and the child is marked fixed as well, so
                        // the fixed status carries down the whole branch.
                        childMap.put("commonused", parentCommonused);
                    } else {
                        childMap.put("commonused", commonused);
                        parentFixed = "1";
                    }
                    // pcommonused stores the parent's quantity, so each row carries both its own
                    // quantity and its parent's.
                    childMap.put("pcommonused", commonused);       //父级常用=父级的常用数量
                    childMap.put("bomlevel", parentBomlevel);
                    childMap.put("level", levelStr);
                    childMap.put("longnumber", parentLongNumber);
                    childMap.put("orderNo", parentOrderNo);
                    childMap.put("randomId", childRandomId);
                    childMap.put("tmpver", tmpver);
                    childMap.put("isFixed", parentFixed);
                    //单层展开处理WBS
                    replacenoSet.add((Long) childMap.get("newreplaceno"));
                    // The replacement numbers and WBS ids of the matched children feed the two
                    // filters after the loop. The casts need Long values.
                    wbsIdSet.add((Long) childMap.get("wbs"));
                    retChildList.add(childMap);
                }
            }

            // No child matched, so the parent row ends its chain and is recorded in the shared
            // list from this thread.
            if(retChildList.isEmpty()){
                lastDataSetList.add(row);
                return null;
            }
            //如果为空，则认为是匹配非机构业务数据
            if (wbsIdSet.isEmpty()) {
                // Children with no WBS values count as WBS 0.
                wbsIdSet.add(0L);
            }


            // Filtering runs when the children mix WBS values, or share a single value other than
            // wbsId. Rows for wbsId win; otherwise rows with WBS 0 are kept. WBS {0, 7} with wbsId
            // 7 keeps the 7 rows, and with wbsId 9 keeps the 0 rows. When all children share
            // wbsId, they pass unchanged.
            int wbsSetSize = wbsIdSet.size();
            //依旧需要取值0，兼容部分历史数据
            if (wbsSetSize > 1 || (wbsSetSize == 1 && !wbsIdSet.contains(wbsId))) {
                int size = retChildList.size();
                List<Map<String, Object>> tmpChildList1 = new ArrayList<Map<String, Object>>(size);
                List<Map<String, Object>> tmpChildList2 = new ArrayList<Map<String, Object>>(size);
                for (int i = 0; i < size; i++) {
                    Map<String, Object> childMap = retChildList.get(i);
                    long childWBS = (Long) childMap.get("wbs");
                    if (wbsId == childWBS) {
                        tmpChildList1.add(childMap);
                    }
                    if (childWBS == 0) {
                        tmpChildList2.add(childMap);
                    }
                }
                if (!tmpChildList1.isEmpty()) {
                    retChildList = Collections.synchronizedList(tmpChildList1);
                } else {
                    retChildList = Collections.synchronizedList(tmpChildList2);
                }
            }

            if (replacenoSet.isEmpty()) {
                replacenoSet.add(0L);
            }
            // The same rule applies to the replacement number: rows with the requested number win,
            // otherwise rows with 0 are kept. Numbers {0, 2} with 2 requested keep the rows
            // numbered 2.
            int replacenoSetSize = replacenoSet.size();
            long replaceno = Long.parseLong(insteadNum.getValue() + "");
            if (replacenoSetSize > 1 || (replacenoSetSize == 1 && !replacenoSet.contains(replaceno))) {
                int size = retChildList.size();
                List<Map<String, Object>> tmpChildList1 = new ArrayList<Map<String, Object>>(size);
                List<Map<String, Object>> tmpChildList2 = new ArrayList<Map<String, Object>>(size);
                for (int i = 0; i < size; i++) {
                    Map<String, Object> childMap = retChildList.get(i);
                    long childReplaceNo = (Long) childMap.get("newreplaceno");
                    if (replaceno == childReplaceNo) {
                        tmpChildList1.add(childMap);
                    }
                    if (childReplaceNo == 0) {
                        tmpChildList2.add(childMap);
                    }
                }
                if (!tmpChildList1.isEmpty()) {
                    retChildList = Collections.synchronizedList(tmpChildList1);
                } else {
                    retChildList = Collections.synchronizedList(tmpChildList2);
                }
            }

            // Very large child lists are logged with their size and first row, and the list is
            // still returned.
            if (retChildList.size() > 100000) {
                try {
                    logger.info(String.format("BomBackwardSearchBusiness-DateSetTask-size:%d,value:%s", retChildList.size(), retChildList.get(0)));
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            return retChildList;
        }
    }

    //==================================================================
    //============================ 扩展接口 ============================
    //=================================================================

    public PluginProxy<IBomBackExpandExt> genExtPluginxy() {
        // Creates a new proxy on each call, with BomBackExpandBusinessExtPlugin as the built-in
        // implementation under EXT_PLGUIN_NUMBER.
        IBomBackExpandExt extPluginClass = new BomBackExpandBusinessExtPlugin();
        return PluginProxy.create(extPluginClass, IBomBackExpandExt.class, EXT_PLGUIN_NUMBER,null);
    }
    /**
     * 获取查询字段（扩展子类）
     * @param selectProperties
     * @return
     */
    public String getSelectItemsExt(String selectProperties) {
        // Every Ext method follows one pattern: the first result returned through the plugin proxy
        // replaces the default. A null proxy or an empty result keeps the default, here the given
        // select list.
        List<String> result = null;
        if(extPlugin != null) {
            result = extPlugin.callReplaceIfPresent(plugin -> plugin.getSelectItemsExt(selectProperties));
        }
        return result != null && !result.isEmpty() ? result.get(0) : selectProperties;
    }


    /**
     * 获取汇总分组字段（扩展子类）
     * @param selectProperties
     * @return
     */
    public String getShowTogeterItemsExt(String selectProperties) {
        // Same pattern for the showType C grouping fields.
        List<String> result = null;
        if(extPlugin != null) {
            result = extPlugin.callReplaceIfPresent(plugin -> plugin.getShowTogeterItemsExt(selectProperties));
        }
        return result != null && !result.isEmpty() ? result.get(0) : selectProperties;
    }

    /**
     * 第一层数据处理（扩展子类）
     * @param dataMapList
     * @param rowMeta
     * @return
     */
    public List<Map<String, Object>> dealFirstLevelDataExt(List<Map<String, Object>> dataMapList,RowMeta rowMeta, Date searchDate) {
        // Runs after feature conversion and ladder loading and before firstLevelCommonUsed. The
        // plugin may return a different list.
        List<List<Map<String, Object>>> result = null;
        if(extPlugin != null) {
            result = extPlugin.callReplaceIfPresent(plugin -> plugin.dealFirstLevelDataExt(dataMapList,rowMeta, searchDate));
        }
        return result != null && !result.isEmpty() ? result.get(0) : dataMapList;
    }


    /**
     * 判断下层是否需要继续反查
     * @param tmpRow
     * @return
     */
    public boolean isNextExpandExt(Row tmpRow, Date searchDate) {
        // Defaults to true. It is checked in both passes of getEntryDataSet, so a row that gets
        // false is neither searched nor recorded as a last-level row.
        List<Boolean> result = null;
        if(extPlugin != null) {
            result = extPlugin.callReplaceIfPresent(plugin -> plugin.isNextExpandExt(tmpRow, searchDate));
        }
        return result != null && !result.isEmpty() ? result.get(0) : true;
    }

    /**
     * 判断父子件可关联
     * @param row
     * @param childMap
     * @return
     */
    public boolean isParntAndChildMatch(Row row, Map<String, Object> childMap, int level, Date searchDate) {
        // Defaults to true. A false result drops that child for this parent only.
        List<Boolean> result = null;
        if(extPlugin != null) {
            result = extPlugin.callReplaceIfPresent(plugin -> plugin.isParntAndChildMatch(row, childMap, level, searchDate));
        }
        return result != null && !result.isEmpty() ? result.get(0) : true;
    }

    /**
     * 查询结束执行的动作（扩展子类）
     * @param lastLevelSet
     * @return
     */
    public DataSet afterExpandExt(DataSet lastLevelSet, String showType,Date searchDate) {
        // Receives null when showType is not A, B or C.
        List<DataSet> result = null;
        if(extPlugin != null) {
            result = extPlugin.callReplaceIfPresent(plugin -> plugin.afterExpandExt(lastLevelSet,showType, searchDate));
        }
        return result != null && !result.isEmpty() ? result.get(0) : lastLevelSet;
    }
}
