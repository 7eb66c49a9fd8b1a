package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.DataSetMap.ProcessingBomBackDataSet;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BOMSearchQueryHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.business.mftbom.bomsearch.ext.BomForwardExpandBusinessExtPlugin;
import kd.mmc.pdm.business.mftbom.bomsearch.ext.IBomForwardExpandExt;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.WorkStationSplitBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Instances hold the expansion options and are driven through getDataSet or the list-returning
 * wrappers; the worker tasks are inner instances that read this object's configuration and append
 * to its synchronized collections.
 */
public class BomForwardSearchBusiness {
    private static final Log logger = LogFactory.getLog(BomForwardSearchBusiness.class);
    // datasetmap
    private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<String, DataSet>());
    // 展开到头节点的物料记录
    private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList<Row>());
    // 获取分录数量
    private Map<Long, List<JSONObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<Long, List<JSONObject>>());
    // 获取自底向上数据，最后几层
    private Set<String> lastLevelIds = new HashSet<String>();
    // 参数
    // 是否为叶子节点
    private String isLeaf = "false";
    /**
     * Starts true and is set to false by the first getEntryDataSet call, never back;
     * getSelectItems reads it, so the top-level query builds bomlevel as '1.<seq>' and later
     * queries as '<seq>'.
     */
    private boolean isFisrt = true;
    /**
     * Demand quantity of the top material: written as a literal into the SQL for commonused and
     * pcommonused, used as the parent quantity when choosing first-level quantity ranges, and used
     * as the divisor when scaling workstation quantities.
     */
    private BigDecimal demandCount = BigDecimal.ONE;
    /**
     * When true, getDataSet never takes the early return that merges only co-products for display
     * types D and E.
     */
    private boolean issuperbom = false;
    /**
     * When false, rows whose entrymaterialattr is '10040' are not expanded, both when child
     * materials are collected and when tasks are dispatched.
     */
    private boolean purExpand = true;
    /**
     * Switches to route allocation: route placeholder columns replace workstation ones,
     * first-level quantity ranges are not cached, repeat detection is skipped, issue and stock
     * columns are left out, and filterByRouteBom rewrites rows.
     */
    private boolean isExpandByRouteBom = false;// 孵化配置是否按照工艺路线展开BOM
    /**
     * Decides what happens once the level reaches levelCount: true keeps expanding only jump-level
     * rows, false stops the expansion and merges co-products only.
     */
    private boolean jumplevelExpand = true;// 是否继续展开
    /**
     * Enables the per-level merge of co-product rows and, together with the configuration's
     * isallocatepercent, the percent-based quantity allocation.
     */
    private boolean isExpandCoByproduct = false;//是否展开联副产品
    /**
     * BOM purpose handed to the top-level BOM type priority filter; getDataSet may replace it with
     * a purpose returned by the configurable-material conversion.
     */
    private String purpose = "A";
    /**
     * 工作中心分割
     */
    private boolean isWorkStationSplit = false; // 是否工作工
    /**
     * Work centres that the old workstation mode splits on; isWorkStationFilter requires both this
     * set and workStationMap to be non-empty before any split happens.
     */
    private Set<Long> workCerterSet = new HashSet<>();// 工作中心
    /**
     * Work centre id to the workstation ids allowed under it; a workstation row is used only when
     * its workstation is listed under its own work centre.
     */
    private Map<Long, Set<Long>> workStationMap = new HashMap<>();// 工作工
    // 工作工分录查询字段
    private static final String FWORKCENTER = "fworkcenter";
    /**
     * These names serve both as column aliases in the workstation SQL and as keys of the maps
     * getWorkEntryInfo builds and workCenterEntryFilter reads, so both sides always agree.
     */
    private static final String FWORKSTATION = "fworkstation";
    private static final String FWORKENTRYQTY = "fworkentryqty";
    private static final String FENTRYID = "fentryid";
    // 顶层物料id
    private Long proMatId = -1L;
    /**
     * Display depth compared against the level counter of getEntryDataSet; independently of this
     * value, a recursion deeper than 30 calls is treated as a cycle.
     */
    private int levelCount = 30;
    // 插件
    public static final String EXT_PLGUIN_NUMBER = "PDM_BOM_FORWARDEXPAND_EXT";
    /**
     * Null until getDataSet creates it; every *Ext hook returns its default while it is null, so
     * column lists built before that call carry no extension columns.
     */
    private PluginProxy<IBomForwardExpandExt> extPlugin;
    // 展开配置
    private Map<String, TreeMap<Integer, Object>> expandConfigMap;

    /**
     * Route used for the direct SQL on the quantity-range and workstation tables, which do not go
     * through the ORM query service.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Supplies the completeness and dead-loop check flags, top org, search date,
     * configurable-material mapping and the check-message buffer; only the parameter-object
     * constructor replaces this default instance.
     */
    private BomForwardSearchBusinessParam thisparamclass = new BomForwardSearchBusinessParam();

    /**
     * This constructor leaves expandConfigMap null, so getDataSet skips its whole first-level
     * priority filter block for such instances.
     */
    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
    }

    /**
     * Besides demand and leaf flag it stores the work centre split sets and turns the split flag
     * off when either collection is null or empty; the expand configuration is loaded from a fixed
     * id.
     */
    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, Set<Long> workCerterSet,
                                    boolean isWorkStationSplit, Map<Long, Set<Long>> workStationMap) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.isWorkStationSplit = isWorkStationSplit;
        this.workCerterSet = workCerterSet;
        this.workStationMap = workStationMap;
        if (this.workCerterSet == null || this.workCerterSet.isEmpty() || this.workStationMap == null || this.workStationMap.isEmpty()) {
            this.isWorkStationSplit = false;
        }
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(BOMExpandConfigBusiness.DEF_EXPANDCONFIGID);
    }

    /**
     * Unchecked marker thrown by getEntryDataSet once recursion passes 30 levels; getDataSet
     * catches it on its own and rethrows a KDBizException with the dead-cycle error code, while
     * other failures are only logged and rethrown.
     */
    private static class MoreLevleException extends RuntimeException {
        /**
         * 死循环
         */
        private static final long serialVersionUID = 1L;

        public MoreLevleException(String msg) {
            super(msg);
        }

    }

    /**
     * A null bomExpandConfig is looked up as id -1 rather than failing; every later constructor
     * follows the same pattern.
     */
    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom, DynamicObject bomExpandConfig) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom, DynamicObject bomExpandConfig, boolean purexpand) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    /**
     * Adds the purpose used by the BOM type priority filter; levelCount keeps its default of 30
     * and jump-level rows keep expanding beyond it.
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom, DynamicObject bomExpandConfig, boolean purexpand, String purpose) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom, DynamicObject bomExpandConfig, boolean purexpand, String purpose, boolean isexpandbyroutebom) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
        this.isExpandByRouteBom = isexpandbyroutebom;
    }

    /**
     * Sets the display depth; jumplevelExpand keeps its default true, so rows beyond that depth
     * still expand when marked jump-level.
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom, DynamicObject bomExpandConfig, boolean purexpand, String purpose, int levelCount) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        this.levelCount = levelCount;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    /**
     * Adds the choice for rows beyond levelCount: false stops expansion at that depth and only
     * co-products are merged there.
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom, DynamicObject bomExpandConfig, boolean purexpand, String purpose, int levelCount, boolean jumpLevelExpand) {
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        this.levelCount = levelCount;
        this.jumplevelExpand = jumpLevelExpand;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    /**
     * 正向展开构造函数
     *
     * @param isLeaf           是否叶子
     * @param neednumber       需求数量
     * @param issuperbom       是否超级bom
     * @param bomExpandConfig  展开配置
     * @param purexpand        采购件是否展开
     * @param purpose          获取bom类型目的
     * @param levelCount       下查层数
     * @param jumpLevelExpand  余下物料是否继续展开
     * @param expandCoByproduct 是否展开联副产品
     * @param isexpandbyroutebom 是否展开工艺路线
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal neednumber, boolean issuperbom,
                                    DynamicObject bomExpandConfig, boolean purexpand, String purpose,
                                    int levelCount, boolean jumpLevelExpand, boolean expandCoByproduct,
                                    boolean isexpandbyroutebom) {
        // Full-option constructor; the work centre sets stay empty, so the old workstation split
        // never applies to instances built this way.
        this.demandCount = neednumber;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        this.levelCount = levelCount;
        this.jumplevelExpand = jumpLevelExpand;
        this.isExpandCoByproduct = expandCoByproduct;
        this.isExpandByRouteBom = isexpandbyroutebom;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    /**
     * Only constructor that keeps the parameter object, which the expansion reads later for top
     * org, dead-loop and completeness checks, the configurable-material mapping and the product
     * configuration list fallback.
     */
    public BomForwardSearchBusiness(BomForwardSearchBusinessParam paramclass) {
        //参数
        this.demandCount = paramclass.getDemandCount();//需求数
        this.isLeaf = paramclass.getIsLeaf();//是否是叶子节点
        this.issuperbom = paramclass.isIssuperbom();//是否支持查询超级bom
        this.purExpand = paramclass.isPurexpand();//是否展开采购件
        this.purpose = paramclass.getPurpose();//查询bom类型目的
        this.levelCount = paramclass.getLevelCount();//显示层级
        this.jumplevelExpand = paramclass.isJumpLevelExpand();//余下物料是否继续展开
        this.isExpandCoByproduct = paramclass.isExpandCoByproduct();//是否展开联产品
        this.isExpandByRouteBom = paramclass.isIsexpandbyroutebom();//是否展开工艺bom
        //展开配置
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(
                paramclass.getBomExpandConfig() == null ? -1L : paramclass.getBomExpandConfig().getLong("id"));//物料展开配置

        thisparamclass = paramclass;
    }

    /**
     * 单阶段BOM查询
     *
     * @param filter 过滤条件
     * @param demandCount 需求数量
     * @return List<Map<String,Object>> 多行
     */
    public List<Map<String, Object>> getOneLevelSearch(QFilter[] filter, BigDecimal demandCount) {
        // Runs one query on pdm_mftbom with the caller's filters and the standard columns, without
        // priority filtering or recursion, and returns the rows as maps ordered by sortseq.
        List<Map<String, Object>> retList = new ArrayList<>(100);
        // The column list embeds this.demandCount and proMatId as literals, so commonused here
        // uses the constructor's demand while the optional allocation below uses the demandCount
        // argument.
        String selectItems = getSelectItems("1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("getOneLevelSearch", "pdm_mftbom", selectItems, filter, null);
        // Allocation runs only when co-product expansion is on and the expand configuration holds
        // true for isallocatepercent at priority 1; a missing key leaves it off.
        if (isExpandCoByproduct) {
            Boolean isallocatepercent = false;
            TreeMap<Integer, Object> isallocatepercentMap = this.expandConfigMap.get("isallocatepercent");
            if (isallocatepercentMap != null) {
                isallocatepercent = (Boolean) isallocatepercentMap.get(1);
            }
            // 按产出比分摊用量
            if (isallocatepercent) {
                dataSet = updateQtyByPercentAllocation(filter, dataSet, demandCount);
            }
        }
        // 根据顺序排列
        DataSet ordSet = dataSet.orderBy(new String[] {"sortseq"});
        try {
            retList = MMCUtils.parseToList(ordSet);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("bomSearchException",
                    ResManager.loadKDString("查询BOM异常。", "BomForwardSearchBusiness_0", "mmc-pdm-business", new Object[0])));
        } finally {
            // The source and the sorted set are both closed whether conversion succeeds or throws.
            dataSet.close();
            ordSet.close();
        }
        return retList;
    }

    /**
     * BOM层次数据
     *
     * @param allDataFilter 所有数据过滤
     * @param globalDataFilter 主物料过滤
     * @param showType 显示方式
     * @param isshowlast 是否显示最后一层
     * @param searchDate 查询日期
     * @param insteadObj 替代编号id
     * @param rondomId 随机id
     * @param verConfig 版本配置
     * @param bomVerId 版本
     * @param wbsId WBS id
     * @return List<Map<String, Object>> 返回信息list
     */
    public List<Map<String, Object>> getBomLevelSearch(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast, Date searchDate,
                                                       long insteadObj, String rondomId, String verConfig, long bomVerId, long wbsId) {
        // Runs the full expansion with isTopMaterial true and converts the DataSet to maps; any
        // failure, including a dead-cycle error, is rewrapped as a DataSet conversion error.
        List<Map<String, Object>> retList = new ArrayList<>(100);
        DataSet dataSet = null;
        try {
            dataSet = getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate, insteadObj, rondomId, verConfig, bomVerId, wbsId, true);
            retList = MMCUtils.parseToList(dataSet);
            // Display type D keeps only rows whose entryisjumplevel is false; every other type
            // returns all rows unchanged.
            if ("D".equals(showType)) {
                int isize = retList.size();
                List<Map<String, Object>> retList2 = new ArrayList<>(isize);
                for (int i = 0; i < isize; i++) {
                    Map<String, Object> aMap = retList.get(i);
                    if (!Boolean.parseBoolean(String.valueOf(aMap.get("entryisjumplevel")))) {
                        retList2.add(aMap);
                    }
                }
                return retList2;
            } else {
                return retList;
            }
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("bomSearchException",
                    ResManager.loadKDString("DataSet转换List失败。", "BomForwardSearchBusiness_1", "mmc-pdm-business", new Object[0])));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }


    /**
     * 汇总显示
     *
     * @param filter 过滤值
     * @param demandCount 需求数量
     * @return  List<Map<String, Object>> 返回信息list
     */
    public List<Map<String, Object>> getSumLevelSeach(QFilter[] filter, BigDecimal demandCount) {
        return new ArrayList<>(100);
    }

    /**
     * BOM层次查询
     *
     * @param allDataFilter 过滤值
     * @return DataSet 数据
     */
    public DataSet getLeverDate(QFilter[] allDataFilter) {
        // Returns header-entry rows for the filters with the standard columns plus randomId and
        // tmpver, optionally percent-allocated, ordered by sortseq; both the top level and each
        // child level are read through here.
        String formNum = "pdm_mftbom";
        ORM orm = ORM.create();
        // One id is generated per call, so all rows of this query share the same randomId prefix.
        long randomId = orm.genLongId(formNum);
        // 获取字段
        String selectItems = getSelectItems("1");
        // randomId is the id text followed by the BOM version, e.g. id 900 and version 55 give
        // '90055'; expanded rows later get their own ids, while tmpver keeps the header version
        // for summary grouping.
        selectItems = selectItems + ",concat('" + randomId + "',version) randomId,version tmpver";
        DataSet dataSet = QueryServiceHelper.queryDataSet("getLeverDate", formNum, selectItems, allDataFilter, null);
        if (isExpandCoByproduct) {
            Boolean isallocatepercent = false;
            TreeMap<Integer, Object> isallocatepercentMap = this.expandConfigMap.get("isallocatepercent");
            if (isallocatepercentMap != null) {
                isallocatepercent = (Boolean) isallocatepercentMap.get(1);
            }
            if (isallocatepercent) {
                dataSet = updateQtyByPercentAllocation(allDataFilter, dataSet, demandCount);
            }
        }
        // 排序
        return dataSet.orderBy(new String[] {"sortseq"});
    }

    /**
     * 根据outputpercent指定产出主次并更新BOM用量
     *
     * @param allDataFilter 过滤条件
     * @param dataSet BOM数据
     * @param demandCount 需求数量
     * @return 更新用量后的DataSet
     */
    public DataSet updateQtyByPercentAllocation(QFilter[] allDataFilter, DataSet dataSet, BigDecimal demandCount) {

        // 更新物料属性和子件属性
        StringBuilder fields = new StringBuilder();

        // Rescales entry quantities of percent-type BOMs by the main product's share of total
        // output: it queries each BOM's co-product percentages, totals them per BOM, joins the
        // total onto the entry rows and rewrites entryqtynumerator and commonused.
        fields.append("id,");
        // A non-positive main output percent is read as 100, so a BOM without a set percentage
        // counts the main product as its whole output.
        fields.append("case when headoutputpercent<=0 then 100 else headoutputpercent end headoutputpercent,");
        fields.append("copentry.id entid,");
        fields.append("copentry.outputpercent outputpercent,");
        fields.append("copentry.copentrytype copentrytype");

        // 查询过滤
        QFilter qfcoByProduct = new QFilter("1", "=", 1);
        // Every caller filter is ANDed onto an always-true seed filter, so the co-product query
        // covers the same BOMs as the main query.
        for (QFilter qf : allDataFilter) {
            if (qf != null) {
                qfcoByProduct.and(qf);
                //根据联产品关联分录查询有效期
                if ("entry.entryvaliddate".equalsIgnoreCase(qf.getProperty())) {
                    // The value of the caller's entry-valid-date filter is reused as an upper
                    // bound on the co-product entry's valid date.
                    qfcoByProduct.and(new QFilter("copentry.copentryvaliddate", "<=", qf.getValue()));
                }
                //根据联产品关联分录查询失效期
                if ("entry.entryinvaliddate".equalsIgnoreCase(qf.getProperty())) {
                    // Likewise the entry-invalid-date value becomes a lower bound on the
                    // co-product entry's invalid date.
                    qfcoByProduct.and(new QFilter("copentry.copentryinvaliddate", ">=", qf.getValue()));
                }
            }
        }

        // 选取该BOM物料的联副产品信息
        DataSet Allpr = QueryServiceHelper.queryDataSet("updateQtyByPercentAllocation", "pdm_mftbom",
                fields.toString(), qfcoByProduct.toArray(), null);

        // 按BOM、分录、类型分组取产出比
        Allpr = Allpr.groupBy(new String[] {"id", "entid", "copentrytype"}).max("headoutputpercent")
                .max("outputpercent").finish();

        // 获取所有的产出比（含主件）
        Allpr = getAllPercentDataSet(Allpr);

        // Before this, rows were grouped per BOM, co-product entry and type to drop duplicates,
        // then totalled by getAllPercentDataSet; these are the entry columns before the left join
        // adds alloutputpercent.
        String[] allField = getAllField(dataSet.getRowMeta());
        // 正副产品数据关联
        dataSet = dataSet.leftJoin(Allpr).on("id", "id").select(allField, new String[] {"alloutputpercent"}).finish();

        // A BOM without co-product rows gets total 100 and factor 1.0; otherwise newfzx is main
        // percent over total, e.g. main 60 with co-products 25 and 15 gives total 100 and newfzx
        // 0.6.
        fields = new StringBuilder();
        fields.append(String.join(",", allField));
        fields.append(",case when alloutputpercent=null then 100.0 else alloutputpercent end alloutputpercent");

        // 子件单位用量所除的因子，即BOM的主产品产出比除以所有产品产出比
        fields.append(",case when alloutputpercent=null then 1.0 else headoutputpercent/alloutputpercent end newfzx");

        // new fz
        dataSet = dataSet.select(fields.toString());
        // The column list is captured again after alloutputpercent and newfzx exist but before
        // newfz is added; the final projection below uses this list.
        allField = getAllField(dataSet.getRowMeta());
        fields = new StringBuilder();
        fields.append(String.join(",", allField));
        fields.append(',');
        // A zero factor becomes 1.0, so the division below never divides by zero.
        fields.append("case when newfzx=0 then 1.0 else newfzx end newfz");
        dataSet = dataSet.select(fields.toString());

        // 单位用量折分
        fields = new StringBuilder();
        // All columns pass through except entryqtynumerator and commonused, which are recomputed
        // for types whose ispercent is true; newfz is not in the captured list and is dropped by
        // this projection.
        for (String item : allField) {
            if (fields.length() > 0) {
                fields.append(',');
            }

            // Percent BOMs divide the numerator by the factor: with newfz 0.6 a numerator of 3
            // becomes 5.
            if ("entryqtynumerator".equalsIgnoreCase(item)) {
                fields.append("case when ispercent then ");
                fields.append(" entryqtynumerator/newfz ");
                fields.append(" else ");
                fields.append(" entryqtynumerator ");
                fields.append(" end entryqtynumerator ");
            } else if ("commonused".equalsIgnoreCase(item)) {
                // commonused is rebuilt from the demandCount argument: continuing the example,
                // demand 2 and denominator 1 give 2 * 5 / 1 = 10, while non-percent types keep
                // demand * numerator / denominator.
                fields.append("case when ispercent then ");
                fields.append(demandCount);
                fields.append("* (entryqtynumerator/newfz)/entryqtydenominator ");
                fields.append(" else ");
                fields.append(demandCount);
                fields.append("*entryqtynumerator/entryqtydenominator ");
                fields.append(" end commonused ");
            } else {
                fields.append(item);
            }
        }

        dataSet = dataSet.select(fields.toString());

        return dataSet;
    }

    /**
     * 把联副信息合并到dataSet
     *
     * @param childList 联副产品数据
     * @param rowMeta 字段结构
     * @param builder 结果builder
     * @return DataSetBuilder
     */
    public DataSetBuilder unionDataCoByProduct(List<Map<String, Object>> childList, RowMeta rowMeta, DataSetBuilder builder) {
        // Turns each map into an array ordered by rowMeta's field names and appends it; keys
        // missing from a map become null and extra keys are ignored, and an empty list returns the
        // builder as is.
        try {
            if (!childList.isEmpty()) {
                String[] names = rowMeta.getFieldNames();
                for (int i = 0; i < childList.size(); i++) {
                    Map<String, Object> map = childList.get(i);
                    Object[] objArray = new Object[names.length];
                    for (int k = 0; k < names.length; k++) {
                        objArray[k] = map.get(names[k]);
                    }
                    builder.append(objArray);
                }
            }
            return builder;
        } catch (Exception e) {
            // 异常输出
            throw new KDBizException(e, new ErrorCode("ExpandCoByproduct",
                    ResManager.loadKDString("展开联副产品失败。", "BomForwardSearchBusiness_11", "mmc-pdm-business", new Object[0])));
        }
    }

    /**
     * Drains the co-product DataSet into one map per row, so the DataSet is consumed, then
     * rewrites sort sequence and randomId, level labels and, when allocation is on, quantities in
     * place.
     */
    private List<Map<String, Object>> updateOtherProperties(DataSet CoByProduct, Map<Long, Map<String, Object>> BomidandOtherProp, Map<String, Object> coparams) {
        List<Map<String, Object>> childList = new ArrayList<>(10);
        RowMeta cobyMeta = CoByProduct.getRowMeta();
        String[] fieldNames = cobyMeta.getFieldNames();
        while (CoByProduct.hasNext()) {
            Row tmpRow = CoByProduct.next();
            Map<String, Object> mapitem = new HashMap<>(10);
            for (int i = 0; i < fieldNames.length; i++) {
                mapitem.put(fieldNames[i], tmpRow.get(fieldNames[i]));
            }
            childList.add(mapitem);
        }
        if (!childList.isEmpty()) {
            // 更新sortseq，level，commonused
            updateSortseq(childList, BomidandOtherProp);
            updateLevel(childList, coparams);
            // The allocation flag comes from the parameter map built by getCoByProductBuilder and
            // defaults to false when absent.
            Boolean isallocatepercent = (Boolean) coparams.getOrDefault("isallocatepercent", false);
            if (isallocatepercent) {
                updateQty(childList, BomidandOtherProp, coparams);
            }
        }
        return childList;
    }

    /**
     * Recomputes co-product usage from the parent usage. Percent types with parent usage 10,
     * co-product 20, main 60 and total 100: fz 0.2, fm 0.6, commonused 10 * 0.2 / 0.6 ≈ 3.33 and
     * numerator 0.2 / 0.6. Other types use parent usage times copentryqty.
     */
    private List<Map<String, Object>> updateQty(List<Map<String, Object>> childList, Map<Long, Map<String, Object>> BomidandOtherProp, Map<String, Object> coparams) {

        for (Map<String, Object> fieldmap : childList) {
            boolean ispercent = (Boolean) fieldmap.getOrDefault("ispercent", false);

            Long bomid = (Long) fieldmap.get("id");
            // The map holds, for each BOM id, the values of the last parent row seen with that id.
            Map<String, Object> bommap = BomidandOtherProp.get(bomid);
            BigDecimal pused = (BigDecimal) bommap.getOrDefault("pcommonused", BigDecimal.ZERO);
            fieldmap.put("pcommonused", pused);
            BigDecimal bomAllPercent = (BigDecimal) fieldmap.get("alloutputpercent");
            BigDecimal thisPercent = (BigDecimal) fieldmap.get("outputpercent");
            BigDecimal mainPercent = (BigDecimal) fieldmap.get("headoutputpercent");

            BigDecimal fzqty = BigDecimal.ZERO;
            BigDecimal fmqty = BigDecimal.valueOf(1L);
            BigDecimal thisnumerator = BigDecimal.ZERO;

            if (ispercent) {
                // With a total of zero or less the defaults stay, so commonused ends up 0.
                if (bomAllPercent.compareTo(BigDecimal.ZERO) > 0) {
                    try {
                        fzqty = MMCUtils.divide(thisPercent, bomAllPercent);
                        fmqty = MMCUtils.divide(mainPercent, bomAllPercent);
                        thisnumerator = MMCUtils.divide(fzqty, fmqty);
                    } catch (Exception e) {
                        fzqty = BigDecimal.ZERO;
                        fmqty = BigDecimal.valueOf(1L);
                        thisnumerator = BigDecimal.ZERO;
                    }
                }
            } else {
                // Non-percent rows take the fixed co-product quantity as numerator, and fm stays
                // 1.
                fzqty = (BigDecimal) fieldmap.get("entryqtynumerator");
                thisnumerator = fzqty;
            }

            // The numerator written now holds the whole per-unit ratio, which is why the
            // denominator written next is always 1.
            BigDecimal commonused = MMCUtils.multiplyAndDivide(pused, fzqty, fmqty);
            fieldmap.put("commonused", commonused);
            fieldmap.put("entryqtynumerator", thisnumerator);
            // 默认以1为基数
            fieldmap.put("entryqtydenominator", BigDecimal.valueOf(1L));
        }

        return childList;
    }

    /**
     * Gives every co-product row the label of the expansion level and a bomlevel derived from its
     * sortseq; level 3 gives '----3', one '--' per level above the first.
     */
    private List<Map<String, Object>> updateLevel(List<Map<String, Object>> childList, Map<String, Object> coparams) {
        int level = (Integer) coparams.getOrDefault("level", 1);
        String levelStr = "";
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < level - 1; i++) {
            str.append("--");
        }
        levelStr = str.append(level).toString();
        int k = 0;
        for (Map<String, Object> fieldmap : childList) {
            k++;
            // bomlevel is '1', then each sortseq segment except the last without its leading zeros,
            // then '-' and the row's position in the list: sortseq '0000003.000000002' as second
            // row gives '1.3-2'.
            String sortseq = fieldmap.getOrDefault("sortseq", "1").toString();// 序号
            String[] Bomlevel = sortseq.split("\\.");
            StringBuilder Bomlevelsb = new StringBuilder();
            Bomlevelsb.append('1');
            for (int i = 0; i < Bomlevel.length - 1; i++) {
                Bomlevelsb.append('.');
                Bomlevelsb.append(Bomlevel[i].replaceFirst("^0+", ""));
            }
            Bomlevelsb.append('-');
            Bomlevelsb.append(k);
            fieldmap.put("bomlevel", Bomlevelsb.toString());
            fieldmap.put("level", levelStr);
        }
        return childList;
    }

    /**
     * For each parent BOM id, cuts the parent's own seven-digit segment off its sortseq, then for
     * that BOM's co-product rows multiplies commonused by the parent usage, prefixes the parent
     * path and rebuilds randomId beside the parent's.
     */
    private List<Map<String, Object>> updateSortseq(List<Map<String, Object>> childList, Map<Long, Map<String, Object>> BomidandOtherProp) {

        // 按BOM id关联父信息，更新序号、用量和递归标识
        Iterator<Map.Entry<Long, Map<String, Object>>> childIterator = BomidandOtherProp.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry<Long, Map<String, Object>> childnext = childIterator.next();
            String psortseq = childnext.getValue().getOrDefault("sortseq", "").toString();
            // Example: parent sortseq '0000001.0000004' becomes '0000001.'; a top-level '0000004'
            // is only seven characters and stays as is.
            if (psortseq.length() > 7) {
                psortseq = psortseq.substring(0, psortseq.length() - 7);
            }

            // Every row gets pcommonused from its own BOM's entry on each pass, whether or not it
            // matches the current parent.
            for (Map<String, Object> fieldmap : childList) {
                Object bomid = fieldmap.get("id");
                Map<String, Object> bommap = BomidandOtherProp.get(bomid);
                BigDecimal pused = (BigDecimal) bommap.getOrDefault("pcommonused", BigDecimal.ZERO);
                String randomId = bommap.getOrDefault("randomId", "").toString();
                fieldmap.put("pcommonused", pused);
                if (childnext.getKey().equals(bomid)) {
                    String sortseq = fieldmap.get("sortseq").toString();// 序号
                    BigDecimal thisused = (BigDecimal) fieldmap.getOrDefault("commonused", BigDecimal.ZERO);
                    fieldmap.put("commonused", thisused.multiply(pused));
                    // Only a cut path longer than seven characters is prefixed, so co-products of
                    // top-level BOMs keep their nine-digit sortseq while deeper ones become e.g.
                    // '0000001.000000002'.
                    if (psortseq.length() > 7) {
                        fieldmap.put("sortseq", psortseq.concat(sortseq));
                    }

                    // 横向
                    String[] randomnum = randomId.split("-");
                    // The parent's randomId minus its last segment is kept and the co-product's id
                    // appended: parent '11-22-33' and co-product '44' give '11-22-44', a sibling
                    // path of the parent.
                    StringBuilder Bomlevelsb = new StringBuilder();
                    for (int i = 0; i < randomnum.length - 1; i++) {
                        Bomlevelsb.append(randomnum[i]);
                        Bomlevelsb.append('-');
                    }
                    Bomlevelsb.append(fieldmap.get("randomId").toString());
                    fieldmap.put("randomId", Bomlevelsb.toString());
                }
            }
        }
        return childList;
    }

    /**
     * Queries co-product entries with columns named like the main expansion, sorted by their
     * nine-digit sortseq, and left-joins each BOM's total output percent as alloutputpercent.
     */
    public DataSet SelectCoByProduct(QFilter[] allDataFilter) {
        String formNum = "pdm_mftbom";
        // 获取字段
        String selectItems = getSelectCobyProductItems();
        // All rows of this query share one literal randomId; updateSortseq later places it under
        // the parent's path.
        long randomId = ORM.create().genLongId(formNum);
        selectItems = selectItems + ",'" + randomId + "' randomId,version tmpver";
        DataSet datasetCoByProduct = QueryServiceHelper.queryDataSet("SelectCoByProduct", formNum, selectItems, allDataFilter, null).orderBy(new String[] {"sortseq"});
        // 获取联产品页签的产品的所有主件所有产出比和主件产出比
        DataSet Allpr = getAllPercentDataSet(datasetCoByProduct.copy());
        // The total was computed from a copy, so the sorted DataSet can still be joined here.
        String[] allField = getAllField(datasetCoByProduct.getRowMeta());
        return datasetCoByProduct.leftJoin(Allpr).on("id", "id").select(allField, new String[] {"alloutputpercent"}).finish();
    }

    /**
     * Needs id, headoutputpercent, outputpercent and copentrytype. Rows of type '10740' are left
     * out, the rest summed per BOM and the main percent added: main 60 with co-products 25 and 15
     * gives 100.
     */
    public DataSet getAllPercentDataSet(DataSet Allpr) {
        // 选取产出比不为联副产品的信息
        Allpr = Allpr.filter("copentrytype!='10740'").groupBy(new String[] {"id"}).max("headoutputpercent").sum("outputpercent").finish();
        Allpr = Allpr.select("outputpercent+headoutputpercent alloutputpercent,id");
        return Allpr;
    }

    /**
     * Names are collected through a HashSet, so their order need not match the row meta; callers
     * only use them to name columns in select and join lists.
     */
    public String[] getAllField(RowMeta meta) {
        Field[] fields = meta.getFields();
        Set<Field> allField = new HashSet<>(Arrays.asList(fields));
        Set<String> result = allField.stream().map(Field::getName).collect(Collectors.toSet());
        return result.toArray(new String[0]);
    }

    /**
     * Filled only by getLastLevelSet, that is by a summary run with isshowlast; otherwise the set
     * stays empty.
     */
    public Set<String> getLastIds() {
        return this.lastLevelIds;
    }

    /**
     * The first materialid filter sets the top material; its value's string form must parse as a
     * long or NumberFormatException propagates, and without such a filter proMatId keeps its
     * value.
     */
    private void getPrInfo(QFilter[] globalDataFilter) {
        int size = globalDataFilter.length;
        for (int i = 0; i < size; i++) {

            QFilter filter = globalDataFilter[i];
            String field = filter.getProperty();
            if ("materialid".equalsIgnoreCase(field)) {
                proMatId = Long.parseLong(filter.getValue().toString());
                break;
            }
        }
    }

    /**
     * Returns the first wbs filter value as a long, or 0 when there is none; 0 means no WBS
     * preference downstream.
     */
    private Long getWbsId(QFilter[] globalDataFilter) {
        int size = globalDataFilter.length;
        for (int i = 0; i < size; i++) {

            QFilter filter = globalDataFilter[i];
            String field = filter.getProperty();
            if ("wbs".equalsIgnoreCase(field)) {
                return Long.parseLong(filter.getValue().toString());
            }
        }
        return 0L;
    }

    /**
     * 得到正向展开DataSet
     *
     * @param allDataFilter 所有过滤
     * @param globalDataFilter 全局过滤
     * @param showType 显示方式
     * @param isshowlast 是否显示最后一层
     * @param searchDate 查询日期
     * @param insteadObj 替代编号对象
     * @param rondomId 随机id
     * @return 拼接好的DataSet
     * @throws Exception 异常
     */
    @SdkDeprecated
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast, Date searchDate,
                              DynamicObject insteadObj, String rondomId) throws Exception {
        // Defaults to version config 'A' and no explicit BOM version.
        return getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate, insteadObj, rondomId, "A", 0L);
    }

    @SdkDeprecated
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast, Date searchDate,
                              DynamicObject insteadObj, String rondomId, String verConfig, long bomVerId) throws Exception {
        // A null replace-number object gives 0, which skips replace-number priority filtering at
        // the first level; the WBS id is read from the global filters.
        long insteadPk = insteadObj instanceof DynamicObject ? insteadObj.getLong("id") : 0L;
        long wbsId = getWbsId(globalDataFilter);
        return getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate,
                insteadPk, rondomId, verConfig, bomVerId, wbsId, true);
    }

    @SdkDeprecated
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast, Date searchDate,
                              long insteadObj, String rondomId, String verConfig, long bomVerId, Long wbsId, boolean isTopMaterial) throws Exception {
        // Delegates with route id 0, so route allocation never rewrites the first level through
        // this overload.
        return getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate, insteadObj, rondomId, verConfig, bomVerId, wbsId, isTopMaterial, 0L);
    }

    /**
     * 得到正向展开DataSet
     *
     * @param allDataFilter 所有过滤
     * @param insteadObj 替代编号id
     * @return 拼接好的DataSet
     * @throws Exception 异常
     */
    @SdkDeprecated
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast, Date searchDate,
                              long insteadObj, String rondomId, String verConfig, long bomVerId, Long wbsId, boolean isTopMaterial, long routeId) throws Exception {
        // 创建插件
        extPlugin = genExtPluginxy();
        // 获取顶层物料id
        getPrInfo(globalDataFilter);
        // Before this point the plugin is created and proMatId read, both needed by
        // getSelectItems. The steps are: configurable-material conversion, top-level query,
        // priority filtering, first-level usage, early returns, threaded level-by-level expansion,
        // then union or summary, sort, mapping back, topWbsId and the afterExpandExt hook.
        DataSet retDataSet = null;
        // The replace number travels to the tasks inside this filter; DateSetTask parses its value
        // back into a long.
        QFilter insteadNum = new QFilter("newreplaceno", "=", insteadObj);
        //将物料配置转换成条码的物料和配置
        Map<Long, String> topvarMatToConfigMat = new HashMap<>(10);//<物料id，物料id-配置码id>
        List<QFilter> lstqf = new ArrayList<>(10);
        Map<String, String> otherpamas = new HashMap<>(1);
        // The helper fills lstqf, otherpamas and the material-to-configuration map; it receives a
        // clone, not the caller's array.
        QFilter[] globalDataFilterx = globalDataFilter.clone();
        topvarMatToConfigMat = BOMSearchQueryHelper.ChangeVarmatToConfigMat(globalDataFilterx, thisparamclass.getTopOrgId(), lstqf, expandConfigMap, otherpamas);
        // Configurable top materials are rewritten only when the helper returned both a mapping
        // and replacement filters.
        if (topvarMatToConfigMat != null && !topvarMatToConfigMat.isEmpty() && lstqf != null && !lstqf.isEmpty()) {
            this.thisparamclass.setVarmatAndConfigMat(topvarMatToConfigMat);
            globalDataFilterx = lstqf.toArray(new QFilter[0]);
            String newpurpose = otherpamas.get("purpose");
            if (newpurpose != null) {
                this.purpose = newpurpose;
            }
            // If BOMs exist for the rewritten filters they replace the global filters; otherwise
            // the expansion is delegated to the product configuration list.
            if (QueryServiceHelper.exists("pdm_mftbom", globalDataFilterx)) {
                globalDataFilter = lstqf.toArray(new QFilter[0]);
            } else {
                String matidandconfig = topvarMatToConfigMat.get(thisparamclass.getMaterialId());
                List<Long> lstMatAndConfig = BOMSearchQueryHelper.getStringMatAndConfig(matidandconfig);
                // Delegation needs exactly a material id and a configuration id; its result is
                // mapped back and returned at once, skipping everything below, including topWbsId
                // and the afterExpandExt hook.
                if (lstMatAndConfig.size() == 2) {
                    DataSet prodConfigList = getProdConfigList(lstMatAndConfig.get(0), lstMatAndConfig.get(1));
                    prodConfigList = prodConfigList.map(new ProcessingBomBackDataSet(prodConfigList.getRowMeta(), topvarMatToConfigMat, true));
                    return prodConfigList;
                }
            }
        }
        // Top-level rows plus placeholder columns: route fields in route mode, workstation fields
        // otherwise.
        DataSet globalTmpSetTmp = getLeverDate(globalDataFilter);
        DataSet globalTmpSet = addTmpField(globalTmpSetTmp);
        DataSet globalDataSet = null;

        try {
            // With isLeaf 'true' only rows whose randomId equals 'leaf' are kept; otherwise a full
            // copy is taken.
            if ("true".equals(isLeaf)) {
                globalDataSet = globalTmpSet.filter(" randomId = 'leaf' ");
            } else {
                globalDataSet = globalTmpSet.copy();
            }
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        } finally {
            // The intermediate set is closed in every case; only the filtered or copied set is
            // used afterwards.
            globalTmpSet.close();
        }
        // 获取当前globalDataSet的属性字段名
        RowMeta rowMeta = globalDataSet.getRowMeta();

        // Rows become maps so the priority filters below can drop or rewrite them.
        List<Map<String, Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
        String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(this.expandConfigMap);
        // =====================一级BOM优先级处理========================
        if (this.expandConfigMap != null) {
            if (isCompletenessChk()) {
                firstLevelList = BOMSearchQueryHelper.bomAuditStatusFilter(firstLevelList, false);
            }
            boolean isFilterByWbs = false;
            boolean isFilterByReplace = false; // replace no and group
            long replaceNo = insteadObj;
            if (wbsId != null && !wbsId.equals(0L)) {
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(
                        firstLevelList, this.expandConfigMap, wbsId, "");
                isFilterByWbs = true;
            }
            // 替代No
            if (replaceNo != 0L) {
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(
                        firstLevelList, this.expandConfigMap, replaceNo, "");
                isFilterByReplace = true;
            }
            // bom类型
            firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(
                    firstLevelList, this.expandConfigMap, this.purpose, "");
            // When no WBS id was given, the WBS priority filter still runs here, after the type
            // filter, with the same wbsId value.
            if (!isFilterByWbs) {
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(
                        firstLevelList, this.expandConfigMap, wbsId, "");
            }
            // 过滤bom版本
            if ("B".equals(verConfig) && bomVerId == 0L) {
                // Version config 'B' without an explicit version takes the material's latest
                // version at searchDate; a version not enabled at that date is replaced by -1
                // before filtering.
                long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstLevelList, searchDate, "");
                // 版本未启用时置为-1
                if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {
                    verId = -1L;
                }

                firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, verId, searchDate, "");
            } else {
                // An explicit version is likewise replaced by -1 when not enabled; 0 passes
                // through unchanged.
                if (bomVerId != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId, searchDate, "")) {
                    bomVerId = -1L;
                }
                firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, bomVerId, searchDate, "");
            }
            // replace no and group
            if (!isFilterByReplace) {
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstLevelList,
                        this.expandConfigMap, replaceNo, "");
            }
            // 过滤替代组
            firstLevelList = BOMExpandConfigBusiness.replaceGroupFilter(firstLevelList, searchDate, "");
            if (isCompletenessChk()) {
                firstLevelList = BOMSearchQueryHelper.bomUnAuditStatusFilter(this.thisparamclass, firstLevelList, false);
            }
        }

        // The org for the feature-type material lookup comes from a createorg filter nested in a
        // status filter, otherwise from the current request.
        Long orgid = getOrgByQFilter(allDataFilter);
        // Feature-type entries are expanded into one row per scheme material before usage is
        // computed.
        firstLevelList = featureTypeToMat(firstLevelList, orgid);
        // 获取解析分录
        if (!this.isExpandByRouteBom) {
            // Quantity ranges are cached only outside route mode; in route mode a type 'C' entry
            // finds no cached ranges and gets usage 1 times convertrate.
            getQtyEntry(firstLevelList);
        }
        // =========================工艺路线展开处理================================
        firstLevelList = filterByRouteBom(firstLevelList, routeId, searchDate, 0L);

        // The extension may replace the first-level list; the result is rebuilt into a DataSet
        // with the original rowMeta next.
        firstLevelList = dealFirstLevelDataExt(firstLevelList, rowMeta, searchDate);
        // 处理firstLevelCommonused
        Map<String, Object> fmp = firstLevelCommonUsed(firstLevelList, rowMeta);
        // The returned map carries the rebuilt DataSet, whether any row is jump-level and whether
        // any row exists.
        globalDataSet = (DataSet) fmp.get("dataset");
        boolean hasjumplevel = (Boolean) fmp.get("hasjumplevel");
        boolean hasdata = (Boolean) fmp.get("hasdata");

        try {
            // Without top-level rows the empty set is returned after adding topWbsId and running
            // the after-expand hook.
            if (!hasdata) {
                DataSet tmpres = addTopWbsIdField(globalDataSet, wbsId);
                return afterExpandExt(tmpres, showType, searchDate);
            }

            /*  如果是不展开子项也需要展开联副产品 */
            if (!issuperbom && !hasjumplevel && ("D".equals(showType) || "E".equals(showType))) {
                // Types D and E expand only jump-level rows, so when none exist and the BOM is not
                // a super BOM only co-products are merged and the top level returned.
                DataSetBuilder coByProductBuilder = getCoByProductBuilder(globalDataSet, allDataFilter, null, 1);
                if (coByProductBuilder != null) {
                    globalDataSet = globalDataSet.union(coByProductBuilder.build());
                }
                // Rows of converted configurable materials are mapped back to their original
                // material and configuration.
                if (!this.thisparamclass.getVarmatAndConfigMat().isEmpty() && globalDataSet != null) {
                    globalDataSet = globalDataSet.map(new ProcessingBomBackDataSet(globalDataSet.getRowMeta(), this.thisparamclass.getVarmatAndConfigMat()));
                }
                DataSet tmpres = addTopWbsIdField(globalDataSet, wbsId);
                return afterExpandExt(tmpres, showType, searchDate);
            }
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        }

        // A new cached pool per expansion; every level submits its tasks here, and the finally
        // block shuts it down and waits up to five minutes.
        ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());
        Algo algo = Algo.create(this.getClass().getName());
        // The result builder uses the top level's row meta; every child row of every level is
        // appended to it.
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());

        try {
            // A copy is passed because getEntryDataSet closes the DataSet it receives, and
            // globalDataSet is still needed for the union.
            builder = getEntryDataSet(allDataFilter, builder, globalDataSet.copy(), exec, 0, searchDate, insteadNum, showType,
                    verConfig, repConfig, wbsId);
        } catch (MoreLevleException e1) {
            throw new KDBizException(e1, new ErrorCode("dead-cycle",
                    ResManager.loadKDString("查询目标出现死循环。", "BomForwardSearchBusiness_7", "mmc-pdm-business", new Object[0])));
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        } finally {
            try {
                // On the normal path every future was already awaited by getThreadResult, so this
                // shutdown only releases the pool.
                exec.shutdown();
                exec.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                logger.info(e.toString());
            }

        }
        DataSet searchDataSet = builder.build();

        // 关联展开Dataset
        if (searchDataSet.hasNext()) {
            // Types A, D and E return top level plus children sorted by longnumber, which places a
            // parent before its descendants: '101' sorts before '101-202' and '101-202-303'.
            if ("A".equals(showType) || "D".equals(showType) || "E".equals(showType)) {
                retDataSet = getShowData(globalDataSet, searchDataSet, searchDate);
                // Version config 'B' writes into each parent row the BOM version its children were
                // actually expanded from.
                if ("B".equals(verConfig)) {// 同步父件展开配置物料版本
                    retDataSet = syncParentBomVer(retDataSet);
                }
            } else if ("B".equals(showType)) {
                // 汇总处理
                if (isshowlast) {
                    // Last-level summary: rows recorded as leaves plus the deepest expanded level
                    // are grouped by the show items with commonused summed.
                    String showItems = getShowTogeterItems();
                    DataSet lastLevelDataSet = getLastLevelSet(globalDataSet);

                    retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).sum("commonused").finish();
                    lastLevelDataSet.close();
                } else {
                    // Summary over all levels: the full result is grouped by the show items,
                    // commonused summed, and ordered by material id.
                    DataSet retDataSetTmp = getShowData(globalDataSet, searchDataSet, searchDate);
                    if ("B".equals(verConfig)) {// 同步父件展开配置物料版本
                        retDataSetTmp = syncParentBomVer(retDataSetTmp);
                    }
                    String showItems = getShowTogeterItems();
                    retDataSet = retDataSetTmp.groupBy(showItems.split(",")).sum("commonused").finish()
                            .orderBy(new String[] {"entrymaterialId"});
                    retDataSetTmp.close();
                }
            }
        } else {
            // 没查到下级数据、只显示本级
            retDataSet = globalDataSet.copy();

            // Without child rows only a copy of the top level is returned.
            globalDataSet.close();
        }
        // 按序号排序
        if(retDataSet!=null && retDataSet.getRowMeta().getField("sortseq",false)!=null) {
            // The sortseq sort applies only when the column exists; grouped summaries lack it
            // unless the extension adds it to the show items, and so keep their material order.
            retDataSet = retDataSet.orderBy(new String[] {"sortseq"});
        }
        if (!this.thisparamclass.getVarmatAndConfigMat().isEmpty() && retDataSet != null) {
            retDataSet = retDataSet.map(new ProcessingBomBackDataSet(retDataSet.getRowMeta(), this.thisparamclass.getVarmatAndConfigMat()));
        }
        // topWbsId is a constant column with the WBS id, or 0 when none was given.
        retDataSet = addTopWbsIdField(retDataSet, wbsId);
        return afterExpandExt(retDataSet, showType, searchDate);
    }

    /**
     * Defaults to the request's org; a status filter with a nested createorg filter overrides it,
     * falling back to the request's org when that value does not parse as a long.
     */
    private Long getOrgByQFilter(QFilter[] allDataFilter) {
        Long res = RequestContext.get().getOrgId();
        for (QFilter item : allDataFilter) {
            if (item != null && "status".equalsIgnoreCase(item.getProperty())) {
                List<QFilter.QFilterNest> nests = item.getNests(true);
                for (QFilter.QFilterNest citem : nests) {
                    if (item == null) {
                        continue;
                    }
                    QFilter filter = citem.getFilter();
                    if ("createorg".equalsIgnoreCase(filter.getProperty())) {
                        try {
                            res = Long.parseLong(filter.getValue().toString());
                        } catch (Exception ex) {
                            res = RequestContext.get().getOrgId();
                        }
                        break;
                    }
                }

            }

        }
        return res;
    }

    /**
     * Merges co-product rows of all BOM ids in the given level into builder. When co-product
     * expansion is off or the level has no rows, the builder returns unchanged and may be null,
     * which getDataSet checks.
     */
    private DataSetBuilder getCoByProductBuilder(DataSet globalDataSet, QFilter[] allDataFilter, DataSetBuilder builder, int level) {
        // 展开联副产品
        if (isExpandCoByproduct) {
            Map<Long, Map<String, Object>> BomidandOtherProp = new HashMap<>(100);
            if (globalDataSet != null) {
                // A copy is iterated so the given DataSet stays readable; for a BOM id on several
                // rows, the last row's usage, sortseq and randomId win.
                DataSet tmpGLDataSet = globalDataSet.copy();
                try {
                    while (tmpGLDataSet.hasNext()) {
                        Row tmpRow = tmpGLDataSet.next();
                        Long bomid = tmpRow.getLong("id");
                        Map<String, Object> bomprop = BomidandOtherProp.get(bomid);
                        if (bomprop == null) {
                            bomprop = new HashMap<>(5);
                            BomidandOtherProp.put(bomid, bomprop);
                        }
                        BigDecimal pqtyuse = tmpRow.getBigDecimal("pcommonused");
                        bomprop.put("pcommonused", pqtyuse);

                        String sortseq = tmpRow.getString("sortseq");
                        bomprop.put("sortseq", sortseq);
                        String prandomId = tmpRow.getString("randomId");
                        bomprop.put("randomId", prandomId);
                    }
                } catch (Exception e) {
                    logger.info("获取下层物料出错：" + e.getMessage());
                    throw e;
                } finally {
                    tmpGLDataSet.close();
                }
            }

            if (!BomidandOtherProp.isEmpty()) {
                // A builder is created only when the caller passed none, using the level's row
                // meta.
                if (builder == null) {
                    Algo algo = Algo.create(this.getClass().getName());
                    builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
                }
                RowMeta rowMeta = globalDataSet.getRowMeta();
                Map<String, Object> params = new HashMap<>(5);
                params.put("isExpandCoByproduct", isExpandCoByproduct);
                params.put("level", level);
                Boolean isallocatepercent = false;
                TreeMap<Integer, Object> isallocatepercentMap = this.expandConfigMap.get("isallocatepercent");
                if (isallocatepercentMap != null) {
                    isallocatepercent = (Boolean) isallocatepercentMap.get(1);
                }
                params.put("isallocatepercent", isallocatepercent);
                // Only non-'10740' co-product entries of the level's BOMs are selected, with date
                // bounds derived from the caller's entry date filters as in
                // updateQtyByPercentAllocation.
                QFilter qfcoByProduct = new QFilter("id", "in", BomidandOtherProp.keySet());
                //非主产品产出比时为联副产品页签信息
                qfcoByProduct.and(new QFilter("copentry.copentrytype", "!=", "10740"));
                for (QFilter qf : allDataFilter) {
                    if (qf != null) {
                        //根据联产品关联分录查询有效期
                        if ("entry.entryvaliddate".equalsIgnoreCase(qf.getProperty())) {
                            qfcoByProduct.and(new QFilter("copentry.copentryvaliddate", "<=", qf.getValue()));
                        }
                        //根据联产品关联分录查询失效期
                        if ("entry.entryinvaliddate".equalsIgnoreCase(qf.getProperty())) {
                            qfcoByProduct.and(new QFilter("copentry.copentryinvaliddate", ">=", qf.getValue()));
                        }
                    }
                }
                DataSet coByProduct = SelectCoByProduct(qfcoByProduct.toArray());
                List<Map<String, Object>> listchild = updateOtherProperties(coByProduct, BomidandOtherProp, params);

                // Rows are appended by field name in the level row meta's order, so co-product and
                // entry rows share one layout.
                return unionDataCoByProduct(listchild, rowMeta, builder);
            }
        }
        return builder;
    }

    /**
     * 按工作中心工作工拆分子项
     *
     * @param childMap 子项数据
     * @param workEntryList 工作工分录
     * @param pCommonused 父件用量
     * @return 拆分后的数据
     */
    public List<Map<String, Object>> workCenterEntryFilter(Map<String, Object> childMap, List<Map<String, Object>> workEntryList, BigDecimal pCommonused) {
        // Returns null when the entry has no workstation rows or no split is configured, so the
        // caller keeps the unsplit child; otherwise one copy per workstation row whose work centre
        // and workstation are both allowed.
        if (workEntryList == null || workEntryList.isEmpty()) {
            return null;
        }
        if (!isWorkStationFilter()) {
            return null;
        }
        int size = workEntryList.size();
        List<Map<String, Object>> retList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> workEntryObj = workEntryList.get(i);
            long workcenter = (Long) workEntryObj.get(FWORKCENTER);
            long workstation = (Long) workEntryObj.get(FWORKSTATION);
            BigDecimal workEntryqty = (BigDecimal) workEntryObj.get(FWORKENTRYQTY);
            if (!workCerterSet.contains(workcenter)) {
                continue;
            }
            Set<Long> workStationSet = workStationMap.get(workcenter);
            if (workStationSet == null || !workStationSet.contains(workstation)) {
                continue;
            }
            // Workstation quantity scales by parent usage over demand: quantity 4, parent usage 6
            // and demand 2 give 12.
            workEntryqty = MMCUtils.multiplyAndDivide(workEntryqty, pCommonused, this.demandCount);
            Map<String, Object> newMap = mapCopy(childMap);
            // mapCopy returns an empty map for an empty child, and such copies are skipped.
            if (newMap == null || newMap.isEmpty()) {
                continue;
            }
            newMap.put("workcenter", workcenter);
            newMap.put("workstation", workstation);
            newMap.put("workentryqty", workEntryqty);
            retList.add(newMap);
        }
        // May be empty when nothing matched; the caller treats an empty list like null.
        return retList;
    }

    /**
     * 第一层bom的用量处理
     *
     * @param firstLevelList 第一层的数据
     * @param rowMeta 结构
     * @return DataSet
     */
    private Map<String, Object> firstLevelCommonUsed(List<Map<String, Object>> firstLevelList, RowMeta rowMeta) {
        // Computes usage of the top-level rows and gives each a fresh randomId, the root of the id
        // paths that child rows extend.
        List<Map<String, Object>> retList = new ArrayList<>();
        boolean hasJumpLevel = false;
        int size = firstLevelList.size();
        ORM orm = ORM.create();
        // All ids come from one call, one per row in list order.
        long[] randomIds = orm.genLongIds("pdm_mftbom", size);
        for (int i = 0; i < size; i++) {
            long randomId = randomIds[i];
            Map<String, Object> firstLevelMap = firstLevelList.get(i);
            BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator");
            BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap.get("entryqtydenominator");
            BigDecimal childEntryQtyFixscrap = (BigDecimal) firstLevelMap.get("entryfixscrap");
            BigDecimal childEntryQtyScraprate = (BigDecimal) firstLevelMap.get("entryscraprate");
            BigDecimal convertrate = (BigDecimal) firstLevelMap.get("convertrate");
            String issolid = (String) firstLevelMap.get("issolid");
            // entry_Id must be present, since unboxing a null here throws.
            long childEntryId = (Long) firstLevelMap.get("entry_Id");
            String entryqtytype = (String) firstLevelMap.get("entryqtytype");
            // 生成递归展开标识
            firstLevelMap.put("randomId", String.valueOf(randomId));
            Object jumpObj = firstLevelMap.get("entryisjumplevel");
            // Any jump-level row sets hasjumplevel, which decides whether display types D and E
            // need recursion at all.
            if (jumpObj != null && (Boolean) jumpObj) {
                hasJumpLevel = true;
            }

            BigDecimal childCommonused = BigDecimal.ZERO;
            // Type 'C' takes the quantity range containing the demand, e.g. ranges [0,100) and
            // [100,200) with demand 150 pick the second; its ratio, scrap and solid flag replace
            // the entry's and the usage is multiplied by convertrate.
            if ("C".equals(entryqtytype)) {
                // 获取用量分录配置
                Map<String, Object> retQtyMap = getQtyEntryCommonused(childEntryId, demandCount, childEntryQtyNumerator, childEntryQtyDenominator);
                childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
                childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
                childEntryQtyFixscrap = (BigDecimal) retQtyMap.get("entryfixscrap");
                childEntryQtyScraprate = (BigDecimal) retQtyMap.get("entryscraprate");
                issolid = (String) retQtyMap.get("issolid");
                childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
                childCommonused = MMCUtils.multiply(childCommonused, convertrate);
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("entryfixscrap", childEntryQtyFixscrap);
                firstLevelMap.put("entryscraprate", childEntryQtyScraprate);
                firstLevelMap.put("issolid", issolid);
                firstLevelMap.put("commonused", childCommonused);
                retList.add(firstLevelMap);
            } else if ("B".equals(entryqtytype)) {
                // Type 'B' is fixed: numerator over denominator regardless of demand, e.g. 2 / 4
                // gives 0.5; parentfxd '1' makes its children fixed as well.
                childCommonused = MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
                childCommonused = MMCUtils.multiply(childCommonused, convertrate);
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("commonused", childCommonused);
                firstLevelMap.put("parentfxd", "1");
                retList.add(firstLevelMap);
            } else {
                // Other types keep the query's demand * numerator / denominator, e.g. demand 10
                // with 3 / 2 gives 15, multiplied only by convertrate.
                BigDecimal commonused = (BigDecimal) firstLevelMap.get("commonused");
                commonused = MMCUtils.multiply(commonused, convertrate);
                firstLevelMap.put("commonused", commonused);
                retList.add(firstLevelMap);
            }
        }
        // The rows are rebuilt into a DataSet with the original top-level rowMeta.
        DataSet ds = MMCUtils.parseToDataSet(this, retList, rowMeta);
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("dataset", ds);
        returnMap.put("hasjumplevel", hasJumpLevel);
        returnMap.put("hasdata", retList.size() > 0);
        return returnMap;
    }

    /**
     * @param globalDataSet globalDataSet
     * @param searchDataSet 子级
     * @param searchDate 查询日期
     * @return DataSet
     */
    public DataSet getShowData(DataSet globalDataSet, DataSet searchDataSet, Date searchDate) {
        // Unions children with the top level and sorts by longnumber; both inputs and the union
        // are closed here, so callers never reuse them.
        DataSet retDataSetTmp = searchDataSet.union(globalDataSet);

        DataSet retDataSet = retDataSetTmp.orderBy(new String[] {"longnumber asc"});

        searchDataSet.close();
        globalDataSet.close();
        retDataSetTmp.close();
        return retDataSet;
    }

    /**
     * @param allDataFilter 所有过滤
     * @param builder builder
     * @param globalDataSet 全局查询DataSet
     * @param exec 线程池
     * @param level 当前层
     * @param searchDate 查询日期
     * @param insteadNum 替代编号过滤
     * @param showType 显示方式
     * @param verConfig 版本参数
     * @param repConfig 替代组配置参数
     * @param wbsId WBS id
     * @return 子阶数据
     * @throws Exception 异常
     */
    public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter, DataSetBuilder builder, DataSet globalDataSet,
                                          ExecutorService exec, int level, Date searchDate, QFilter insteadNum, String showType,
                                          String verConfig, String repConfig, Long wbsId) throws Exception {
        // Expands one level: filters the parent rows, queries child BOMs for their materials once,
        // runs one DateSetTask per parent in batches, appends all children to builder and recurses
        // with them as the next parents. Closes the DataSet it receives on exit.
        isFisrt = false; // 第一阶之后
        try {
            // 层级超过30层，判定为死循环
            if (++level > 30) {
                // The counter is raised before the check, so the top call at 0 becomes level 1 and
                // the call that would reach 31 throws, counting as a cycle.
                throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomForwardSearchBusiness_8", "mmc-pdm-business", new Object[0]));
            }
            //超过显示层数且余下物料不展开，只展开联副产品
            if (level >= levelCount && !jumplevelExpand) {
                // 展开联副产品功能代码
                builder = getCoByProductBuilder(globalDataSet, allDataFilter, builder, level);
                // 停止展开
                return builder;
            }
            // The unaudited-expansion mode is read only under the completeness check; mode 'A'
            // keeps rows that are not audited and enabled from expanding.
            String expandUnAuditExpandMode = "";
            if (isCompletenessChk()) {
                expandUnAuditExpandMode = BOMSearchQueryHelper.getChkUnAuditExpandModeParam(this.thisparamclass.getTopOrgId());
            }
            RowMeta rowMeta = globalDataSet.getRowMeta();
            List<FutureTask<List<Map<String, Object>>>> taskList = new ArrayList<>(32);

            // 重复遍历
            DataSet tmpGLDataSet = globalDataSet.copy();
            // Child material ids to query; the set merges parents that share a child material.
            Set<Long> mids = new HashSet<>(1024);
            Set<Long> bomVersionIds = new HashSet<>(64);

            // With dead-loop checking a repeat is recorded and the row skipped; without it a
            // repeat aborts the whole expansion.
            boolean isDedLoopChk = isDeadLoopChk();
            try {
                while (tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();
                    if (!this.isExpandByRouteBom) {
                        // Repeat detection is skipped in route mode.
                        if (isRepeatBom(tmpRow)) {//孵化工艺BOM配置不判断循环
                            JSONObject deadLoopMsgObj = buildDeadLoopMsg(tmpRow, isDedLoopChk);
                            if (isDedLoopChk) {
                                setExpandChkMsg(deadLoopMsgObj.toJSONString());
                                continue;
                            } else {
                                throw new KDBizException(deadLoopMsgObj.getString("materialmsg"));
                            }
                        }
                    }
                    long entryMaterialId = tmpRow.getLong("entrymaterialId");
                    String entryType = tmpRow.getString("entrytype");
                    // 物料类型分录的子物料不能为空
                    if (entryMaterialId <= 0 && "A".equals(entryType)) {
                        String number = tmpRow.getString("number");
                        // A material-type entry without a child material is a data error and
                        // aborts the expansion.
                        throw new KDBizException(ResManager.loadKDString("BOM“%s”分录对应子物料出现空值。", "BomForwardSearchBusiness_9", "mmc-pdm-business", new Object[] {number}));
                    }
                    // Types D and E, and any level at or beyond levelCount when jumplevelExpand is
                    // on, expand only jump-level rows.
                    if (("D".equals(showType) || "E".equals(showType) || (jumplevelExpand && level >= levelCount)) && !tmpRow.getBoolean("entryisjumplevel")) {
                        continue;
                    }
                    String mattype = tmpRow.getString("copentrytype");
                    // Rows whose copentrytype is empty or one of these three codes never expand;
                    // regular entries carry 'material'.
                    if ("".equals(mattype) || "10740".equals(mattype) || "10730".equals(mattype) || "10720".equals(mattype)) {
                        continue;
                    }
                    if (!this.purExpand && "10040".equals(tmpRow.getString("entrymaterialattr"))) {
                        continue;
                    }

                    // Feature-type entries that remained without a material are skipped without
                    // error.
                    if (entryMaterialId <= 0L && "B".equals(entryType)) {
                        continue;
                    }

                    // 非审核启用状态的子项不展开
                    if ("A".equals(expandUnAuditExpandMode) && !isAuditEnable(tmpRow)) {
                        continue;
                    }
                    // 扩展展开判断接口
                    if (!isNextExpandExt(tmpRow, searchDate)) {
                        continue;
                    }

                    mids.add(entryMaterialId);
                    // Parent entry versions are collected to check which are enabled at
                    // searchDate.
                    Long entryVserion = tmpRow.getLong("entryversion");
                    if (entryVserion != null && !entryVserion.equals(0L)) {
                        bomVersionIds.add(entryVserion);
                    }
                }

                // 展开联副产品功能代码
                builder = getCoByProductBuilder(globalDataSet, allDataFilter, builder, level);
                // Co-products are merged before this check, so a level without expandable rows
                // still contributes its co-products.
                if (mids.isEmpty()) {
                    // 停止展开
                    return builder;
                }
            } catch (Exception e) {
                logger.info("获取下层物料出错：" + e.getMessage());
                throw e;
            } finally {
                tmpGLDataSet.close();
            }

            // One query fetches every child BOM of this level: the caller's filters plus
            // materialid in the collected ids.
            QFilter material = new QFilter("materialid", "in", mids);
            DataSet leverDataTmp = getLeverDate(ArrayUtils.add(allDataFilter, material));
            DataSet leverData = addTmpField(leverDataTmp);
            Algo algo = Algo.create(this.getClass().getName());
            DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);

            try {
                // 整理查询到的下级数据
                List<Map<String, Object>> childList = MMCUtils.parseToList(leverData);
                // No child BOM at all ends the expansion at this level.
                if (childList.isEmpty()) {
                    return builder;
                }
                Map<Long, List<Map<String, Object>>> workEntryMap = null;
                // 旧的工作工逻辑
                if (!MMCUtils.isNewWsMode()) {
                    // Workstation rows are loaded only in the old workstation mode and only when a
                    // split is configured; otherwise workEntryMap stays null.
                    if (isWorkStationFilter()) {
                        // 获取工作中心工作工信息
                        workEntryMap = getWorkEntryInfo(childList);
                    }
                }
                Long orgid = getOrgByQFilter(allDataFilter);
                childList = featureTypeToMat(childList, orgid);
                // The thread count parameter is the batch size and must be positive, since it is
                // used as a modulus below.
                int threadCount = PdmParamSetHelper.getIntParamValue("bomforwordsearch-thread-count");
                // 获取分录数量解析
                getQtyEntry(childList);
                // 构建母件map信息
                Map<String, List<Map<String, Object>>> childDataMap = buildMap(childList, bomVersionIds);
                // Enable status is computed once per level for parent entry versions plus the
                // child BOM versions buildMap adds, and the set is shared by all tasks of the
                // level.
                Set<Long> enableVersionIds = BOMVersionFilterBusiness.getIsEnableVersionIdSet(bomVersionIds, searchDate);
                // 遍历原始数据
                tmpGLDataSet = globalDataSet.copy();
                // The second pass applies the same display, purchase, co-product type, audit and
                // extension rules as the first before dispatching tasks.
                while (tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();
                    if (tmpRow == null) {
                        continue;
                    }

                    if (("D".equals(showType) || "E".equals(showType) || (jumplevelExpand && level >= levelCount))
                            && !tmpRow.getBoolean("entryisjumplevel")) {
                        continue;
                    }

                    // 母件不展开采购件
                    if (!this.purExpand && "10040".equals(tmpRow.getString("entrymaterialattr"))) {
                        continue;
                    }

                    String mattype = tmpRow.getString("copentrytype");
                    // 无效数据
                    if ("".equals(mattype) || "10740".equals(mattype) || "10730".equals(mattype) || "10720".equals(mattype)) {
                        continue;
                    }

                    if ("A".equals(expandUnAuditExpandMode) && !isAuditEnable(tmpRow)) {
                        continue;
                    }
                    // 扩展展开判断接口
                    if (!isNextExpandExt(tmpRow, searchDate)) {
                        continue;
                    }

                    long entrymaterialId = tmpRow.getLong("entrymaterialId");
                    long entryConfigCode = tmpRow.getLong("entryConfigCode");
                    long entryauxproperty = tmpRow.getLong("entryauxproperty");
                    // Parent and child BOM match on entry material, configuration code and
                    // auxiliary property, the key buildMap uses for child BOM headers.
                    String keyString = buildKeyString(entrymaterialId, entryConfigCode, entryauxproperty);
                    List<Map<String, Object>> newChildList = childDataMap.get(keyString);
                    // No child BOM means the parent row is a leaf; it is recorded for the
                    // last-level summary.
                    if (newChildList == null || newChildList.isEmpty()) {
                        // 没有下级，记录为最后一阶数据
                        lastDataSetList.add(tmpRow);
                        continue;
                    } // 创建任务
                    // Each task gets its own iterator over the shared candidate list, and copies a
                    // map before changing it.
                    FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(new DateSetTask(newChildList.iterator(), newChildList, tmpRow, level,
                            insteadNum, workEntryMap, verConfig, repConfig, searchDate, enableVersionIds, wbsId));
                    taskList.add(ft);
                    exec.submit(ft);

                    // After every threadCount submissions the batch is awaited and its rows copied
                    // into the next-level builder; with 8, the 8th, 16th and so on trigger a
                    // collection, bounding outstanding tasks.
                    if (taskList.size() % threadCount == 0) {
                        // getThreadResult also appends every child row to builder, so each row
                        // lands in the final result and in the next level's input.
                        DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
                        while (childTmpData.hasNext()) {
                            childLeverBuild.append(childTmpData.next());
                        }
                        taskList.clear();
                        childTmpData.close();
                    }
                }
            } catch (Exception e) {
                globalDataSet.close();
                logger.info("查询下层BOM出错：" + e.getMessage());
                throw e;
            } finally {
                tmpGLDataSet.close();
                leverData.close();
            }

            // Collects the last, partial batch.
            DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
            while (childTmpData.hasNext()) {
                childLeverBuild.append(childTmpData.next());
            }
            taskList.clear();
            childTmpData.close();
            // 查询下层数据
            DataSet childLeverData = childLeverBuild.build();// 所有线程查询子级结果

            // No child rows from any task ends the recursion.
            if (!childLeverData.hasNext()) {
                // 停止展开
                return builder;
            }
            // 继续展开
            DataSet nextleverData = childLeverData.copy();
            if (childLeverData != null) {
                childLeverData.close();
            }
            // 进行下一级的查询
            try {
                // 最后一层
                boolean hasFinal = false;
                // lastLevel2 holds a copy of the most recent non-empty child level; it is replaced
                // before recursing and the previous copy closed afterwards, so after unwinding it
                // holds the deepest level.
                DataSet finalLevelSet = lastDataSetMap.get("lastLevel2");
                if (nextleverData != null && nextleverData.hasNext()) {
                    // 保存最后一层
                    lastDataSetMap.put("lastLevel2", nextleverData.copy());
                    hasFinal = true;
                    // The recursive call receives the current level and raises it itself.
                    builder = getEntryDataSet(allDataFilter, builder, nextleverData, exec, level, searchDate, insteadNum, showType,
                            verConfig, repConfig, wbsId);
                }

                if (hasFinal && finalLevelSet != null) {
                    finalLevelSet.close();
                }
            } catch (Exception e1) {
                StackTraceElement[] stackTrace = e1.getStackTrace();
                logger.info("循环方法调用失败：" + Arrays.toString(stackTrace));
                throw e1;
            } finally {
                if (childLeverData != null) {
                    childLeverData.close();
                }
            }
            return builder;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw e;
        } finally {
            // The received DataSet is always closed here, which is why callers pass copies.
            globalDataSet.close();
        }

    }

    /**
     * For version config 'B', sets each parent row's entryversion to the version of the child BOM
     * actually expanded under it; empty input returns unchanged.
     */
    private DataSet syncParentBomVer(DataSet bomDataSet) {
        if (bomDataSet.isEmpty()) {
            return bomDataSet;
        }
        List<Map<String, Object>> bomList = MMCUtils.parseToList(bomDataSet);
        List<Map<String, Object>> retBomList = new ArrayList<>(bomList.size());
        int size = bomList.size();

        Map<String, List<Map<String, Object>>> childMaxVersionMap = new HashMap<>(64);
        Set<String> repeatSet = new HashSet<>(64);
        //key: 物料id+辅助属性id+配置id
        for (int k = 0; k < size; k++) {
            Map<String, Object> cBomMap = bomList.get(k);
            long cMatId = (Long) cBomMap.get("materialId");
            long childVersionId = (Long) cBomMap.get("bomVer");
            long cauxpId = (Long) cBomMap.get("auxproperty");
            long cConfigCodeId = (Long) cBomMap.get("configCode");
            String cRandom = (String) cBomMap.get("randomId");
            // Child rows are keyed by their header material, auxiliary property and configuration;
            // the same key plus randomId and version drops duplicate rows.
            String dataKey = String.valueOf(cMatId) + "_" + String.valueOf(cauxpId) + "_" + String.valueOf(cConfigCodeId);
            if (repeatSet.add(dataKey + "_" + cRandom + "_" + childVersionId)) {
                List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
                if (childMaxVersionList == null) {
                    childMaxVersionList = new ArrayList<>(16);
                }
                childMaxVersionList.add(cBomMap);
                childMaxVersionMap.put(dataKey, childMaxVersionList);
            }
        }
        for (int i = 0; i < bomList.size(); i++) {

            Map<String, Object> pBomMap = bomList.get(i);
            long pMatId = (Long) pBomMap.get("entrymaterialId");
            long pauxpId = (Long) pBomMap.get("entryauxproperty");
            long pConfigCodeId = (Long) pBomMap.get("entryConfigCode");
            String pRandom = (String) pBomMap.get("randomId");
            // Parent rows look up by their entry material with the same key layout.
            String dataKey = String.valueOf(pMatId) + "_" + String.valueOf(pauxpId) + "_" + String.valueOf(pConfigCodeId);
            List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
            if (childMaxVersionList != null && childMaxVersionList.size() > 0) {
                for (int k = 0; k < childMaxVersionList.size(); k++) {
                    Map<String, Object> cBomMap = childMaxVersionList.get(k);
                    long childVersionId = (Long) cBomMap.get("bomVer");
                    String cRandom = (String) cBomMap.get("randomId");
                    // A child belongs to this parent when its randomId extends the parent's path:
                    // parent '10-20' matches child '10-20-30' but not itself, and the first match
                    // wins.
                    if (cRandom.startsWith(pRandom) && pRandom.length() < cRandom.length()) {
                        // 父件分录版本同步为下阶展开所用的BOM版本
                        pBomMap.put("entryversion", childVersionId);
                        break;
                    }
                }
            }
            retBomList.add(pBomMap);
        }
        return MMCUtils.parseToDataSet(this.getClass(), retBomList, bomDataSet.getRowMeta());
    }

    /**
     * Waits for each task in submission order; a task failure surfaces as the ExecutionException
     * from get and aborts the level, while null results from tasks with nothing to expand are
     * skipped.
     */
    private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList,
                                    RowMeta rowMeta, DataSetBuilder builder) throws Exception {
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
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        return curbuilder.build();
    }

    /**
     * 把下级展开的信息合并到dataSet
     *
     * @param childList 子物料
     * @param rowMeta 字段结构
     * @param builder 总结果builder
     * @param curbuilder 当前批次builder
     * @return 当前批次builder
     */
    public DataSetBuilder unionDataChild(List<Map<String, Object>> childList, RowMeta rowMeta, DataSetBuilder builder, DataSetBuilder curbuilder) {

        // Each map becomes an array ordered by rowMeta's fields and goes to both builders: builder
        // collects the whole result, curbuilder only this batch.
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
     * 给下级物料增加递归属性
     *
     * @param childMap 当前map
     * @param randomId 父随机id
     */
    private void setRandomId(Map<String, Object> childMap, String randomId) {
        // The child's randomId is the parent path plus a new id, e.g. '10-20' becomes '10-20-35';
        // syncParentBomVer relies on this prefix relation.
        ORM orm = ORM.create();
        long randomId2 = orm.genLongId("pdm_mftbom");
        String ChildRandomId = randomId + "-" + randomId2;
        childMap.put("randomId", ChildRandomId);
    }

    /**
     * 获取母件数量对应的子件用量信息
     *
     * @param entryId 分录id
     * @param parentCommonused 母件用量
     * @param entryNumerator 分子
     * @param entryDenominator 分母
     * @return 用量信息
     */
    private Map<String, Object> getQtyEntryCommonused(long entryId, BigDecimal parentCommonused, BigDecimal entryNumerator, BigDecimal entryDenominator) {
        // Resolves usage of a type 'C' entry from cached ranges. Without cached ranges usage is 1
        // with the original ratio; without a range containing the parent quantity it is parent *
        // numerator / denominator. Both cases return no scrap or solid values, so callers store
        // nulls.
        BigDecimal childCommonused = BigDecimal.ONE;
        Map<String, Object> retMap = new HashMap<String, Object>(16);
        List<JSONObject> list = this.qtyEntrymap.get(entryId);
        if (list == null) {
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;
        }
        JSONObject bomQtyObj = null;
        int size = list.size();
        // 获取母件数量所在区间的用量分录
        for (int i = 0; i < size; i++) {
            JSONObject bomObj = list.get(i);
            BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal endtqty = bomObj.getBigDecimal("qtyentrybatchendqty");
            // Ranges are start-inclusive and end-exclusive and the first match in cache order
            // wins: a parent quantity of exactly 100 falls in [100,200), not [0,100).
            if (startqty.compareTo(parentCommonused) <= 0 && endtqty.compareTo(parentCommonused) > 0) {
                bomQtyObj = bomObj;
                break;
            }
        }
        if (bomQtyObj == null) {
            childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator, entryDenominator);
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;
        }
        BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
        BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
        BigDecimal qtyentryfixscrap = bomQtyObj.getBigDecimal("qtyentryfixscrap");
        BigDecimal qtyentryscraprate = bomQtyObj.getBigDecimal("qtyentryscraprate");
        boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");
        // A step-fixed range gives a usage independent of the parent: numerator 3 and denominator
        // 2 give 1.5 whatever the parent quantity.
        if (isstepfix) {
            childCommonused = MMCUtils.divide(qtyentryqtynumerator, qtyentryqtydenominator);
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", qtyentryqtynumerator);
            retMap.put("entryDenominator", qtyentryqtydenominator);
            retMap.put("entryfixscrap", qtyentryfixscrap);
            retMap.put("entryscraprate", qtyentryscraprate);
            retMap.put("issolid", "true");
            return retMap;
        }
        // Otherwise usage scales with the parent: parent 150 with 3 / 2 gives 225.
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
     * 获取用量分录数量
     */
    private void getQtyEntry(List<Map<String, Object>> levelList) {
        // Loads quantity ranges of the list's type 'C' entries into qtyEntrymap; it runs on the
        // expansion thread before the level's tasks are submitted and appends to existing lists.
        if (levelList == null) {
            return;
        }
        Set<Long> entryIdSet = new HashSet<Long>(16);
        for (int i = 0; i < levelList.size(); i++) {
            Map<String, Object> childMap = levelList.get(i);
            // 用量类型为C的分录才处理用量分录
            String entryqtytype = String.valueOf(childMap.get("entryqtytype"));
            // A missing type becomes the text 'null' and is ignored.
            if ("C".equals(entryqtytype)) {
                long entryId = Long.parseLong(childMap.get("entry_Id").toString());
                entryIdSet.add(entryId);
            }
        }

        if (entryIdSet.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fbatchstartqty as qtyentrybatchstartqty ", new Object[0]);
        sql.append(",fbatchendqty as qtyentrybatchendqty", new Object[0]);
        sql.append(",fisstepfix as qtyentryisstepfix", new Object[0]);
        sql.append(",fqtynumerator as qtyentryqtynumerator", new Object[0]);
        sql.append(",fqtydenominator as qtyentryqtydenominator", new Object[0]);
        sql.append(",ffixscrap as qtyentryfixscrap", new Object[0]);
        sql.append(",fscraprate as qtyentryscraprate", new Object[0]);
        sql.append(",fentryid as entryId", new Object[0]);
        sql.append(" from t_pdm_mftbomqtyentry ", new Object[0]);
        sql.append(" where ", new Object[0]);
        // One IN list covers every collected entry id in a single query.
        sql.appendIn("fentryid", entryIdSet.toArray());

        DB.query(scmDBRoute, sql, new ResultSetHandler<List<Long>>() {

            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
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
                    json.put("qtyentryisstepfix", Boolean.valueOf(qtyentryisstepfix));
                    json.put("qtyentryqtynumerator", qtyentryqtynumerator);
                    json.put("qtyentryqtydenominator", qtyentryqtydenominator);
                    json.put("qtyentryfixscrap", qtyentryfixscrap);
                    json.put("qtyentryscraprate", qtyentryscraprate);
                    // 按分录id归集用量分录
                    List<JSONObject> list = qtyEntrymap.get(entryId);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(json);
                    // Ranges are appended per entry id; loading an entry twice adds duplicates
                    // after the originals, which leaves the first-match lookup's result unchanged.
                    qtyEntrymap.put(entryId, list);
                }
                rs.close();
                return null;
            }
        });

    }

    /**
     * 是否重复Bom
     *
     * @param row
     * @return true是，false不是
     */
    private boolean isRepeatBom(Row row) {
        // longnumber is the chain of entry ids from the top; a row repeats when its own id occurs
        // more than once in it. Example: '101-202-101' with entry 101 has first index 0 and last
        // index 8, so it is a repeat.
        boolean retFlag = false;
        // 获取entryId
        long entryId = row.getLong("entry_Id");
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
     * 获取最后一阶数据
     *
     * @param globalDataSet globalDataSet
     * @return 最后一阶DataSet
     */
    private DataSet getLastLevelSet(DataSet globalDataSet) {

        // Builds the rows for the last-level summary: the deepest expanded level kept in
        // lastLevel2 plus all rows recorded as leaves, or a copy of the top level when neither
        // exists; also records their ids in lastLevelIds.
        DataSet lastLevelDataSet = lastDataSetMap.get("lastLevel2");
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
        DataSet lastLevelSet = null;
        for (int i = 0; i < lastDataSetList.size(); i++) {
            Row row = lastDataSetList.get(i);
            builder.append(row);
        }
        lastLevelSet = builder.build();

        if (lastLevelDataSet == null) {
            lastLevelDataSet = lastLevelSet.copy();
        } else if (lastLevelSet != null) {
            // The previous set is closed once the union is built.
            DataSet lastLevelDataSetTmp = lastLevelDataSet.union(lastLevelSet);
            lastLevelDataSet.close();
            lastLevelDataSet = lastLevelDataSetTmp;
        }
        if (lastLevelSet != null) {
            lastLevelSet.close();
        }
        if (lastLevelDataSet == null) {
            lastLevelDataSet = globalDataSet.copy();
        }
        try (DataSet tmpDataSet = lastLevelDataSet.copy();) {
            while (tmpDataSet.hasNext()) {
                Row row = tmpDataSet.next();
                long entrymaterialId = row.getLong("entrymaterialId");
                long entryversion = row.getLong("entryversion");
                long entryauxproperty = row.getLong("entryauxproperty");
                // Ids are joined without a separator, e.g. material 5, version 7 and auxiliary 0
                // give '570'.
                String lastLevelId = (Long.toString(entrymaterialId) + Long.toString(entryversion) + Long.toString(entryauxproperty));
                lastLevelIds.add(lastLevelId);
            }
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        }
        return lastLevelDataSet;
    }

    /**
     * 特征类型转物料信息
     *
     * @param dataMapList bom数据
     * @param org 组织
     * @return 物料bom数据
     */
    private List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList, Long org) {
        // Replaces feature-type entries ('B') with the materials of audited, enabled product
        // configuration schemes for their feature type; null input returns null and lists without
        // such entries return unchanged.
        if (dataMapList == null) {
            return dataMapList;
        }
        int size = dataMapList.size();
        Set<Long> featureTypeSet = new HashSet<Long>(size);
        Set<Long> unitSet = new HashSet<Long>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = dataMapList.get(i);
            String entryType = String.valueOf(dataMap.get("entrytype"));
            if ("B".equals(entryType)) {
                Object featureTypeObj = dataMap.get("featuretype");
                long entryunit = BOMExpandConfigBusiness.getLongValue(dataMap.get("entryunit"));
                // Entry units are gathered so conversion rules can be loaded in one call.
                if (entryunit != 0L) {
                    unitSet.add(entryunit);
                }
                long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
                featureTypeSet.add(featureTypeId);
            }

        }
        Set<Long> matIdSet = new HashSet<Long>(16);
        // 查询物料方案
        Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>(size);
        if (!featureTypeSet.isEmpty()) {
            QFilter filter = new QFilter("featureinfo.featuretype", "in", featureTypeSet);
            QFilter statusQFilter = new QFilter("status", "=", "C");
            QFilter useQFilter = new QFilter("enable", "=", "1");
            DataSet dataSet = QueryServiceHelper.queryDataSet("featureTypeToMat", "pdm_proconfigscheme", "materielnum,featureinfo.featuretype featureTypeId",
                    new QFilter[] {filter.and(statusQFilter).and(useQFilter)}, null);
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long material = row.getLong("materielnum");
                    long featureTypeId = row.getLong("featureTypeId");
                    Set<Long> set = map.get(featureTypeId);
                    if (set == null) {
                        set = new HashSet<Long>(16);
                    }
                    set.add(material);
                    map.put(featureTypeId, set);
                    matIdSet.add(material);
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // 获取物料
            Map<Long, Map<String, Object>> retMatMap = getFeatureTypeMaterial(matIdSet);
            // 物料属性与跳层标识
            Map<Long, Map<String, Object>> matandjump = getFeatureTypeMaterialisjumplevel(matIdSet, org);
            // Attribute and jump-level flag from the org's manufacturing info are added to the
            // material map; materials without such info keep only number and base unit.
            if (matandjump != null && !matandjump.isEmpty()) {
                for (Map.Entry<Long, Map<String, Object>> entry : matandjump.entrySet()) {
                    Long key = entry.getKey();
                    Map<String, Object> matprop = retMatMap.get(key);
                    if (matprop != null) {
                        Map<String, Object> values = entry.getValue();
                        Object materialattr = values.get("materialattr");
                        if (materialattr != null) {
                            matprop.put("entrymaterialattr", materialattr);
                        }
                        Object isjumplevel = values.get("isjumplevel");
                        if (isjumplevel != null) {
                            matprop.put("entryisjumplevel", isjumplevel);
                        }
                    }
                }
            }
            // 生成dataMapList
            dataMapList = createFeatureTypeEntry(dataMapList, map, retMatMap, unitSet);
        }

        return dataMapList;
    }

    /**
     * 获取组织下物料的跳层标识
     *
     * @param matIdSet 物料id集合
     * @param org 组织
     * @return 物料生产信息
     */
    private Map<Long, Map<String, Object>> getFeatureTypeMaterialisjumplevel(Set<Long> matIdSet, Long org) {

        // Reads manufacturing info of the materials for the org and derives, per material, its
        // attribute and a jump-level flag that is true only for attribute '10020'.
        Map<Long, Map<String, Object>> res = new HashMap<>(100);
        if (matIdSet.isEmpty()) {
            return res;
        }
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("masterid", "in", matIdSet));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org));
        DataSet dataSet = QueryServiceHelper.queryDataSet("getFeatureTypeMaterialisjumplevel", "bd_materialmftinfo",
                "masterid,createorg,materialattr", filter.toArray(), null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long matid = row.getLong("masterid");
                String materialattr = row.getString("materialattr");
                Map<String, Object> mftinfo = res.get(matid);
                if (mftinfo == null) {
                    mftinfo = new HashMap<>(3);
                    res.put(matid, mftinfo);
                }
                boolean isjumplevel = false;
                if ("10020".equals(materialattr)) {
                    isjumplevel = true;
                }
                // 本组织创建的信息优先
                if (org.equals(row.getLong("createorg"))) {
                    // A row created by the org itself always overwrites; rows from other orgs fill
                    // the entry only when it is still empty.
                    mftinfo.put("isjumplevel", isjumplevel);
                    mftinfo.put("materialattr", materialattr);
                } else {
                    if (mftinfo.isEmpty()) {
                        mftinfo.put("isjumplevel", isjumplevel);
                        mftinfo.put("materialattr", materialattr);
                    }
                }

            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return res;
    }

    /**
     * 获取物特征类型下的物料信息
     *
     * @param matIdSet 物料id集合
     * @return 物料Map
     */
    private Map<Long, Map<String, Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
        // Returns number and base unit of audited, enabled materials; ids without such a material
        // are missing from the map.
        if (matIdSet.isEmpty()) {
            return new HashMap<Long, Map<String, Object>>(1);
        }
        Map<Long, Map<String, Object>> retMatMap = new HashMap<Long, Map<String, Object>>(matIdSet.size());
        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter useQFilter = new QFilter("enable", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("getFeatureTypeMaterial", "bd_material", "id,number,baseunit",
                new QFilter[] {filter.and(statusQFilter).and(useQFilter)}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long matId = row.getLong("id");
                String matNum = row.getString("number");
                long baseUnit = row.getLong("baseunit");
                Map<String, Object> matMap = new HashMap<String, Object>(16);
                matMap.put("number", matNum);
                matMap.put("baseunit", baseUnit);
                retMatMap.put(matId, matMap);
            }

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return retMatMap;
    }

    /**
     * 获取工作中心工作工信息
     *
     * @param childList bom信息
     * @return 工作中心工作工信息
     */
    private Map<Long, List<Map<String, Object>>> getWorkEntryInfo(List<Map<String, Object>> childList) {
        // Groups workstation rows by BOM entry id for child entries that are not jump-level;
        // jump-level children never split, so their ids are not queried.
        if (childList == null || childList.isEmpty()) {
            return new HashMap<Long, List<Map<String, Object>>>(16);
        }
        int size = childList.size();
        Map<Long, List<Map<String, Object>>> retMap = new HashMap<>(size);
        Set<Long> entryIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = childList.get(i);
            boolean entryisjumplevel = (Boolean) dataMap.get("entryisjumplevel");
            if (entryisjumplevel) {
                continue;
            }
            long entryId = (Long) dataMap.get("entry_Id");
            entryIdSet.add(entryId);
        }
        if (entryIdSet.isEmpty()) {
            return retMap;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select", new Object[0]);
        sb.append(" fworkcenter ", new Object[0]).append(" as ", new Object[0]).append(FWORKCENTER, new Object[0]);
        sb.append(",fworkstation ", new Object[0]).append(" as ", new Object[0]).append(FWORKSTATION, new Object[0]);
        sb.append(",fworkentryqty ", new Object[0]).append(" as ", new Object[0]).append(FWORKENTRYQTY, new Object[0]);
        sb.append(",fentryid ", new Object[0]).append(" as ", new Object[0]).append(FENTRYID, new Object[0]);
        sb.append(" from t_fmm_bomworkstation ", new Object[0]);
        sb.append(" where  ", new Object[0]);
        sb.appendIn(FENTRYID, entryIdSet.toArray());

        // The algo key is the class name plus the method name.
        DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getWorkEntryInfo"), scmDBRoute, sb);
        try {
            for (Row row : ds) {
                Long fentryid = row.getLong(FENTRYID);
                BigDecimal fworkentryqty = row.getBigDecimal(FWORKENTRYQTY);
                Long fworkcenter = row.getLong(FWORKCENTER);
                Long fworkstation = row.getLong(FWORKSTATION);

                Map<String, Object> dataMap = new HashMap<String, Object>(16);
                dataMap.put(FWORKENTRYQTY, fworkentryqty);
                dataMap.put(FWORKSTATION, fworkstation);
                dataMap.put(FWORKCENTER, fworkcenter);
                dataMap.put(FENTRYID, fentryid);
                List<Map<String, Object>> dataList = retMap.get(fentryid);
                if (dataList == null) {
                    dataList = new ArrayList<Map<String, Object>>(16);
                }
                dataList.add(dataMap);
                retMap.put(fentryid, dataList);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return retMap;
    }

    private String getAlgoxKeyString(String paramString) {
        return BomForwardSearchBusiness.class.getName() + "_" + paramString;
    }

    /**
     * 根据物料方案，复制行
     *
     * @param dataMapList bom数据
     * @param proSchemeMap 物料与特征类型映射关系
     * @param matMap 物料信息
     * @param unitSet 单位集合
     * @return List<Map<String,Object>>
     */
    private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList, Map<Long, Set<Long>> proSchemeMap,
                                                             Map<Long, Map<String, Object>> matMap, Set<Long> unitSet) {
        // Non-feature rows pass through, feature rows without a feature type are dropped, feature
        // types without a scheme keep the row, and otherwise one row per scheme material with
        // master data is produced: a type with materials M1 and M2 yields two rows.
        if (dataMapList == null || dataMapList.isEmpty() || proSchemeMap == null) {
            return dataMapList;
        }
        Set<Long> allMatIdset = matMap.keySet();
        BomUnitConvertBusiness unitConvertImp = new BomUnitConvertBusiness();
        Map<String, DynamicObject> unitMap = new HashMap<String, DynamicObject>(allMatIdset.size());
        Map<String, DynamicObject> allCommonUnitMap = unitConvertImp.getAllCommonConvertRule(unitSet);

        boolean isFirstLoad = true;

        int size = dataMapList.size();
        List<Map<String, Object>> retList = Collections.synchronizedList(new ArrayList<Map<String, Object>>(size));
        DynamicObject unitObj = null;
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = dataMapList.get(i);
            String entryType = String.valueOf(dataMap.get("entrytype"));
            Object featureTypeObj = dataMap.get("featuretype");
            long entryunit = BOMExpandConfigBusiness.getLongValue(dataMap.get("entryunit"));
            BigDecimal convertrate = (BigDecimal) dataMap.get("convertrate");
            if (!"B".equals(entryType)) {// 非特征类型分录
                retList.add(dataMap);
                continue;
            }

            long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
            if (featureTypeId == 0 && "B".equals(entryType)) {// 未配置特征类型
                continue;
            }
            Set<Long> matSet = proSchemeMap.get(featureTypeId);
            if (matSet == null) {// 该特征类型没有配置物料方案
                retList.add(dataMap);
                continue;
            }
            int matSize = matSet.size();
            unitObj = null;
            for (long entryMatId : matSet) {
                Map<String, Object> matObj = matMap.get(entryMatId);
                if (matObj == null) {
                    continue;
                }
                long baseUnit = BOMExpandConfigBusiness.getLongValue(matObj.get("baseunit"));
                BigDecimal newConvertrate = convertrate;
                // When the base unit differs, the rate is converted by the common rule from entry
                // unit to base unit, else a material-specific rule, else the reverse common rule
                // applied backward.
                if (baseUnit != entryunit) {
                    boolean isBackWard = false;
                    unitObj = allCommonUnitMap.get(entryunit + "-" + baseUnit);
                    if (unitObj == null) {
                        unitObj = unitConvertImp.getMultiTypeUnit(entryMatId + "-" + entryunit, isFirstLoad, unitMap, allMatIdset, unitSet);
                        // Only the first material-specific lookup is flagged as first load.
                        isFirstLoad = false;
                    }
                    if (unitObj == null) {
                        isBackWard = true;
                        unitObj = allCommonUnitMap.get(baseUnit + "-" + entryunit);
                    }
                    newConvertrate = unitConvertImp.convert(unitObj, convertrate, isBackWard);
                }
                Map<String, Object> newMap;
                // With one material the original map changes in place; several materials each get
                // a shallow copy.
                if (matSize == 1) {
                    newMap = dataMap;
                } else {
                    newMap = mapCopy(dataMap);
                }
                newMap.put("entrymaterialId", entryMatId);
                newMap.put("entrymaterialname", entryMatId);
                newMap.put("entryvarmaterialid", entryMatId);
                newMap.put("convertrate", newConvertrate);
                // The base unit becomes the entry unit, and the attribute and jump flag added by
                // featureTypeToMat override the entry's when present.
                newMap.put("entryunit", baseUnit);
                Object entryisjumplevel = matObj.get("entryisjumplevel");
                if (entryisjumplevel != null) {
                    newMap.put("entryisjumplevel", entryisjumplevel);
                }
                Object entrymaterialattr = matObj.get("entrymaterialattr");
                if (entrymaterialattr != null) {
                    newMap.put("entrymaterialattr", entrymaterialattr);
                }
                retList.add(newMap);
            }

        }
        return retList;
    }

    /**
     * map copy
     *
     * @param dataMap 数据map
     * @return 复制后的数据map
     */
    private Map<String, Object> mapCopy(Map<String, Object> dataMap) {
        // Shallow copy, so nested values are shared; null or empty input yields a new empty map.
        if (dataMap == null || dataMap.isEmpty()) {
            return new HashMap<String, Object>(16);
        }
        Map<String, Object> retMap = new HashMap<String, Object>(dataMap.size());
        Set<Map.Entry<String, Object>> set = dataMap.entrySet();
        for (Map.Entry<String, Object> entry : set) {
            retMap.put(entry.getKey(), entry.getValue());
        }
        return retMap;
    }

    /**
     * 联副产品查询字段
     *
     * @return 查询字段
     */

    public String getSelectCobyProductItems() {
        // Column list for co-product rows using the aliases of getSelectItems, so
        // unionDataCoByProduct can place values by name and missing columns become null; proMatId
        // and demandCount are embedded as literals.
        StringBuilder sb = new StringBuilder();
        sb.append(proMatId);
        sb.append(" proMatId,");
        sb.append("id ");
        sb.append(",createorg");
        sb.append(",type ");
        sb.append(",'1' level");
        sb.append(",'1' bomlevel");
        sb.append(",version bomVer ");
        sb.append(",type.ispercent ispercent ");
        sb.append(",materialid materialId ");
        sb.append(",materialid materialname ");
        sb.append(",auxproperty");
        sb.append(",configuredcode configCode");
        sb.append(",copentry.id entry_Id");
        // Co-products never count as jump-level; their commonused starts as copentryqty, which
        // updateSortseq multiplies by the parent usage unless allocation recomputes it.
        sb.append(",\"false\" entryisjumplevel");
        sb.append(",copentry.seq entrySeq");
        sb.append(",case when headoutputpercent<=0 then 100 else headoutputpercent end headoutputpercent ");
        sb.append(',');
        // Parent usage starts as the demand at 20 decimals; updateSortseq and updateQty replace it
        // with the parent row's usage.
        sb.append(demandCount.setScale(20, RoundingMode.HALF_UP));
        sb.append(" pcommonused");
        sb.append(",'A' entryqtytype");
        sb.append(",copentry.copentryqty commonused");
        sb.append(",0 entryConfigCode");

        // Co-product sortseq is padded to nine digits, e.g. seq 12 gives '000000012', while
        // regular entries use seven.
        sb.append(",Right((concat('000000000',copentry.seq)),9) sortseq");

        sb.append(",copentry.copentrytype copentrytype ");
        sb.append(",copentry.copentrymaterial entrymaterialInfo ");
        sb.append(",copentry.copentrymaterialid  entrymaterialId");
        sb.append(",copentry.copentrymaterialid entrymaterialname");
        sb.append(",copentry.copentryversion entryversion ");
        sb.append(",copentry.outputpercent outputpercent ");
        sb.append(",copentry.copentryunit entryunit ");
        sb.append(",copentry.copentrymaterial.materialattr entrymaterialattr ");
        sb.append(",copentry.copentryqty entryqtynumerator ");
        sb.append(",1.0 entryqtydenominator ");
        sb.append(",copentry.copentryvaliddate entryvaliddate ");
        sb.append(",copentry.copentryinvaliddate entryinvaliddate ");
        sb.append(",copentry.copentryauxproperty entryauxproperty ");
        sb.append(",materialId varmaterialid");//条码物料
        sb.append(",copentry.copentrymaterialid  entryvarmaterialid");
        return sb.toString();
    }

    /**
     * 查询 字段
     *
     * @param bomLevel 层级
     * @return 查询字段
     */
    @SdkDeprecated
    public String getSelectItems(String bomLevel) {
        // Standard column list for header-entry rows. It embeds proMatId and demandCount, depends
        // on isFisrt, the completeness check and route mode, and ends in the extension hook, so
        // the plugin must exist by then for extension columns.
        StringBuilder sb = new StringBuilder();
        sb.append(proMatId);
        sb.append(" proMatId");
        sb.append(',');
        sb.append(demandCount);
        sb.append(" demandCount");
        sb.append(",entry.seq entrySeq");
        // sortseq is the entry seq padded to seven digits, e.g. seq 5 gives '0000005'; tasks join
        // parent and child values with '.'.
        sb.append(",Right((concat('0000000',entry.seq)),7) sortseq");

        sb.append(",id ");
        sb.append(",createorg");
        sb.append(",type ");
        sb.append(",type.ispercent ispercent ");
        sb.append(",number ");
        sb.append(",material materialInfo");
        sb.append(",materialId materialId");
        sb.append(",materialId materialname");
        sb.append(",configuredcode configCode ");
        sb.append(",version bomVer ");
        sb.append(",auxproperty auxproperty ");
        sb.append(",newreplaceno ");
        sb.append(",replaceno ");
        sb.append(",replacenonum ");
        sb.append(",replacenoname ");
        sb.append(",replaceentity ");
        // status and enable are selected only under the completeness check, the only case in which
        // isAuditEnable is consulted.
        if (isCompletenessChk()) {
            sb.append(",enable ");
            sb.append(",status ");
            sb.append(",createtime ");
        }
        sb.append(",case when headoutputpercent<=0 then 100 else headoutputpercent end headoutputpercent ");
        // Regular entries have output percent 0 and copentrytype 'material', which passes the
        // co-product type checks during expansion.
        sb.append(",0 outputpercent ");
        sb.append(",'material' copentrytype ");
        // wbs
        sb.append(",wbs ");

        // entryId is '-' plus the entry id, so appending it to longnumber yields paths like
        // '101-202'.
        sb.append(",concat('-',entry.id) entryId");
        sb.append(",entry.id entry_Id");
        sb.append(",entry.entrytype entrytype");
        sb.append(",entry.featuretype featuretype");
        sb.append(",entry.featuretype featuretypename");
        sb.append(",entry.entryversion entryversion");
        sb.append(",entry.entryunit entryunit");
        sb.append(",entry.entryqtynumerator entryqtynumerator");
        sb.append(",entry.entryqtydenominator entryqtydenominator");
        sb.append(",0.0 entryunitqty");
        sb.append(",entry.entryfixscrap entryfixscrap");
        sb.append(",entry.entryscraprate entryscraprate");
        sb.append(",entry.entryqtytype entryqtytype");
        sb.append(",\"false\" as issolid");
        sb.append(",entry.entryauxproperty entryauxproperty");
        sb.append(",entry.entryvaliddate entryvaliddate");
        sb.append(",entry.entryinvaliddate entryinvaliddate");
        sb.append(",entry.entrymaterial entrymaterialInfo");
        sb.append(",entry.entrymaterialid entrymaterialId");
        sb.append(",entry.entrymaterialid entrymaterialname");
        sb.append(",entry.entryconfiguredcode entryConfigCode");
        sb.append(",entry.entrymaterialattr entrymaterialattr");
        sb.append(",entry.entryisjumplevel entryisjumplevel");
        // 货主
        sb.append(",entry.entryownertype entryownertype");
        sb.append(",entry.entryowner entryowner");
        // 发料组织&&出库组织
        if (!isExpandByRouteBom) {
            // Issue and stock fields are left out in route mode.
            sb.append(",entry.entryissuemode entryissuemode");
            sb.append(",entry.entryisbackflush entryisbackflush");
            sb.append(",entry.entrysupplyorg entrysupplyorg");
            sb.append(",entry.entryisstockalloc entryisstockalloc");
            sb.append(",entry.entrywarehouse entrywarehouse");
            sb.append(",entry.entrylocation entrylocation");
            sb.append(",entry.entryoutorg entryoutorg");
            sb.append(",entry.entryoutwarehouse entryoutwarehouse");
            sb.append(",entry.entryoutlocation entryoutlocation");
        }
        sb.append(",entry.configproperties entryconfigproperties");
        sb.append(',');
        // Usage is computed in SQL as demand * numerator / denominator, e.g. demand 2 with 3 / 4
        // gives 1.5; firstLevelCommonUsed then adjusts it by quantity type.
        sb.append(demandCount);
        sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused");
        sb.append(",1.0 convertrate");

        sb.append(',');
        sb.append(demandCount.setScale(20, RoundingMode.HALF_UP));
        sb.append(" pcommonused");

        // The top-level query gets '1.<seq>' and later queries '<seq>', which tasks replace with
        // the parent path anyway.
        if (isFisrt) {
            sb.append(",concat('1.',entry.seq) bomlevel");
        } else {
            sb.append(",concat('',entry.seq) bomlevel");
        }
        sb.append(",'1' level");

        // longnumber starts as the entry id; each level appends its child's entryId.
        sb.append(",concat('',entry.id) longnumber");
        sb.append(",'0'  parentfxd");
        sb.append(",'0'  isauxbom");

        // 替代组信息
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
        sb.append(",materialId varmaterialid");//条码物料
        sb.append(",entry.entrymaterialid entryvarmaterialid");
        return getSelectItemsExt(sb.toString());
    }

    /**
     * 汇总显示分组字段
     *
     * @return String
     */
    @SdkDeprecated
    public String getShowTogeterItems() {
        // Grouping keys of the summary output; rows equal on all of them merge with commonused
        // summed, and the extension may replace the whole list.
        StringBuilder sb = new StringBuilder();
        sb.append("entrymaterialId");
        sb.append(",entrymaterialname");
        sb.append(",featuretype");
        sb.append(",featuretypename");
        sb.append(",entrymaterialattr");
        sb.append(",entryversion");
        sb.append(",entryunit");
        sb.append(",entryqtytype");
        sb.append(",entryauxproperty");
        sb.append(",entryConfigCode");
        sb.append(",tmpver");
        sb.append(",copentrytype");
        sb.append(",outputpercent");
        sb.append(",headoutputpercent");
        // wbs
        sb.append(",wbs");
        return getShowTogeterItemsExt(sb.toString());
    }

    /**
     * 是否存在工作工分割
     *
     * @return 是否分割
     */
    private boolean isWorkStationFilter() {
        return this.workCerterSet != null && !this.workCerterSet.isEmpty() && this.workStationMap != null && !this.workStationMap.isEmpty();
    }

    /**
     * 构建childmap,物料递归的key
     *
     * @param childList 子项数据
     * @param bomVersionIds 版本id集合
     * @return Map<String, List<Map<String,Object>>>
     */
    private Map<String, List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList, Set<Long> bomVersionIds) {
        // Groups child BOM rows by header material, configuration and auxiliary property, e.g.
        // '100_0_0', and adds each non-zero BOM version to bomVersionIds as a side effect.
        int size = childList.size();
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(64);
        for (int i = 0; i < size; i++) {
            Map<String, Object> childMap = childList.get(i);
            long childMaterialId = (Long) childMap.get("materialId");
            long childConfigCode = (Long) childMap.get("configCode");
            long auxproperty = (Long) childMap.get("auxproperty");
            String keyString = buildKeyString(childMaterialId, childConfigCode, auxproperty);
            List<Map<String, Object>> list = dataMap.get(keyString);
            if (list == null) {
                list = new ArrayList<>(16);
            }
            list.add(childMap);
            dataMap.put(keyString, list);
            long bomVerId = BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer"));
            if (bomVerId != 0L) {
                bomVersionIds.add(bomVerId);
            }
        }
        return dataMap;
    }

    private String buildKeyString(Long childMaterialId, Long childConfigCode, Long auxproperty) {
        // Ids joined with '_', e.g. 100, 0 and 7 give '100_0_7'.
        return childMaterialId + "_" + childConfigCode + "_" + auxproperty;
    }

    /**
     * 根据工艺路线物料分配信息过滤
     *
     * @param dataMapList 展开完成的数据
     * @param routeId 工艺路线
     * @param searchDate 查询时间
     * @param orgId 组织id
     * @return 过滤后的数据
     */
    private List<Map<String, Object>> filterByRouteBom(List<Map<String, Object>> dataMapList, long routeId, Date searchDate, long orgId) {
        // In route mode with a route, replaces rows of BOMs that have material allocations on the
        // route by one row per allocated entry with its quantity and operation, and gives all
        // other rows the route's first operation; otherwise the list returns unchanged.
        if (!this.isExpandByRouteBom || routeId == 0L) {
            return dataMapList;
        }
        List<Long> bomIdList = new ArrayList<>(16);
        int size = dataMapList.size();
        Map<Long, Map<String, Object>> refMap = new HashMap<>(64);
        for (int i = 0; i < size; i++) {
            Map<String, Object> childMap = dataMapList.get(i);
            Long bomId = (Long) childMap.get("id");
            // Without a given org, the first row's createorg is used.
            if (orgId == 0L) {
                Object createOrgId = childMap.get("createorg");
                if (createOrgId instanceof Long) {
                    orgId = (Long) createOrgId;
                }
            }
            // Only the first row of each BOM id serves as the template for positions and usage.
            if (!bomIdList.contains(bomId)) {
                bomIdList.add(bomId);
                refMap.put(bomId, childMap);
            }
        }
        DynamicObjectCollection coll = BOMExpandConfigBusiness.queryPromaterDtbData(bomIdList, routeId, searchDate, orgId);
        if (!coll.isEmpty()) {
            Set<Long> existsBomIdSet = coll.stream().map(p -> p.getLong("bom")).collect(Collectors.toSet());
            Set<Long> bomEntryIdSet = coll.stream().map(p -> p.getLong("dtballocatbomentryid")).collect(Collectors.toSet());
            Set<Long> proEntryIdSet = coll.stream().map(p -> p.getLong("dtballocatoprentryid")).collect(Collectors.toSet());
            // 删除已分配工艺的原始数据，数量按工艺分配重新设置
            dataMapList = removeBomData(dataMapList, existsBomIdSet);
            // Remaining rows get the first operation before allocated rows are added, so those
            // keep their own operation data.
            setOpData(dataMapList, routeId, existsBomIdSet, searchDate);

            if (!bomEntryIdSet.isEmpty()) {
                // 查询分配的bom分录
                List<Map<String, Object>> pbomDataList = queryBomEntryData(new QFilter("entry.id", "in", bomEntryIdSet));
                Map<Long, Map<String, Object>> pbomDataMap = convertToBomEntryMap(pbomDataList);
                // Allocations pointing at operations no longer on the route are moved to the first
                // operation before use.
                initProcessEntryData(routeId, coll, proEntryIdSet, searchDate);

                for (Long sortBomId : bomIdList) {
                    int seq = 0;
                    Map<String, Object> oldDataMap = refMap.get(sortBomId);
                    String parentBomLevel = getparentCharStr((String) oldDataMap.get("bomlevel"));
                    String parentSortseq = getparentCharStr((String) oldDataMap.get("sortseq"));
                    String longnumber = (String) oldDataMap.get("longnumber");
                    String oldbomentryId = String.valueOf(oldDataMap.get("entry_Id"));
                    // The old entry id is removed from the template's longnumber and the allocated
                    // entry id appended instead.
                    longnumber = longnumber.replace(oldbomentryId, "");
                    String randomId = (String) oldDataMap.get("randomId");
                    for (DynamicObject dtMaterial : coll) {
                        Long bomId = dtMaterial.getLong("bom");
                        if (!bomId.equals(sortBomId)) {
                            continue;
                        }
                        Long dtballocatbomentryid = dtMaterial.getLong("dtballocatbomentryid");
                        BigDecimal pcommonused = (BigDecimal) oldDataMap.get("pcommonused");
                        Map<String, Object> bomEntryMap = pbomDataMap.get(dtballocatbomentryid);
                        if (bomEntryMap == null) {
                            continue;
                        }
                        seq++;
                        Map<String, Object> newDataMap = new HashMap<>(bomEntryMap);
                        newDataMap.put("level", oldDataMap.get("level"));
                        // Positions restart per BOM: template bomlevel '1.3.2' and sortseq
                        // '0000001.0000004' give '1.3.1' and '0000001.0000001' for the first
                        // allocation.
                        newDataMap.put("bomlevel", parentBomLevel + "." + seq);
                        newDataMap.put("entrySeq", seq);
                        newDataMap.put("sortseq",
                                StringUtils.isEmpty(parentSortseq) ? String.format("%07d", seq)
                                        : parentSortseq + "." + String.format("%07d", seq));
                        String childLongNumber = longnumber + dtballocatbomentryid;
                        newDataMap.put("longnumber", childLongNumber);
                        setRandomId(newDataMap, randomId);
                        newDataMap.put("entryqtynumerator", dtMaterial.get("dtballocatqty"));
                        newDataMap.put("entryqtydenominator", dtMaterial.get("dtballocatqtydeno"));
                        // Usage is parent usage times allocated quantity over its denominator,
                        // e.g. 10 * 3 / 2 gives 15.
                        newDataMap.put("commonused", MMCUtils.multiplyAndDivide(pcommonused, dtMaterial.getBigDecimal("dtballocatqty"), dtMaterial.getBigDecimal("dtballocatqtydeno")));

                        newDataMap.put("processentryid", dtMaterial.get("dtballocatoprentryid"));
                        newDataMap.put("processparent", dtMaterial.get("dtballocatprocessseq"));
                        newDataMap.put("operationno", dtMaterial.get("dtballocatoperationno"));
                        newDataMap.put("operationdesc", dtMaterial.get("dtballocatoperaname"));
                        newDataMap.put("processseqtype", dtMaterial.get("dtballocatprocessseqtype"));
                        newDataMap.put("routeid", routeId);
                        // 工艺物料信息
                        newDataMap.put("promaterdtbid", dtMaterial.get("id"));
                        newDataMap.put("promaterdtbentryid", dtMaterial.get("dtbmaterentryid"));
                        dataMapList.add(newDataMap);
                    }
                }
            }

        } else {
            // 全部使用工艺的首道工序
            setOpData(dataMapList, routeId, null, searchDate);
        }
        return dataMapList;
    }

    /**
     * Moves allocations whose operation entry is not among the route's current operations to the
     * route's first operation, queried once on first need; the allocation objects themselves are
     * changed.
     */
    private void initProcessEntryData(long routeId, DynamicObjectCollection coll, Set<Long> oldProcessEntryIdSet, Date searchDate) {
        Set<Long> newProcessEntryIdSet = BOMExpandConfigBusiness.queryRouteAllOpEntryId(routeId, searchDate);
        Map<String, Object> firstOpMap = null;
        for (DynamicObject dtMaterial : coll) {
            Long dtballocatoprentryid = dtMaterial.getLong("dtballocatoprentryid");
            if (!newProcessEntryIdSet.contains(dtballocatoprentryid)) {
                if (firstOpMap == null) {
                    firstOpMap = BOMExpandConfigBusiness.queryRouteFirstOp(routeId, searchDate);
                }
                if (firstOpMap != null && !firstOpMap.isEmpty()) {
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
     * A later map with the same entry id replaces an earlier one.
     */
    private Map<Long, Map<String, Object>> convertToBomEntryMap(List<Map<String, Object>> list) {
        Map<Long, Map<String, Object>> maps = new HashMap<>(list.size());
        for (Map<String, Object> dataMap : list) {
            maps.put((Long) dataMap.get("entry_Id"), dataMap);
        }
        return maps;
    }

    /**
     * Returns a new list without rows of the given BOM ids; a null or empty set returns the
     * original list.
     */
    private List<Map<String, Object>> removeBomData(List<Map<String, Object>> dataMapList, Set<Long> bomIdSet) {
        if (bomIdSet == null || bomIdSet.isEmpty()) {
            return dataMapList;
        }
        int size = dataMapList.size();
        List<Map<String, Object>> filterList = new ArrayList<>(64);
        for (int i = 0; i < size; i++) {
            Map<String, Object> childMap = dataMapList.get(i);
            if (bomIdSet.contains((Long) childMap.get("id"))) {
                continue;
            }
            filterList.add(childMap);
        }

        return filterList;
    }

    /**
     * Writes the route's first operation onto every row whose BOM id is not in unBomIdSet, with
     * zero allocation ids; does nothing without route, rows or first operation.
     */
    private void setOpData(List<Map<String, Object>> dataMapList, long routeId, Set<Long> unBomIdSet, Date searchDate) {
        if (routeId == 0 || dataMapList.isEmpty()) {
            return;
        }
        Map<String, Object> firstOpMap = BOMExpandConfigBusiness.queryRouteFirstOp(routeId, searchDate);
        if (firstOpMap == null || firstOpMap.isEmpty()) {
            return;
        }
        for (Map<String, Object> dataMap : dataMapList) {
            Long bomId = (Long) dataMap.get("id");
            if (unBomIdSet != null && unBomIdSet.contains(bomId)) {
                continue;
            }
            dataMap.put("processentryid", firstOpMap.get("processentryid"));
            dataMap.put("processparent", firstOpMap.get("processparent"));
            dataMap.put("operationno", firstOpMap.get("operationno"));
            dataMap.put("operationdesc", firstOpMap.get("operationdesc"));
            dataMap.put("processseqtype", firstOpMap.get("processseqtype"));
            dataMap.put("routeid", routeId);
            // 工艺物料信息
            dataMap.put("promaterdtbid", 0L);
            dataMap.put("promaterdtbentryid", 0L);
        }
    }

    /**
     * Loads BOM entries through getLeverDate, so they carry the same columns as the other rows.
     */
    private List<Map<String, Object>> queryBomEntryData(QFilter qfilter) {
        List<Map<String, Object>> retList = new ArrayList<>(64);
        DataSet dataSet = getLeverDate(new QFilter[] {qfilter});
        try {
            retList = MMCUtils.parseToList(dataSet);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e, new ErrorCode("bomSearchException",
                    ResManager.loadKDString("查询BOM异常。", "BomForwardSearchBusiness_0", "mmc-pdm-business", new Object[0])));
        } finally {
            dataSet.close();
        }
        return retList;
    }

    /**
     * Names here and default expressions in the companion method are paired by index when
     * addFields adds them.
     */
    private String[] buildWsBomField() {
        return new String[] {"workcenter", "workstation", "workentryqty", "longmaterialids"};
    }

    private String[] buildWsBomFieldType() {
        // '0L' adds a long zero, '0.00' a decimal zero and "''" an empty string.
        return new String[] {"0L", "0L", "0.00", "''"};
    }

    private String[] buildRouteBomField() {
        return new String[] {"routeid", "processentryid", "processparent", "operationno", "operationdesc",
                "promaterdtbid", "promaterdtbentryid", "processseqtype"};
    }

    private String[] buildRouteBomFieldType() {
        return new String[] {"0L", "0L", "''", "''", "''", "0L", "0L", "''"};
    }

    /**
     * 为DataSet增加临时字段
     *
     * @param globalTmpSetTmp 原DataSet
     * @return 增加字段后的DataSet
     */
    public DataSet addTmpField(DataSet globalTmpSetTmp) {
        // Adds the route or workstation placeholder columns and closes the input, so only the
        // returned set may be used.
        DataSet globalTmpSet = globalTmpSetTmp.addFields(this.isExpandByRouteBom ? buildRouteBomFieldType() : buildWsBomFieldType(),
                this.isExpandByRouteBom ? buildRouteBomField() : buildWsBomField());
        globalTmpSetTmp.close();
        return globalTmpSet;
    }

    /**
     * 获取父级节点信息
     *
     * @param str 字节信息
     * @return 父级节点信息
     */
    private String getparentCharStr(String str) {
        // Cuts at the last '.': '1.2.3' gives '1.2', and text without a dot gives ''.
        int posChar = str.lastIndexOf(".");
        if (posChar >= 0) {
            return str.substring(0, posChar);
        }
        return "";
    }

    /**
     * 生成插件
     *
     * @return IBomForwardExpandExt
     */
    public PluginProxy<IBomForwardExpandExt> genExtPluginxy() {
        // Combines the default implementation with extensions registered under the plugin number.
        IBomForwardExpandExt extPluginClass = new BomForwardExpandBusinessExtPlugin();
        return PluginProxy.create(extPluginClass, IBomForwardExpandExt.class, EXT_PLGUIN_NUMBER, null);
    }

    /**
     * 查询列字段
     *
     * @param selectProperties 所选字段
     * @return selectItemsExt
     */
    public String getSelectItemsExt(String selectProperties) {
        // Extension hooks share one pattern: the first returned value replaces the default,
        // otherwise the input is returned.
        @SuppressWarnings("unchecked")
        List<String> result = null;
        if (this.extPlugin != null) {
            result = this.extPlugin.callReplaceIfPresent(plugin -> plugin.getSelectItemsExt(selectProperties));
        }
        return result == null || result.isEmpty() ? selectProperties : result.get(0);
    }

    /**
     * 汇总结果分组字段
     *
     * @param selectProperties 所选字段
     * @return showTogeterItemsExt
     */
    public String getShowTogeterItemsExt(String selectProperties) {
        @SuppressWarnings("unchecked")
        List<String> result = null;
        if (this.extPlugin != null) {
            result = this.extPlugin.callReplaceIfPresent(plugin -> plugin.getShowTogeterItemsExt(selectProperties));
        }
        return result == null || result.isEmpty() ? selectProperties : result.get(0);
    }

    /**
     * 第一层数据扩展处理
     *
     * @param dataMapList 原始数据
     * @param rowMeta 原结构
     * @param searchDate 查询时间
     * @return dataMapList处理后的数据
     */
    @SuppressWarnings({"unchecked"})
    public List<Map<String, Object>> dealFirstLevelDataExt(List<Map<String, Object>> dataMapList, RowMeta rowMeta, Date searchDate) {
        List<List<Map<String, Object>>> result = null;
        if (this.extPlugin != null) {
            result = this.extPlugin.callReplaceIfPresent(plugin -> plugin.dealFirstLevelDataExt(dataMapList, rowMeta, searchDate));
        }
        return result == null || result.isEmpty() ? dataMapList : result.get(0);
    }

    /**
     * 是否继续展开bom
     *
     * @param tmpRow 当前物料行
     * @param searchDate 查询时间
     * @return 是否继续展开
     */
    @SuppressWarnings({"unchecked"})
    public boolean isNextExpandExt(Row tmpRow, Date searchDate) {
        // Defaults to true, so without plugin or result every row may expand.
        List<Boolean> result = null;
        if (this.extPlugin != null) {
            result = this.extPlugin.callReplaceIfPresent(plugin -> plugin.isNextExpandExt(tmpRow, searchDate));
        }
        return result == null || result.isEmpty() ? true : result.get(0);
    }

    /**
     * 父子项是否匹配
     *
     * @param row 父物料数据
     * @param childMap 子物料数据
     * @param level 当前层级
     * @param searchDate 查询时间
     * @return 是否匹配
     */
    @SuppressWarnings({"unchecked"})
    public boolean isParntAndChildMatch(Row row, Map<String, Object> childMap, int level, Date searchDate) {
        // Defaults to true, so every candidate child passes.
        List<Boolean> result = null;
        if (this.extPlugin != null) {
            result = this.extPlugin.callReplaceIfPresent(plugin -> plugin.isParntAndChildMatch(row, childMap, level, searchDate));
        }
        return result == null || result.isEmpty() ? true : result.get(0);
    }

    /**
     * Last step of getDataSet on every path except the product configuration list delegation.
     */
    public DataSet afterExpandExt(DataSet dataSet, String showType, Date searchDate) {
        List<DataSet> result = null;
        if (this.extPlugin != null) {
            result = this.extPlugin.callReplaceIfPresent(plugin -> plugin.afterExpandExt(dataSet, showType, searchDate));
        }
        return result == null || result.isEmpty() ? dataSet : result.get(0);
    }

    /**
     * 绑定顶层wbs字段
     *
     * @param dataSet 源数据
     * @param wbsId 顶层WBS id
     * @return DataSet
     */
    private DataSet addTopWbsIdField(DataSet dataSet, Long wbsId) {
        // wbsId 5 gives the constant expression '5L'; null gives 0.
        if (dataSet != null) {
            dataSet = dataSet.addField(wbsId == null ? "0L" : wbsId + "L", "topWbsId");
        }
        return dataSet;
    }

    /**
     * Delegates expansion of a configured material to the product configuration list service with
     * the options of the parameter object, then parses the JSON result into a DataSet with the row
     * meta of a normal expansion.
     */
    private DataSet getProdConfigList(Long materialId, Long configcodeid) {
        List<Long> list = new ArrayList<>();
        list.add(configcodeid);
        JSONObject params = new JSONObject();
        params.put("searchTime", this.thisparamclass.getSearchDate());
        params.put("isNeedProRoute", false);
        params.put("model", "model_pdm");
        params.put("configCodeList", list);
        params.put("org", this.thisparamclass.getTopOrgId());
        params.put("matId", materialId);
        params.put("bomVer", this.thisparamclass.getVersionId());
        params.put("replaceNo", this.thisparamclass.getReplaceNo());
        params.put("purchaseExpand", this.thisparamclass.isPurexpand());
        params.put("wbs", this.thisparamclass.getWbsId());
        params.put("num", this.thisparamclass.getDemandCount());
        params.put("isTopQuery", this.thisparamclass.isTopQuery());
        params.put("levelCount", this.thisparamclass.getLevelCount());
        params.put("jumplevelExpand", this.thisparamclass.isJumpLevelExpand());
        JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString(), this.thisparamclass);
        RowMeta rowMeta = getNullDataSetRowMeta();
        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
        DataSet set = business.parseToDataSetFromJson(rowMeta, retObj, configcodeid, false);
        // Summary display groups as the normal summary does; source type 'A' also groups on
        // entryisreplace.
        if ("B".equals(this.thisparamclass.getShowtype())) {
            String showItems = getShowTogeterItems();
            if ("A".equals(this.thisparamclass.getSourceType())) {
                showItems = showItems + ",entryisreplace";
            }
            set = set.groupBy(showItems.split(","))
                    .sum("commonused").finish()
                    .orderBy(new String[] {"entrymaterialId"});
        }

        return set;
    }

    /**
     * Runs the standard query with id -1 only to obtain its row meta; topWbsId is included because
     * the delegated result skips addTopWbsIdField.
     */
    private RowMeta getNullDataSetRowMeta() {
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        // 获取字段
        String selectItems = getSelectItems("1");
        selectItems = selectItems + ",concat('" + randomId + "',version) randomId,version tmpver,0 as topWbsId";
        DataSet dataSet = QueryServiceHelper.queryDataSet("getNullDataSetRowMeta", formNum, selectItems,
                new QFilter[] {new QFilter("id", "=", -1L)}, null);
        dataSet = addTmpField(dataSet);
        RowMeta meta = dataSet.getRowMeta();
        dataSet.close();
        return meta;
    }

    /**
     * 是否启动闭环控制
     */
    private boolean isDeadLoopChk() {
        return this.thisparamclass != null && this.thisparamclass.isDeadLoopCheck();
    }

    /**
     * 是否启动展开验证
     */
    private boolean isCompletenessChk() {
        // Controls audit-state filtering, the status columns and the unaudited-expansion mode.
        return this.thisparamclass != null && this.thisparamclass.isCompletenessCheck();
    }

    /**
     * 展开校验信息拼接
     *
     * @param msg 消息信息
     */
    private void setExpandChkMsg(String msg) {
        // The buffer holds a JSON array as text: it is parsed, the new object appended and the
        // text replaced; only the expansion thread calls this.
        if (thisparamclass != null) {
            JSONArray array = new JSONArray(16);
            String oldStr = this.thisparamclass.getExpandChkMsg().toString();
            if (!StringUtils.isEmpty(oldStr)) {
                array = JSONArray.parseArray(oldStr);
            }
            array.add(JSON.parseObject(msg));
            this.thisparamclass.getExpandChkMsg().setLength(0);
            this.thisparamclass.getExpandChkMsg().append(array.toJSONString());
        }
    }

    /**
     * Needs the status and enable columns, which exist only under the completeness check.
     */
    private boolean isAuditEnable(Row tmpRow) {
        // C审核，1启用
        return "C".equals(tmpRow.getString("status")) && "1".equals(tmpRow.getString("enable"));
    }

    /**
     * 组织死循环信息
     *
     * @param row 当前行
     * @param withMatPath 是否组织物料路径
     * @return JSONObject
     */
    private JSONObject buildDeadLoopMsg(Row row, boolean withMatPath) {
        // Always records the entry path; material messages are added only when the same repeat
        // test as isRepeatBom holds, which is the only case it is called for.
        JSONObject dataObject = new JSONObject();
        // 获取entryId
        long entryId = row.getLong("entry_Id");
        String longnumber = row.getString("longnumber");
        String lastEntryId = String.valueOf(entryId);
        // 如果没有重复，该分录id只出现一次
        int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
        int entryIndex = longnumber.indexOf(lastEntryId);
        dataObject.put("entryids", longnumber);
        if (entryIndex < lastEntryIndex) {

            String materialNumber = BOMSearchQueryHelper.getMaterialNumber(row.getLong("materialId"));
            // With dead-loop checking the message carries the material path; otherwise a plain
            // message naming the material.
            if (withMatPath) {
                String[] matPath = BOMSearchQueryHelper.getMatPath(row, false);
                dataObject.put("bomnumbermsg", matPath[1]);
                dataObject.put("materialmsg", matPath[0]);
            } else {
                dataObject.put("materialmsg", String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BomForwardSearchBusiness_6",
                        "mmc-pdm-business", new Object[0]), materialNumber));
            }
        }
        return dataObject;
    }

    /**
     * Expands one parent row: matches candidate child BOMs, computes their usage and path fields,
     * applies the per-parent priority filters and returns the survivors, or null after recording
     * the parent as a leaf; as an inner class it reads the outer configuration and writes
     * lastDataSetList.
     */
    private class DateSetTask implements Callable<List<Map<String, Object>>> {
        private Row row = null;
        private Iterator<Map<String, Object>> childIterator = null;
        private int level = 0;
        private QFilter insteadNum = null;
        private Long wbsId = 0L;
        private Map<Long, List<Map<String, Object>>> workEntryMap;
        private String verConfig = null;
        private Date searchDate = null;
        private Set<Long> enableVersionIds;

        /**
         * Stores references only; the candidate iterator and row are used as given.
         */
        public DateSetTask(Iterator<Map<String, Object>> childIterator, List<Map<String, Object>> childList, Row row,
                           int level, QFilter insteadNum, Map<Long, List<Map<String, Object>>> workEntryMap,
                           String verConfig, String repConfig, Date searchDate, Set<Long> enableVersionids, Long wbs) {
            this.childIterator = childIterator;
            this.row = row;
            this.level = level;
            this.insteadNum = insteadNum;
            this.workEntryMap = workEntryMap;
            this.verConfig = verConfig;
            this.searchDate = searchDate;
            this.wbsId = wbs;
            this.enableVersionIds = enableVersionids;
        }

        /**
         * 展开当前行的下一阶子项
         *
         * @return 子项数据
         * @throws Exception
         */
        @SuppressWarnings("null")
        @Override
        public List<Map<String, Object>> call() throws Exception {
            // level arrives as the calling level; the first call passes 1, so children get level 2
            // and the label '--2', one '--' per level above the first.
            ++level;
            String levelStr = "";
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < level - 1; i++) {
                str.append("--");
            }
            levelStr = str.append(level).toString();

            // Parent fields read once: its usage becomes the children's parent usage and its paths
            // are extended.
            long orgId = row.getLong("createorg");
            long entrymaterialId = row.getLong("entrymaterialId");
            long entryversion = row.getLong("entryversion");
            long entryauxproperty = row.getLong("entryauxproperty");
            String bomlevel = String.valueOf(row.get("bomlevel"));
            String sortseq = String.valueOf(row.get("sortseq"));
            BigDecimal commonused = row.getBigDecimal("commonused");
            String longnumber = row.getString("longnumber");
            String randomId = row.getString("randomId");
            String entryconfigproperties = row.getString("entryconfigproperties");
            long bomType = row.getLong("type");
            long tmpver = row.getLong("tmpver");
            long entryConfigCode = row.getLong("entryConfigCode");
            // 默认获取研发制造bom,如果是销售配置则为销售bom
            String childPurpose = "A";
            // Child purpose is 'A' by default, 'B' for configuration properties 2 or 3, and 'C'
            // whenever the entry carries a configuration code.
            if ("2".equals(entryconfigproperties) || "3".equals(entryconfigproperties)) {
                childPurpose = "B";
            } else {
                childPurpose = "A";
            }
            // 子件是配置码，优先度最高
            if (entryConfigCode != 0) {
                childPurpose = "C";
            }
            boolean isNewWsMode = MMCUtils.isNewWsMode();
            List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
            Set<Long> replacenoSet = new HashSet<>(16);
            Set<Long> wbsIdSet = new HashSet<>(16);
            Set<Long> bomVserionIdSet = new HashSet<>(16);
            Set<String> replacegroupnoSet = new HashSet<>(16);
            Set<Long> bomTypeIdSet = new HashSet<>(16);

            // Candidates whose BOM type is not in the expand configuration are ignored.
            Set<Long> expandConfigBomTypeIdSet = BOMExpandConfigBusiness.getBomType(expandConfigMap);

            String parentLongMaterialIds = "";
            if (isNewWsMode) {
                parentLongMaterialIds = row.getString("longmaterialids");
            }
            // The replace number is parsed from the filter value's text.
            long replaceNo = Long.parseLong(this.insteadNum.getValue() + "");
            while (this.childIterator.hasNext()) {
                Map<String, Object> childMap = this.childIterator.next();
                long childMaterialId = (Long) childMap.get("materialId");
                // 子项物料bom的类型，类型不在展开配置里不处理
                long childBomType = (Long) childMap.get("type");
                if (!expandConfigBomTypeIdSet.contains(childBomType)) {
                    continue;
                }
                long auxproperty = (Long) childMap.get("auxproperty");
                long childConfigCode = (Long) childMap.get("configCode");
                BigDecimal convertrate = (BigDecimal) childMap.get("convertrate");
                BigDecimal childEntryQtyNumerator = (BigDecimal) childMap.get("entryqtynumerator");
                BigDecimal childEntryQtyDenominator = (BigDecimal) childMap.get("entryqtydenominator");
                BigDecimal childEntryQtyFixscrap = (BigDecimal) childMap.get("entryfixscrap");
                BigDecimal childEntryQtyScraprate = (BigDecimal) childMap.get("entryscraprate");
                String issolid = (String) childMap.get("issolid");
                String childEntryId = (String) childMap.get("entryId");
                String childEntrySeq = childMap.get("entrySeq").toString();
                String childSortSeq = childMap.get("sortseq").toString();
                String entryqtytype = (String) childMap.get("entryqtytype");
                long entryId = (Long) childMap.get("entry_Id");
                if (!isParntAndChildMatch(this.row, childMap, level, this.searchDate)) {
                    continue;
                }

                String mattype = (String) childMap.get("copentrytype");
                if ("".equals(mattype) || "10740".equals(mattype) || "10730".equals(mattype) || "10720".equals(mattype)) {
                    continue;
                }
                // 物料id，配置码，辅助属性相同为同一个物料

                if (entrymaterialId != childMaterialId || entryConfigCode != childConfigCode || entryauxproperty != auxproperty) {
                    continue;
                }

                // The candidate map is shared by every parent with the same key across tasks, so
                // it is copied before any change.
                childMap = new HashMap<>(childMap);
                BigDecimal childCommonused = BigDecimal.ZERO;
                // Type 'C' uses the ranges with the parent's usage, 'B' is fixed, others scale:
                // parent usage 6 with 1 / 3 gives 2, then multiplied by convertrate.
                if ("C".equals(entryqtytype)) {
                    // 获取用量分录配置
                    Map<String, Object> retQtyMap = getQtyEntryCommonused(entryId, commonused, childEntryQtyNumerator, childEntryQtyDenominator);
                    childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
                    childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
                    childEntryQtyFixscrap = (BigDecimal) retQtyMap.get("entryfixscrap");
                    childEntryQtyScraprate = (BigDecimal) retQtyMap.get("entryscraprate");
                    issolid = (String) retQtyMap.get("issolid");
                    childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
                    childMap.put("entryqtynumerator", childEntryQtyNumerator);
                    childMap.put("entryqtydenominator", childEntryQtyDenominator);
                    childMap.put("entryfixscrap", childEntryQtyFixscrap);
                    childMap.put("entryscraprate", childEntryQtyScraprate);
                    childMap.put("issolid", issolid);
                } else if ("B".equals(entryqtytype)) {
                    childCommonused = MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
                } else {
                    childCommonused = MMCUtils.multiplyAndDivide(commonused, childEntryQtyNumerator, childEntryQtyDenominator);
                }
                childCommonused = MMCUtils.multiply(convertrate, childCommonused);

                // Parent bomlevel '1.2' and entry seq 4 give '1.2.4'; longnumber and sortseq are
                // extended the same way.
                String childBomlevel = bomlevel + "." + childEntrySeq;
                String childLongNumber = longnumber + childEntryId;
                childMap.put("commonused", childCommonused);
                childMap.put("bomlevel", childBomlevel);
                childMap.put("level", levelStr);
                childMap.put("longnumber", childLongNumber);
                setRandomId(childMap, randomId);
                childMap.put("tmpver", tmpver);
                childMap.put("pcommonused", commonused);
                childMap.put("sortseq", sortseq + "." + childSortSeq);
                // These sets record what the candidates vary in, so each filter below runs only
                // when it could change the result.
                replacenoSet.add((Long) childMap.get("newreplaceno"));
                wbsIdSet.add((Long) childMap.get("wbs"));
                String replaceGroup = (String) childMap.get("entryreplacegroup");
                if (!StringUtils.isEmpty(replaceGroup)) {
                    replacegroupnoSet.add(replaceGroup);
                }
                bomTypeIdSet.add((Long) childMap.get("type"));

                bomVserionIdSet.add(BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer")));
                // 父件数量定量则所有子件分摊的用量都为定量
                if ("1".equals(this.row.getString("parentfxd"))) {
                    // A fixed parent makes all its children fixed; a type 'B' child is fixed as
                    // well.
                    childMap.put("parentfxd", "1");
                } else if ("B".equals(entryqtytype)) {
                    // 直接定量
                    childMap.put("parentfxd", "1");
                }

                // The new workstation mode builds a '%'-joined material path, e.g. '%100' and
                // child 200 give '%100%200', and splits only after the filters.
                if (isNewWsMode) {
                    Long entryMaterialId = PlatformUtils.getLongValue(childMap, "entrymaterialId");
                    if (PlatformUtils.isNullLong(entryMaterialId)) {
                        childMap.put("longmaterialids", parentLongMaterialIds);
                    } else {
                        String currentLongMaterialIds = parentLongMaterialIds + "%" + entryMaterialId;
                        childMap.put("longmaterialids", currentLongMaterialIds);
                    }
                    retChildList.add(childMap);
                    continue;
                }
                // 工作中心工作工展开逻辑 如果跳层则系统主动赋值
                boolean entryisjumplevel = (Boolean) childMap.get("entryisjumplevel");
                // Jump-level children, or the case without workstation data, get zero workstation
                // fields outside route mode.
                if (entryisjumplevel || this.workEntryMap == null) {
                    if (!isExpandByRouteBom) {
                        childMap.put("workcenter", 0L);
                        childMap.put("workstation", 0L);
                        childMap.put("workentryqty", BigDecimal.ZERO);
                    }
                    retChildList.add(childMap);
                    continue;
                }
                List<Map<String, Object>> workEntryList = this.workEntryMap.get(entryId);
                List<Map<String, Object>> workSplitList = workCenterEntryFilter(childMap, workEntryList, commonused);
                // Split rows replace the child; without any match the child stays with zero
                // workstation fields.
                if (workSplitList != null && !workSplitList.isEmpty()) {
                    retChildList.addAll(workSplitList);
                } else {
                    if (!isExpandByRouteBom) {
                        childMap.put("workcenter", 0L);
                        childMap.put("workstation", 0L);
                        childMap.put("workentryqty", BigDecimal.ZERO);
                    }
                    retChildList.add(childMap);
                }

            }
            // ============================bom优先级处理开始=========================
            if (isCompletenessChk()) {
                retChildList = BOMSearchQueryHelper.bomAuditStatusFilter(retChildList, false);
            }
            boolean isFilterByWbs = false;
            boolean isFilterByReplace = false; // replace no and group
            // An explicit WBS or replace number filters first; their fallback versions below run
            // only when these were skipped.
            if (wbsId != null && !wbsId.equals(0L)) {
                retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(
                        retChildList, BomForwardSearchBusiness.this.expandConfigMap, wbsId, "");
                isFilterByWbs = true;
            }
            // 替代No
            if (replaceNo != 0L) {
                retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(
                        retChildList, BomForwardSearchBusiness.this.expandConfigMap, replaceNo, "");
                isFilterByReplace = true;
            }

            // 确定bom类型
            if (BomForwardSearchBusiness.this.expandConfigMap != null) {
                // The parent's BOM type is replaced by the chosen type: with config 'A' chosen by
                // the entry version, otherwise by priority and purpose.
                if ("A".equals(verConfig)) {
                    bomType = BOMExpandConfigBusiness.getVersionBomType(retChildList, entrymaterialId, entryauxproperty,
                            entryConfigCode, BomForwardSearchBusiness.this.expandConfigMap, childPurpose, entryversion);
                } else {
                    bomType = BOMExpandConfigBusiness.getPriorityBomType(retChildList, entrymaterialId, entryauxproperty,
                            entryConfigCode, BomForwardSearchBusiness.this.expandConfigMap, childPurpose, "");
                }
            }
            // 过滤bomtype
            int bomTypeIdSize = bomTypeIdSet.size();
            // Filtering is skipped when all candidates already share the chosen type.
            if (bomTypeIdSize > 1 || (bomTypeIdSize == 1 && !bomTypeIdSet.contains(bomType))) {
                retChildList = BOMExpandConfigBusiness.bomTypeFilter(retChildList, bomType, "");
            }

            // 如果有wbs，过滤wbs
            if (!isFilterByWbs) {
                // No recorded WBS counts as 0; the filter runs when several WBS values occur or
                // the single one differs from the requested id.
                if (wbsIdSet.isEmpty()) {
                    wbsIdSet.add(0L);
                }
                int wbsSetSize = wbsIdSet.size();
                if (wbsSetSize > 1 || (wbsSetSize == 1 && !wbsIdSet.contains(wbsId))) {
                    retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(
                            retChildList, BomForwardSearchBusiness.this.expandConfigMap, wbsId, "");
                }
            }

            long verId = entryversion;
            if ("B".equals(verConfig)) {
                // Config 'B' takes the latest child version at searchDate; config 'A' keeps the
                // parent's entry version.
                verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(retChildList, searchDate, "", enableVersionIds);
                // bom版本未启用
                if (verId != 0L && !enableVersionIds.contains(verId)) {
                    // A version that is not enabled ends this parent: it is recorded as a leaf and
                    // nothing is returned.
                    BomForwardSearchBusiness.this.lastDataSetList.add(row);
                    return null;
                }
                // 过滤bom版本
                int bomVserionIdSize = bomVserionIdSet.size();
                // Version filtering runs only when candidates differ in version or the single
                // version differs from the chosen one.
                if (bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))) {
                    retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, "");
                }
            } else {
                // bom版本未启用
                if (verId != 0L && !enableVersionIds.contains(verId)) {
                    BomForwardSearchBusiness.this.lastDataSetList.add(row);
                    return null;
                }
                // 过滤bom版本
                int bomVserionIdSize = bomVserionIdSet.size();
                if (bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))) {
                    retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, "");
                }
            }
            // replace no and group
            if (!isFilterByReplace) {
                // Missing replace numbers count as 0, and filtering runs only when candidates
                // differ or differ from the requested number.
                if (replacenoSet.isEmpty()) {
                    replacenoSet.add(0L);
                }
                int replacenoSetSize = replacenoSet.size();
                if (replacenoSetSize > 1 || (replacenoSetSize == 1 && !replacenoSet.contains(replaceNo))) {
                    retChildList = BOMExpandConfigBusiness.replaceNoFilter(retChildList, BomForwardSearchBusiness.this.expandConfigMap, replaceNo);
                }
            }
            // 过滤替代组
            if (!replacegroupnoSet.isEmpty()) {
                retChildList = BOMExpandConfigBusiness.replaceGroupFilter(retChildList, searchDate, "");
            }
            if (BomForwardSearchBusiness.this.isCompletenessChk()) {
                retChildList = BOMSearchQueryHelper.bomUnAuditStatusFilter(BomForwardSearchBusiness.this.thisparamclass, retChildList, false);
            }

            // 新工作工模式拆分
            if (isNewWsMode && !retChildList.isEmpty()) {
                // The new-mode split uses the parent's usage and the demand.
                retChildList = WorkStationSplitBusiness.splitWorkStation(retChildList, workCerterSet, workStationMap, demandCount, commonused);
            }
            // In route mode, the route of the parent material and version is looked up and its
            // allocations rewrite the children.
            if (BomForwardSearchBusiness.this.isExpandByRouteBom) {
                // 按工艺路线过滤
                long routeId = BOMExpandConfigBusiness.queryRouteId(orgId, entrymaterialId, entryversion,
                        replaceNo, wbsId.longValue(), searchDate, entryauxproperty);
                retChildList = filterByRouteBom(retChildList, routeId, searchDate, orgId);

            }
            // Nothing left: the parent is recorded as a leaf and null returned, which
            // getThreadResult skips.
            if (retChildList.isEmpty()) {
                BomForwardSearchBusiness.this.lastDataSetList.add(row);
                return null;
            }

            return retChildList;
        }
    }
}
