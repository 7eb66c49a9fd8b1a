/*
 * Backs a report-style console that lists engineering change application entries. Filter fields on
 * the form are turned into one QFilter, the matching bill entries are queried once into a cached
 * DataSet, and pages of that cache are copied into the entryentitys grid. querydata is the entry
 * point: it closes any earlier cache, builds a new one, and stores its id under dataset_cache and
 * the total row count under count_cache in the page cache. The paging methods read those two keys
 * back, so they rely on querydata having run first; toPageIndex is the exception, since it
 * rebuilds the cache when its id is missing. Grid rows are filled through MAP_LONG and MAP_STRING,
 * and page counts are the count divided by the page size, rounded up, where a page size of 99999
 * puts every row on one page.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程变更申请控制台业务帮助类
 */
public class EcoApplyPlatFormHelper {


    /**
     * Logger shared by all the static methods for timings, notices about an empty filter, and date
     * parse problems.
     */
    private static final Log logger = LogFactory.getLog(EcoApplyPlatFormHelper.class);

    /**
     * Pairs a grid field key with a dataset column name for values copied with getLong; when the
     * cached dataset lacks that column, the grid field gets 0L instead.
     */
    private static Map<String,String> MAP_LONG = new HashMap<>(16);
    /**
     * Same pairing as MAP_LONG, for values copied with getString; a missing column is filled with
     * an empty string. Only loadDataByCache reads the two maps, after this static block has filled
     * them.
     */
    private static Map<String,String> MAP_STRING = new HashMap<>(16);

    /**
     * 字段映射
     */
    static {
        // The grid field billid reads the dataset column id; every other pair uses the same name
        // on both sides, matching the aliases given in getECOBillSelectFields.
        MAP_LONG.put("billid","id");
        MAP_LONG.put("entryid","entryid");
        MAP_LONG.put("org","org");
        MAP_LONG.put("applydept","applydept");
        MAP_LONG.put("applyuser","applyuser");
        MAP_LONG.put("pentrychangeorg","pentrychangeorg");
        MAP_LONG.put("pentrymaterialid","pentrymaterialid");
        MAP_LONG.put("pentrymaterial","pentrymaterial");
        MAP_LONG.put("pentrybomtype","pentrybomtype");
        MAP_LONG.put("pentrybomid","pentrybomid");
        MAP_LONG.put("pentryroute","pentryroute");
        MAP_LONG.put("pentryauxproperty","pentryauxproperty");
        MAP_LONG.put("pentryecotype","pentryecotype");
        MAP_LONG.put("pentryecoreason","pentryecoreason");


        MAP_STRING.put("billno","billno");
        MAP_STRING.put("billstatus","billstatus");
        MAP_STRING.put("changetype","changetype");
        MAP_STRING.put("pentryremark","pentryremark");
        MAP_STRING.put("pentryrowstatus","pentryrowstatus");
    }


    /**
     * 查询数据
     * @param model 模型
     */
    public static void querydata(IReportView view, AbstractFormDataModel model) {

        //清空界面当前分录
        model.deleteEntryData("entryentitys");
        // 获取查询条件
        QFilter filter = getEcoBillFilters(view,model);
        // A null filter means no condition was set on the form at all. The grid has already been
        // cleared above, so the page stays empty rather than querying every bill.
        if(filter == null){
            logger.info("----filter is null no query data");
            return;
        }

        // The dataset from a previous search is closed first, so each search leaves one live cache
        // per page; a failure to close is only logged and does not stop the new search.
        String cacheId = view.getPageCache().get("dataset_cache");
        if (StringUtils.isNotEmpty(cacheId)){
            try {
                closeDataSetCache(cacheId);
            } catch (Exception e) {
                logger.error(e);
            }
        }

        // The new cache id, and below it the row count, go into the page cache because every
        // paging method reads them back under these same keys.
        cacheId = bulidDataSetCache(filter,view,model);
        view.getPageCache().put("dataset_cache",cacheId);
        TableValueSetter vs = new TableValueSetter();
        // beginInit and endInit bracket the row creation, so the model is filled in one batch
        // before updateView refreshes the grid.
        model.beginInit();
        // The default page size is 20 when the pagesize field is empty; the field holds the size
        // as text, so it is parsed.
        int pagesize = 20 ;
        if(model.getValue("pagesize") != null) {
            String pageSize = (String)model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }

        Long startTime = System.currentTimeMillis();
        // Loads page 1 starting at grid row 0 and returns the total row count of the whole cache,
        // not just the rows on this page.
        int count = loadDataByCache(cacheId,vs,0,1,pagesize);
        view.getPageCache().put("count_cache",String.valueOf(count));
        Label sumLab = ((Label) view.getControl("sumlabelap"));
        int pageCount = 0;
        // The page count is rounded up: 45 rows at size 20 gives 2 full pages plus a remainder of
        // 5, so 3 pages, while 40 rows gives exactly 2.
        if(count%pagesize==0){
            pageCount = count/pagesize;
        }else {
            pageCount = count/pagesize+1;
        }
        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "EcoApplyPlatFormHelper_1", "mmc-pdm-business",new Object[0]), pageCount));
        model.batchCreateNewEntryRow("entryentitys", vs);
        model.endInit();
        view.updateView("entryentitys");
        // pageindex is written after endInit, outside the initialisation bracket used for the
        // rows.
        model.setValue("pageindex",1);
        Long endTime = System.currentTimeMillis();
        logger.info("工程变更申请控制台数据加载花费"+(endTime-startTime)+"ms");
    }


    /**
     * 取查询条件
     * @param view  当前视图
     * @param model 数据模型
     * @return
     */
    private static QFilter getEcoBillFilters(IFormView view,AbstractFormDataModel model){
        //先获取申请组织并设置为查询的条件
        DynamicObject applyOrg = (DynamicObject) model.getValue("applyorg_filter");
        // Each condition is ANDed onto the running filter through addfilter. A condition whose
        // form field is empty yields null and is skipped, so the result is null only when every
        // field is empty.
        QFilter filter = applyOrg == null ? null : new QFilter("org", "=", applyOrg.getPkValue());
        // 获取申请部门
        filter = addfilter(filter, getApplyDeptFilter(model));
        // 获取申请人
        filter = addfilter(filter, getApplyUserFilter(model));
        // 变更组织
        filter = addfilter(filter, getChangeOrgFilter(model));
        // 变更类型
        filter = addfilter(filter, getchangeTypeFilter(model));
        // 变更物料范围
        filter = addfilter(filter, getMaterialInfoFilter(model));
        // 创建时间
        filter = addfilter(filter, getCreateTimeFilter(view,model));
        // 单据状态
        filter = addfilter(filter, getBillStatusFilter(view,model));
        return filter;
    }

    /**
     * 生成申请部门的filter
     *
     * @param model 模型
     */
    private static QFilter getApplyDeptFilter(AbstractFormDataModel model) {
        // The multi-select base data collection holds one row per chosen department, with the id
        // in fbasedataid_id.
        DynamicObjectCollection applyDeptCol = (DynamicObjectCollection) model.getValue("applydept_filter");
        if (applyDeptCol != null && !applyDeptCol.isEmpty()) {
            //获取申请部门id
            List<Long> orgIdSet = applyDeptCol.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
            // The chosen department ids become a single in condition on the header field
            // applydept.
            return new QFilter("applydept", "in", orgIdSet);
        }
        return null;
    }

    /**
     * 生成申请人的filter
     *
     * @param model 模型
     */
    private static QFilter getApplyUserFilter(AbstractFormDataModel model) {
        DynamicObjectCollection applyUserCol = (DynamicObjectCollection) model.getValue("applyuser_filter");
        if (applyUserCol != null && !applyUserCol.isEmpty()) {
            //获取申请人id
            List<Long> userIds = applyUserCol.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Unlike the department condition, the user condition compares against applyuser.id.
            return new QFilter("applyuser.id", "in", userIds);
        }
        return null;
    }

    /**
     * 生成变更组织的filter
     *
     * @param model 模型
     */
    private static QFilter getChangeOrgFilter(AbstractFormDataModel model) {
        DynamicObjectCollection changeOrgCol = (DynamicObjectCollection) model.getValue("changeorg_filter");
        if (changeOrgCol != null && !changeOrgCol.isEmpty()) {
            //获取变更组织id
            List<Long> orgIdSet = changeOrgCol.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Compares the entry-level property pentryentity.pentrychangeorg, not a header field.
            return new QFilter("pentryentity.pentrychangeorg", "in", orgIdSet);
        }
        return null;
    }

    /**
     * 生成变更类型的filter
     *
     * @param model 模型
     */
    private static QFilter getchangeTypeFilter(AbstractFormDataModel model) {
        // The multi-select combo value arrives as one comma-separated string. Blank pieces are
        // dropped and duplicates collapse in the set, so ",A,,B," becomes {A, B}.
        String changeTypes = (String) model.getValue("changetype_filter");
        //判断变更类型，用户可以选择多选
        if (changeTypes != null && !"".equals(changeTypes)) {
            //多选时，进行处理
            Set<String> types = Arrays.stream(changeTypes.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            // A value made only of commas leaves the set empty, and then no condition is produced.
            if (!types.isEmpty()) {
                return new QFilter("changetype", "in", types);
            }
        }
        return null;
    }

    /**
     * 生成变更物料范围的filter
     *
     * @param model 模型
     */
    public static QFilter getMaterialInfoFilter(AbstractFormDataModel model) {
        // The start and end materials are independent: either may be set alone, and when both are
        // set the two conditions are ANDed.
        QFilter qFilter = null;
        //起始物料
        if (model.getValue("materialinfofrom_filter") != null) {
            DynamicObjectCollection materialColl = (DynamicObjectCollection) model.getValue("materialinfofrom_filter");
            qFilter = getMaterialInfoFromQFilter(materialColl);
        }
        //截止物料
        if (model.getValue("materialinfoto_filter") != null) {
            DynamicObject material = (DynamicObject) model.getValue("materialinfoto_filter");
            QFilter toFilter = getMaterialInfoToQFilter(material);
            if (toFilter != null) {
                if (qFilter == null) {
                    qFilter = toFilter;
                } else {
                    qFilter = qFilter.and(toFilter);
                }
            }
        }
        return qFilter;
    }

    /**
     * 起始物料条件
     * @param materialColl
     * @return
     */
    public static QFilter getMaterialInfoFromQFilter(DynamicObjectCollection materialColl) {
        // Returns null for a null or empty collection, so addfilter skips it.
        QFilter qFilter = null;
        if (materialColl != null && !materialColl.isEmpty()) {
            //物料集合idset
            Set<Long> materialIdSet = getCollectionIdset(materialColl) ;
            // With exactly one distinct material id, the selection acts as a lower bound on
            // material number. With several ids it becomes an exact id list instead, so a number
            // range only forms from a single start material.
            if (materialIdSet.size() == 1) {
                //如果只选择一个物料，就按物料编码作为下限查询
                DynamicObject material = materialColl.get(0);
                // The number is read from number when the row has that property, and from
                // fbasedataid.number otherwise, so the method accepts both a plain material object
                // and a multi-select base data row.
                String materialNumber = "";
                // 因为不同的数据源字段名称不同
                if(material.containsProperty("number")){
                    materialNumber = material.getString("number");
                }else{
                    //多选基础资料字段
                    materialNumber = material.getString("fbasedataid.number");
                }
                // The bound compares material numbers as text and includes the chosen number
                // itself.
                qFilter = new QFilter("pentryentity.pentrymaterialid.number",">=",materialNumber);
            }else{
                qFilter = new QFilter("pentryentity.pentrymaterialid", "in", materialIdSet);
            }
        }
        return qFilter;
    }

    /**
     * 获取物料idset,转为filter的id
     * @param coll 物料集合
     * @return
     */
    private static Set<Long> getCollectionIdset(DynamicObjectCollection coll){
        // A null collection gives an empty set; ids are always read from fbasedataid.id.
        if(coll!= null){
            return coll.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }
        return new HashSet<>(16);
    }

    /**
     * 截止物料条件
     * @param material
     * @return
     */
    public static QFilter getMaterialInfoToQFilter(DynamicObject material) {
        QFilter qFilter = null;
        // The end material is a single object, so when present it always yields an inclusive upper
        // bound on material number.
        if (material != null) {
            String materialNumber = material.getString("number");
            return new QFilter("pentryentity.pentrymaterialid.number", "<=", materialNumber);
        }
        return qFilter;
    }

    /**
     * 生成创建时间的filter
     *
     * @param model
     * @return
     */
    public static QFilter getCreateTimeFilter(IFormView view,AbstractFormDataModel model) {
        // createtimeselect picks a period. D means the user-entered range from the
        // createtime_filter date range control; any other code goes through getBeginDate and
        // getEndDate.
        Object createTime = model.getValue("createtimeselect");
        if (createTime != null && !StringUtils.isEmpty(createTime.toString())) {
            String createTimeSelect = createTime.toString();
            //起始时间
            Date startDate = null;
            //结束时间
            Date endDate = null;
            if ("D".equals(createTimeSelect)) {
                //自定义
                DateRangeEdit createRangeEdit = (DateRangeEdit)view.getControl("createtime_filter");
                // The date range control keeps its two ends in separate model fields whose keys
                // are read from the control. Either end may be empty, which gives a one-sided
                // range.
                String keyCreatedatestart = createRangeEdit.getStartDateFieldKey();
                String keyCreatedateend = createRangeEdit.getEndDateFieldKey();
                if(model.getValue(keyCreatedatestart)!= null){
                    startDate = (Date)model.getValue(keyCreatedatestart);
                }
                if(model.getValue(keyCreatedateend)!= null){
                     endDate = (Date) model.getValue(keyCreatedateend);
                }
            } else {
                // An unknown code gives null for both ends, and getCreateTimeQFilter then returns
                // null, so no time condition is added.
                startDate = getBeginDate(createTimeSelect);
                endDate = getEndDate(createTimeSelect);
            }
            return getCreateTimeQFilter(startDate, endDate);
        }
        return null;
    }

    /**
     * 根据创建类型获取开始时间
     * @param createTimeSelect
     * @return
     */
    public static Date getBeginDate(String createTimeSelect) {
        Date today = new Date();
        // A returns now for both ends; the day truncation in getCreateTimeQFilter widens that to
        // the whole of today.
        if ("A".equals(createTimeSelect)) {
            //今天
            return today;
        } else if ("B".equals(createTimeSelect)) {
            //本月
            int year = DateUtils.getYear(today);
            // B spans the first to the last day of the current month, C reaches back 90 days from
            // today, and E uses the DateUtils week start and end.
            int month = DateUtils.getMonth(today);
            return DateUtils.getFirstDayOfMonth(year, month);
        } else if ("C".equals(createTimeSelect)) {
            //近3月
            return DateUtils.addDay(today, -90);
        } else if ("E".equals(createTimeSelect)) {
            //本周
            return DateUtils.getWeekStart();
        }
        return null;
    }

    /**
     * 根据创建类型获取结束日期
     * @param createTimeSelect
     * @return
     */
    public static Date getEndDate(String createTimeSelect) {
        Date today = new Date();
        if ("A".equals(createTimeSelect)) {
            //今天
            return today;
        } else if ("B".equals(createTimeSelect)) {
            //本月
            int year = DateUtils.getYear(today);
            int month = DateUtils.getMonth(today);
            return DateUtils.getLastDayOfMonth(year, month);
        } else if ("C".equals(createTimeSelect)) {
            //近3月
            return today;
        } else if ("E".equals(createTimeSelect)) {
            //本周
            return DateUtils.getWeekEnd();
        }
        return null;
    }

    /**
     * 创建时间
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return
     */
    public static QFilter getCreateTimeQFilter(Date startDate, Date endDate) {
        QFilter qFilter = null;
        // Each bound is formatted at day precision and parsed back with a fixed time, which drops
        // the original time of day.
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (startDate != null) {
            try {
                // The start is cut to midnight, so an afternoon start time becomes 00:00:00 that
                // same day and the range includes the whole first day.
                startDate = sdfSec.parse(sdfDay.format(startDate) + " 00:00:00");
                qFilter = new QFilter("createtime", ">=", startDate);
            } catch (ParseException e) {
                logger.info("parseException1:" + e.getMessage());
            }
        }
        if (endDate != null) {
            try {
                // The end is pushed to 23:59:59 of its day in the same way. For C this gives 90
                // days ago at midnight through today at 23:59:59.
                endDate = sdfSec.parse(sdfDay.format(endDate) + " 23:59:59");
                // Either bound may be absent. A failed parse is only logged, and that bound is
                // then left out.
                if (qFilter == null) {
                    qFilter = new QFilter("createtime", "<=", endDate);
                } else {
                    qFilter = qFilter.and(new QFilter("createtime", "<=", endDate));
                }
            } catch (ParseException e) {
                logger.info("parseException2:" + e.getMessage());
            }
        }
        return qFilter;
    }

    /**
     * 生成单据状态的filter
     *
     * @param model
     * @return
     */
    public static QFilter getBillStatusFilter(IFormView view,AbstractFormDataModel model) {
        // Bill status is handled like change type: a comma-separated multi-select value split into
        // a set for an in condition.
        Object status = model.getValue("billstatus_filter");
        //判断单据状态条件是否为空
        if (status != null && !StringUtils.isEmpty(status.toString())) {
            String billStatus = status.toString();
            return getBillStatusQFilter(billStatus);
        }
        return null;
    }

    /**
     * 生成单据状态的filter
     *
     * @param billStatus 单据状态,可多选
     * @return
     */
    public static QFilter getBillStatusQFilter(String billStatus) {
        //判断单据状态，用户可以选择多选
        if (billStatus != null && !"".equals(billStatus)) {
            //多选时，进行处理
            Set<String> status = Arrays.stream(billStatus.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            if (!status.isEmpty()) {
                return new QFilter("billstatus", "in", status);
            }
        }
        return null;
    }

    /**
     * 关闭dataSet缓存
     *
     * @param dataSetCacheId
     */
    public static void closeDataSetCache(String dataSetCacheId) {
        // querydata wraps this call in a try block and only logs a failure, so a stale id there
        // does not stop a new search.
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
        cacheDataSet.close();
    }

    /**
     * a,b级别的过滤条件填充
     *
     * @param afilter
     * @param bfilter
     * @return
     */
    public static QFilter addfilter(QFilter afilter, QFilter bfilter) {
        // A null on either side returns the other filter, and two nulls give null.
        if (bfilter == null) {
            return afilter;
        } else {
            if (afilter == null) {
                afilter = bfilter;
            } else {
                afilter = afilter.and(bfilter);
            }
        }
        return afilter;
    }

    /**
     * Queries pdm_ecnapply once with the filter, splits the rows into those with a BOM id and the
     * others, unions them, sorts the result and caches it, then returns the cache id that
     * loadDataByCache reads.
     */
    public static String bulidDataSetCache(QFilter ecoChangeApplyfilterInfo,IFormView view, AbstractFormDataModel model){
        long startTime = System.currentTimeMillis();
        //从工程变更申请单查出分录中的物料
        String algoKey = EcoApplyPlatFormHelper.class.getName() + "_bulidDataSetCache";
        QFilter[] qFilters = new QFilter[] {ecoChangeApplyfilterInfo};
        // try-with-resources closes the raw query dataset when the method exits, including on an
        // exception; the query itself is ordered by id.
        try(DataSet bomEcoDs = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecnapply",
                getECOBillSelectFields(false), qFilters, "id")){
            Algo algo = Algo.create(EcoApplyPlatFormHelper.class.getName());
            RowMeta rowMeta = bomEcoDs.getRowMeta();
            // Both builders share the query's row meta, so the two built datasets have identical
            // columns and can be unioned.
            DataSetBuilder builderBom = algo.createDataSetBuilder(rowMeta);
            DataSetBuilder builderRoute = algo.createDataSetBuilder(rowMeta);
            while (bomEcoDs.hasNext()){
                Row arow = bomEcoDs.next();
                Long ecoBomId = arow.getLong("pentrybomid");
                // A row with a BOM id goes to the BOM set and any other row, with a route id or
                // with neither, to the route set, so each entry is listed once.
                if(ecoBomId != null && !ecoBomId.equals(0L)){
                    builderBom.append(arow);
                }else{
                    builderRoute.append(arow);
                }
            }
            //bom变更数据集
            DataSet ecnBillBom = builderBom.build();
            //变更路线数据集
            DataSet ecnBillRoute = builderRoute.build();
            DataSet dataSet = ecnBillBom.union(ecnBillRoute);
            // Newest bills come first by createtime, id breaks ties, and entries within a bill
            // follow ascending entry order, giving a fixed order for paging by index.
            List<String> orderFieldList = Arrays.asList("createtime desc","id desc","pentryentity asc");
            dataSet = dataSet.orderBy(orderFieldList.toArray(new String[orderFieldList.size()]));
            CacheHint hint = new CacheHint();
            // The timeout is 60 * 60 * 1000 ms, one hour.
            hint.setTimeout(60 * 60 * 1000);
            CachedDataSet cache = dataSet.cache(hint);
            // The source datasets are closed once the cached copy exists; only the cache id is
            // handed back.
            dataSet.close();
            ecnBillRoute.close();
            ecnBillBom.close();
            long endTime = System.currentTimeMillis();
            logger.info("工程变更申请控制台数据查询dataset耗时:" + (endTime - startTime) + "ms");
            return cache.getCacheId();
        }

    }


    /**
     * 获取需要查询数据库字段集合
     * @param iscount 是否计数查询
     * @return
     */
    public static String getECOBillSelectFields(boolean iscount){
        // With iscount true, only the bill id, entry id, BOM id and route id are selected. With
        // false, the header and entry fields shown in the grid are added under aliases that match
        // MAP_LONG and MAP_STRING.
        StringBuilder sb = new StringBuilder();
        sb.append("id,");
        // 分录id
        sb.append("pentryentity.id as entryid");
        // bomId
        sb.append(",pentryentity.pentrybomid as pentrybomid");
        //路线id
        sb.append(",pentryentity.pentryroute as pentryroute");
        if(!iscount){
            sb.append(",org");
            sb.append(",applydept");
            sb.append(",applyuser");
            sb.append(",billno");
            sb.append(",changetype");
            // pentryentity and createtime are selected because the sort in bulidDataSetCache
            // orders by them.
            sb.append(",pentryentity");
            sb.append(",pentryentity.pentrychangeorg as pentrychangeorg");
            sb.append(",pentryentity.pentrymaterialid as pentrymaterialid");
            sb.append(",pentryentity.pentrymaterial as pentrymaterial");
            sb.append(",pentryentity.pentrybomtype as pentrybomtype");
            sb.append(",pentryentity.pentryauxproperty as pentryauxproperty");
            sb.append(",pentryentity.pentryecotype as pentryecotype");
            sb.append(",pentryentity.pentryecoreason as pentryecoreason");
            sb.append(",pentryentity.pentryremark as pentryremark");
            sb.append(",pentryentity.pentryrowstatus as pentryrowstatus");
            sb.append(",billstatus");
            sb.append(",createtime");
        }
        return sb.toString();
    }

    /**
     * 根据缓存查询分页
     * @param cacheId 缓存id
     * @param vs 填充数据的值
     * @param rowNumber 分录下标
     * @param pageNum 当前页
     * @param pageSize 每页大小
     * @return
     */
    public static int loadDataByCache(String cacheId,TableValueSetter vs,int rowNumber,int pageNum,int pageSize){
        int count = 0;
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        count = cacheDataSet.getRowCount();
        // An empty cache or a page number of 0 loads nothing and still returns the count; page 0 is
        // what toLast writes when the count is 0.
        if(count == 0 || pageNum == 0){
            return count;
        }
        // 99999 is the all-rows page size: it becomes count, so the single page starts at index 0
        // and holds every row.
        if(pageSize == 99999){
            pageSize = count;
        }
        // Pages are one-based: page 3 at size 20 starts at index 40 and asks for up to 20 rows.
        int fromIndex = (pageNum-1)*pageSize ;
        List<Row> pageRows = cacheDataSet.getList(fromIndex,pageSize);
        // The column names are read once per call, so each mapped field can be checked against the
        // cache layout.
        Set<String> allFieldSet = getCacheDataSetAllFields(cacheDataSet);
        for(Row dyn : pageRows){
            String gridField;
            String dataSetField;
            // 设置long值
            for(Map.Entry<String,String> maps : MAP_LONG.entrySet()){
                gridField = maps.getKey();
                dataSetField = maps.getValue();
                // Every grid field in both maps is written on every row, with 0L or an empty
                // string where the cache lacks the column, so each row carries all mapped fields.
                if(allFieldSet.contains(dataSetField)){
                    vs.set(gridField, dyn.getLong(dataSetField), rowNumber);
                }else{
                    vs.set(gridField,0L, rowNumber);
                }

            }

            for(Map.Entry<String,String> maps : MAP_STRING.entrySet()){
                gridField = maps.getKey();
                dataSetField = maps.getValue();
                if(allFieldSet.contains(dataSetField)){
                    vs.set(gridField, dyn.getString(dataSetField), rowNumber);
                }else{

                    vs.set(gridField,"", rowNumber);
                }
            }
            // rowNumber advances once per cached row, so rows land at consecutive grid indexes
            // from the starting index passed in.
            rowNumber = rowNumber+1;
        }
        // Returns the total cached row count, not the number of rows loaded for this page.
        return count;
    }

    /**
     * 获取缓存的所有的字段
     * @param ds
     * @return
     */
    public static Set<String> getCacheDataSetAllFields(CachedDataSet ds){
        // Collects the field names from the cache's row meta into a set sized to the field count.
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields =rowMeta.getFields();
        Set<String> allFieldName = new HashSet<>(fields.length);
        for(Field field : fields){
            allFieldName.add(field.getName());
        }
        return allFieldName;
    }

    /**
     * 第一页
     * @param model
     */
    public static void atFirst(IDataModel model){
        // Only writes pageindex; no rows are loaded here.
        model.setValue("pageindex",1);
    }

    /**
     * 前一页
     * @param model
     */
    public static void toFront(IDataModel model){
        // Page 1 has no previous page, so at page 1 the index is left unchanged.
        if(model.getValue("pageindex") != null){
            int pageIndex = (int)model.getValue("pageindex");
            int frontIndex = pageIndex-1;
            if(frontIndex >= 1){
                model.setValue("pageindex",frontIndex);
            }
        }
    }

    /**
     * 后一页
     * @param model
     */
    public static void toBack(IDataModel model,int count){
        // Recomputes the page count from the total passed in and the current page size, with the
        // same rounding up as querydata.
        int pagesize = 20 ;
        if(model.getValue("pagesize") != null){
            String pageSize = (String)model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }
        int pageCount = 0;
        if(count%pagesize==0){
            pageCount = count/pagesize;
        }else {
            pageCount = count/pagesize+1;
        }
        if(model.getValue("pageindex") != null){
            int pageIndex = (int)model.getValue("pageindex");
            int backIndex = pageIndex+1;
            // Advances only while a next page exists: at page 3 of 3 nothing changes.
            if(backIndex >= 1 && backIndex <=pageCount){
                model.setValue("pageindex",backIndex);
            }
        }
    }

    /**
     * 最末页
     * @param model
     */
    public static void toLast(IDataModel model , int count){
        int pagesize = 20 ;
        if(model.getValue("pagesize") != null){
            String pageSize = (String)model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }
        int pageCount = 0;
        if(count%pagesize==0){
            pageCount = count/pagesize;
        }else {
            pageCount = count/pagesize+1;
        }

        // Sets the last page directly; a count of 0 writes 0.
        model.setValue("pageindex",pageCount);
    }

    /**
     * 跳转到指定页
     * @param model
     */
    public static void toPageIndex(IFormView view,AbstractFormDataModel model, int pageIndex){
        // The total comes from count_cache, saved by the last load; with no saved value it is 0,
        // which gives 0 pages.
        String countStr = view.getPageCache().get("count_cache");
        int count = 0;
        if(StringUtils.isNotEmpty(countStr)){
            count = Integer.parseInt(countStr);
        }
        Label sumLab = ((Label) view.getControl("sumlabelap"));
        Integer pageCount = 0;
        int pagesize = 20;
        if(model.getValue("pagesize") != null) {
            String pageSize = String.valueOf(model.getValue("pagesize"));
            pagesize = Integer.parseInt(pageSize);
        }
        if(count%pagesize==0){
            pageCount = count/pagesize;
        }else {
            pageCount = count/pagesize+1;
        }
        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "EcoApplyPlatFormHelper_1", "mmc-pdm-business",new Object[0]), pageCount));
        // A request past the last page loads nothing. The index is clamped to the last page inside
        // init, the grid keeps its rows, and the method returns. For example, 45 rows at size 20
        // with a request for page 5 sets page 3.
        if(pageIndex > pageCount){
            pageIndex = pageCount;
            model.beginInit();
            model.setValue("pageindex",pageIndex);
            model.endInit();
            return;
        }
        model.deleteEntryData("entryentitys");
        model.beginInit();
        String cacheId = view.getPageCache().get("dataset_cache");
        // When no cache id is stored, the filters are read again from the form, and a fresh cache
        // is built and remembered.
        if(StringUtils.isEmpty(cacheId)){
            //获取查询条件
            QFilter filterInfo = getEcoBillFilters(view, model);
            cacheId = bulidDataSetCache(filterInfo,view,model);
            view.getPageCache().put("dataset_cache",cacheId);
        }
        TableValueSetter vs = new TableValueSetter();
        // count_cache is refreshed from the cache's actual row count after each page load.
        count = loadDataByCache(cacheId,vs,0,pageIndex,pagesize);
        view.getPageCache().put("count_cache",String.valueOf(count));
        model.batchCreateNewEntryRow("entryentitys", vs);
        model.endInit();
        view.updateView("entryentitys");
    }

    /**
     * 查看不同的分页
     * @param view
     * @param model
     * @param pagesize
     */
    public static void toPageSize(IFormView view,AbstractFormDataModel model, int pagesize){
        Integer pageCount = 0;
        String countStr = view.getPageCache().get("count_cache");
        int count = 0;
        if(StringUtils.isNotEmpty(countStr)){
            count = Integer.parseInt(countStr);
        }
        // A page size of 99999 always means one page, matching loadDataByCache, which then loads
        // every row.
        if(pagesize == 99999){
            pageCount = 1;
        }else if(count%pagesize==0){
            pageCount = count/pagesize;
        }else {
            pageCount = count/pagesize+1;
        }
        Label sumLab = ((Label) view.getControl("sumlabelap"));
        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "EcoApplyPlatFormHelper_1", "mmc-pdm-business",new Object[0]), pageCount));
        model.deleteEntryData("entryentitys");
        TableValueSetter vs = new TableValueSetter();
        String cacheId = view.getPageCache().get("dataset_cache");
        // Without a cache id, the grid stays cleared and only the label changes. With one, page 1
        // is reloaded at the new size and pageindex is reset to 1.
        if(StringUtils.isNotEmpty(cacheId)){
            model.beginInit();
            count = loadDataByCache(cacheId,vs,0,1,pagesize);
            model.setValue("pageindex",1);
            view.getPageCache().put("count_cache",String.valueOf(count));
            model.batchCreateNewEntryRow("entryentitys", vs);
            model.endInit();
            view.updateView("entryentitys");
            // pageindex was set inside the init bracket, and its view is refreshed here along with
            // the grid.
            view.updateView("pageindex");
        }
    }

}
