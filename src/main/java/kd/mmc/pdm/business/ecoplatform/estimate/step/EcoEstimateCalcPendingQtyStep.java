/*
 * Computes pending consumption quantities for an ECO estimate plan and returns a localized message
 * when it stops early, or an empty string otherwise. It first checks that the plan program uses
 * evaluation calculation and has a supply model with both a resource configuration and a match
 * dimension. It then builds one data set from the cached supply rows and another as the union of
 * every configured resource data source. The cached rows are left-joined to the resource rows on
 * the match dimension's field pairs, qty is summed per ecobomentryid, and the result goes to
 * CalculatePendingQtyHelper before the stream environment is committed.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.business.datastream.CommonGroupReduceFunction;
import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.DataStreamInput;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bd.mpdm.business.datastream.JoinDataStream;
import kd.bd.mpdm.business.datastream.RowCollector;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.input.DataSetInput;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.pdm.business.ecoplatform.CalculatePendingQtyHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ConvertUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 评估计划-计算待消耗数量
 */
public class EcoEstimateCalcPendingQtyStep extends EcoEstimateBaseStep {

    @Override
    public String doWork(ExecutionEnv executionEnv, int index) {
        // The base step runs before the plan program is read.
        super.doWork(executionEnv, index);

        DynamicObject planProgram = getPlanProgram();
        String pendingQtyType = planProgram.getString("pendingqtytype");
        // Only type "B" continues; any other value, including a missing one, returns the
        // explanatory message.
        if (!"B".equals(pendingQtyType)) {
            return ResManager.loadKDString("{0}中{1}不为评估计算。", "EcoEstimateCalcPendingQtyStep_0",
                    "mmc-pdm-business", CaptionUtils.getFormCaption("pdm_planprogram_eco"),
                    CaptionUtils.getFieldCaption("pdm_planprogram_eco", "pendingqtytype"));
        }

        DynamicObject ecnModel = planProgram.getDynamicObject("supplymodel");
        // A missing supply model ends the step with an empty result, unlike the other
        // configuration gaps, which return a message.
        if (ecnModel == null) {
            return "";
        }
        long relativeModelId = ecnModel.getLong("relativeresource_id");
        long relativeMatchId = ecnModel.getLong("relativetransfer_id");
        // A zero id for either reference stops the step before any data is loaded.
        if (relativeModelId == 0 || relativeMatchId == 0) {
            return ResManager.loadKDString("{0}中待消耗数量资源配置或待消耗数量匹配维度为空。", "EcoEstimateCalcPendingQtyStep_1",
                    "mmc-pdm-business", CaptionUtils.getFormCaption("mrp_resourceregister_cf"));
        }
        return this.calculatePendingQty(relativeMatchId, ecnModel, relativeModelId);
    }

    /**
     * 计算待消耗数量
     *
     * @param relativeMatchId 待消耗数量资源匹配字段
     * @param ecnModel 供需实体
     * @param relativeModelId 待消耗数量资源配置
     * @return 运行结果
     */
    private String calculatePendingQty(long relativeMatchId, DynamicObject ecnModel, long relativeModelId) {
        // Each key in this cached list is later turned into a supply cache key in getEcnDataSet.
        String supAndReqKeys = getCacheValue(getReqSupCacheString());
        Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
        if (supAndReqKeySet.isEmpty()) {
            return ResManager.loadKDString("获取工程变更模型数据为空。", "EcoEstimateCalcPendingQtyStep_2",
                    "mmc-pdm-business");
        }
        // The set keeps each source field once as a column of the cached data set, while the list
        // keeps every join pair in entry order.
        Set<String> ecnFields = new HashSet<>(16);
        List<Tuple<String, String>> onFieldList = new ArrayList<>(10);
        DynamicObject matchDimension =
            BusinessDataServiceHelper.loadSingleFromCache(relativeMatchId, "mrp_billfieldtransfer",
                "entryentity.destfieldflag, entryentity.sourcefieldflag");
        for (DynamicObject matchDimensionEntry : matchDimension.getDynamicObjectCollection("entryentity")) {
            // For example, an entry with source "entryentity.material" and destination "material"
            // becomes the pair ("material", "material").
            String leftField = getShortKey(matchDimensionEntry.getString("sourcefieldflag"));
            String rightField = getShortKey(matchDimensionEntry.getString("destfieldflag"));
            ecnFields.add(leftField);
            onFieldList.add(new Tuple<>(leftField, rightField));
        }
        DataSet ecnDataSet = getEcnDataSet(supAndReqKeySet, ecnModel, ecnFields);
        DataSet relativeDataSet = this.fetchDataSet(relativeModelId);
        // The result is null only when no resource data source is configured for the model.
        if (relativeDataSet == null) {
            ecnDataSet.close();
            return ResManager.loadKDString("获取待消耗数量资源配置数据为空。", "EcoEstimateCalcPendingQtyStep_3",
                "mmc-pdm-business");
        }
        return doCalculatePendingQty(relativeDataSet, ecnDataSet, onFieldList);
    }

    /**
     * 处理计算待消耗数量
     *
     * @param relativeDataSet 待消耗数量资源数据集
     * @param ecnDataSet 生成需求源数据
     * @param onFieldList 匹配字段
     * @return 日志内容
     */
    private String doCalculatePendingQty(DataSet relativeDataSet, DataSet ecnDataSet,
        List<Tuple<String, String>> onFieldList) {
        DataStreamInput dataStreamInput = new DataStreamInput(relativeDataSet);
        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentFactory.getExecutionEnvironment(dataStreamInput,
            "CalcPendingQty_" + getLogId());
        DataStream relativeDataStream = executionEnvironment.fromInputs(new Input[] {dataStreamInput});
        DataStream ecnDataStream = executionEnvironment.fromInputs(new Input[] {new DataSetInput(ecnDataSet)});
        // The left join keeps every cached supply row, so rows with no matching resource row still
        // reach the grouping below.
        JoinDataStream joinDataStream = ecnDataStream.leftJoin(relativeDataStream);
        for (Tuple<String, String> tuple : onFieldList) {
            // Each pair adds one more equality condition, so a cached row matches a resource row
            // only when all mapped fields agree.
            joinDataStream = joinDataStream.on(tuple.item1, tuple.item2);
        }
        // Only ecobomentryid and qty are kept, which is the layout the reduce function reads by
        // index.
        relativeDataStream =
            joinDataStream.select(new String[] {"ecobomentryid"}, new String[] {"qty"}).finish();
        RowMeta rowMeta = relativeDataStream.getRowMeta();
        // The indexes are resolved once, outside the function, so each group is read by position.
        int qtyIndex = rowMeta.getFieldIndex("qty");
        int ecoBomEntryIdIndex = rowMeta.getFieldIndex("ecobomentryid");
        relativeDataStream =
            relativeDataStream.reduceGroup(new String[] {"ecobomentryid"}, new CommonGroupReduceFunction() {
                private static final long serialVersionUID = 2997904985844953488L;

                @Override
                protected void reduce(Iterator<Object[]> iterator, RowCollector collector) {
                    // All rows in a group share one ecobomentryid, so it is taken from the first
                    // row while qty is summed over every row. For example, three rows for entry
                    // 1001 with qty 2, 3 and 5 give one row (10, 1001).
                    Long ecoBomEntryId = null;
                    BigDecimal pendingQty = BigDecimal.ZERO;
                    while (iterator.hasNext()) {
                        Object[] values = iterator.next();
                        if (ecoBomEntryId == null) {
                            ecoBomEntryId = ConvertUtils.toLong(values[ecoBomEntryIdIndex]);
                        }
                        pendingQty = pendingQty.add(ConvertUtils.toBigDecimal(values[qtyIndex]));
                    }
                    // The value order, qty then ecobomentryid, must match getResultRowMeta.
                    collector.collect(new Object[] {pendingQty, ecoBomEntryId});
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return new RowMeta(new Field[] {new Field("qty", DataType.BigDecimalType),
                        new Field("ecobomentryid", DataType.LongType)});
                }
            });
        CalculatePendingQtyHelper.outputWithPendingQty(relativeDataStream, executionEnvironment,
            String.valueOf(this.getLogId()));
        // Commits the environment with a one-hour limit after the output step has been added.
        executionEnvironment.commit(1, TimeUnit.HOURS);
        return "";
    }

    /**
     * Drops everything up to and including the first "entryentity.", so "entryentity.qty" gives
     * "qty" and a key without that prefix is returned unchanged. The key must not be null.
     */
    private String getShortKey(String key) {
        int index = key.indexOf("entryentity.");
        if (index > -1) {
            key = key.substring(index + "entryentity.".length());
        }
        return key;
    }

    private DataSet getEcnDataSet(Set<String> supAndReqKeySet, DynamicObject ecnModel, Set<String> ecnFields) {
        // Adding ecobomentryid to the caller's set ensures the grouping key is always a column of
        // the cached data set.
        ecnFields.add("ecobomentryid");
        List<Field> fields = new ArrayList<>(10);
        String entityNumber = ecnModel.getString("businessentity_id");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (String ecnField : ecnFields) {
            IDataEntityProperty property = dataEntityType.findProperty(ecnField);
            // Every mapped source field must exist on the business entity; otherwise the whole
            // step fails with this exception.
            if (property == null) {
                throw new KDBizException(ResManager.loadKDString("实体类型{0}中不存在名为{1}的属性。",
                    "EcoEstimateCalcPendingQtyStep_4", "mmc-pdm-business", entityNumber, ecnField));
            }
            fields.add(new Field(ecnField, this.getDataType(property)));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder dataSetBuilder =
            Algo.create(this.getClass().getSimpleName()).createDataSetBuilder(rowMeta);
        // Column order follows the set's iteration order, and each value below is looked up by
        // name, so rows always line up with the columns.
        String[] fieldNames = rowMeta.getFieldNames();
        for (String cacheKeyString : supAndReqKeySet) {
            String supplyKeys = getSupplyCacheString(cacheKeyString);
            String supplys = getCacheValue(supplyKeys);
            // A key with no cached value yields no array and adds no rows; a JSON object missing a
            // field leaves that column null.
            JSONArray supplyArray = JSONObject.parseArray(supplys);
            if (supplyArray != null) {
                // Rows are appended from the last array element to the first.
                for (int i = supplyArray.size() - 1; i >= 0; i--) {
                    JSONObject jsonObject = supplyArray.getJSONObject(i);
                    Object[] values = Arrays.stream(fieldNames).map(jsonObject::get).toArray();
                    dataSetBuilder.append(values);
                }
            }
        }
        return dataSetBuilder.build();
    }

    /**
     * Maps an entity property to an Algo column type; any property kind not listed becomes
     * NullType.
     */
    private DataType getDataType(IDataEntityProperty property) {
        DataType dataType;
        if ((property instanceof TextProp) || (property instanceof ComboProp)) {
            dataType = DataType.StringType;
        } else if (property instanceof BasedataProp) {
            IDataEntityProperty refIdProp = ((BasedataProp)property).getRefIdProp();
            // A basedata reference whose primary key defaults to 0L is treated as a numeric id,
            // and any other default as a text id. The cast assumes the reference id property is a
            // PKFieldProp.
            Object defaultValue = ((PKFieldProp)refIdProp).getDefaultValue();
            if (Objects.equals(defaultValue, 0L)) {
                dataType = DataType.LongType;
            } else {
                dataType = DataType.StringType;
            }
        } else if (property instanceof BigIntProp) {
            dataType = DataType.LongType;
        } else if (property instanceof IntegerProp) {
            dataType = DataType.IntegerType;
        } else if (property instanceof DecimalProp) {
            dataType = DataType.BigDecimalType;
        } else if (property instanceof BooleanProp) {
            dataType = DataType.BooleanType;
        } else if (property instanceof DateTimeProp) {
            dataType = DataType.DateType;
        } else {
            dataType = DataType.NullType;
        }
        return dataType;
    }

    private DataSet fetchDataSet(long relativeModelId) {
        // Only the ids of the matching data source configurations are used; each id is fetched
        // separately below.
        Map<Object, DynamicObject> dataSourceCache = BusinessDataServiceHelper.loadFromCache("msplan_resource_dataconf",
            "id", new QFilter[] {new QFilter("cgnumber", "=", relativeModelId)});
        List<DataSet> dataSetList = new ArrayList<>(10);
        Map<String, Field> allFieldMap = new HashMap<>(16);
        for (Object dataSourceId : dataSourceCache.keySet()) {
            DataSet dataSet = DataSourceFetchDataUtil.getDataSetByModel(ConvertUtils.toLong(dataSourceId), null);
            dataSet = this.formatEntryEntity(dataSet);
            dataSetList.add(dataSet);
            for (Field field : dataSet.getRowMeta().getFields()) {
                // Columns are merged by alias, and the first data source that has an alias decides
                // that column's type.
                allFieldMap.putIfAbsent(field.getAlias(), field);
            }
        }
        DataSet resultSet = null;
        // One shared layout from the merged map, so every mapped data set has the same columns in
        // the same order before the union.
        Field[] resultFields = allFieldMap.values().toArray(new Field[0]);
        RowMeta resultRowMeta = new RowMeta(resultFields);
        for (DataSet dataSet : dataSetList) {
            RowMeta rowMeta = dataSet.getRowMeta();
            // Each value is moved to its alias's position in the shared layout, and columns that a
            // source lacks stay null. For example, sources with (material, qty) and (material,
            // lot) both map to three columns, and the first gets a null lot.
            dataSet = dataSet.map(new MapFunction() {
                private static final long serialVersionUID = 817016165958605559L;

                @Override
                public Object[] map(Row row) {
                    Object[] values = RowUtil.toArray(row);
                    Object[] newValues = new Object[resultRowMeta.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        newValues[resultRowMeta.getFieldIndex(rowMeta.getFieldAlias(i))] = values[i];
                    }
                    return newValues;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return resultRowMeta;
                }
            });
            // The first mapped data set seeds the result and the rest are unioned onto it.
            if (resultSet == null) {
                resultSet = dataSet;
                continue;
            }
            resultSet = resultSet.union(dataSet);
        }
        // When no source provides qty, a constant "0.0" column is added so the later selection of
        // qty still finds the field; with no data sources the result stays null.
        if (!allFieldMap.containsKey("qty") && resultSet != null) {
            resultSet = resultSet.addField("0.0", "qty");
        }
        return resultSet;
    }
}
