/*
 * Recomputes the pending quantity (tranqty) and the reference-key flag (refkey) of
 * engineering-change BOM entries, and records what changed. Entries are loaded for the ref numbers
 * in an input dataset and joined with change types whose refkeytype is A or B. They are reduced
 * per ref number, material, feature type, version and aux property to an averaged quantity and a
 * representative entry, then reduced again per ref number to pick the entry that gets refkey true.
 * The two CustomizedOutput classes write rows back to t_fmm_ecobomentry in batches and, on close,
 * merge the old and new values of really changed entries into the distributed cache under
 * contextId plus a suffix. addModifyLog or addModifyLogByPendingQty must run after the outputs
 * close, with runLogId equal to that contextId; they consume the cached maps and write change logs
 * on a background thread.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.datastream.CommonCoGroupFunction;
import kd.bd.mpdm.business.datastream.CommonGroupReduceFunction;
import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.RowCollector;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.pdm.common.util.ConvertUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * All members are static; the output stage and the logging stage share state only through CACHE.
 */
public class CalculatePendingQtyHelper {

    /**
     * Distributed cache shared by every output instance and both logging methods; each value is a
     * JSON string of a Map<Long, ModifyFieldValue> keyed by entry id.
     */
    private static final DistributeSessionlessCache CACHE =  CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CalcPendingQty");

    /**
     * Appended to contextId or runLogId to build the cache key of pending-quantity changes; both
     * log methods read and remove this key.
     */
    private static final String CACHEKEY_SUFFIX_QTY = "_qty";
    /**
     * Appended to build the cache key of refkey changes, kept apart from the quantity key so each
     * output merges only into its own map.
     */
    private static final String CACHEKEY_SUFFIX_REFKEY = "_refkey";

    /**
     * 输出会自动更新待消耗数量的字段
     *
     * @param dataStream 数据源
     */
    public static void outputWithPendingQty(final DataStream dataStream,
            final ExecutionEnvironment executionEnvironment, final String contextId) {
        // Rows must be shaped [new tranqty, entryid], because UpdatePendingQtyOutput binds
        // values[0] and values[1] in that order to its UPDATE parameters.
        CustomizedOutput output = new UpdatePendingQtyOutput(contextId, dataStream.getRowMeta());
        executionEnvironment.output(dataStream, output);
    }

    /**
     * Sets refkey true on every entry whose entryid appears in aggregatedDataStream (the result of
     * aggregateByRefNo) and false otherwise, then writes the flags through
     * UpdateRefPrimaryKeyOutput. Example: entries 11, 12 and 13, with 12 picked by
     * aggregateByRefNo, yield rows [false, 11], [true, 12], [false, 13].
     */
    public static void outputWithRefPrimaryKey(DataStream ecoBomDataStream,
            final DataStream aggregatedDataStream, final ExecutionEnvironment executionEnvironment, final String contextId) {

        final RowMeta rowMeta = ecoBomDataStream.getRowMeta();
        // Resolved on the original meta before the stream variable is reassigned to the coGroup
        // result.
        final int entryIdIndex = rowMeta.getFieldIndex("entryid");
        List<Tuple<String, String>> onFieldList = Collections.singletonList(new Tuple<>("entryid", "entryid"));

        ecoBomDataStream = ecoBomDataStream.coGroup(aggregatedDataStream, onFieldList, new CommonCoGroupFunction() {

            private static final long serialVersionUID = 3369164940253465093L;

            @Override
            protected void coGroup(Iterator<Object[]> leftIterator, Iterator<Object[]> rightIterator,
                    RowCollector collector) {
                boolean isRefKey = false;
                // Only the presence of a matching right row matters, so the right side is drained
                // without reading its values.
                while (rightIterator.hasNext()) {
                    rightIterator.next();
                    isRefKey = true;
                }
                Long entryId = null;
                while (leftIterator.hasNext()) {
                    Object[] values = leftIterator.next();
                    // All left rows in a group share the join key, so the first entryid stands for
                    // the group; later rows are only consumed.
                    if (entryId == null) {
                        entryId = ConvertUtils.toLong(values[entryIdIndex]);
                    }
                }
                // Column order [refkey, entryid] matches the UPDATE parameters frefkey = ? and
                // fentryid = ?.
                collector.collect(new Object[] {isRefKey, entryId});
            }

            @Override
            public RowMeta getResultRowMeta() {
                // Field order must match the collected array.
                return new RowMeta(new Field[] {
                        new Field("refkey", DataType.BooleanType),
                        new Field("entryid", DataType.LongType)
                });
            }
        }, true);

        // Built from the coGroup result meta, which is the two-field meta above.
        CustomizedOutput output = new UpdateRefPrimaryKeyOutput(contextId, ecoBomDataStream.getRowMeta());
        executionEnvironment.output(ecoBomDataStream, output);
    }

    /**
     * 获取t_fmm_ecobom中的待消耗数量和关联工程变更编号相关的数据
     *
     * @param dataSet Eco-BOM的引用依赖关系数据
     *
     * @return 工程变更BOM数据
     */
    public static DataSet getEcoBomDataSet(DataSet dataSet) {
        // 要查询的工程变更BOM的字段
        String selectFields = "entry.id entryid,entry.tranqty tranqty, entry.entryrefno entryrefno, entry.featuretype featuretype, entry.entryversion entryversion, entry.entrymaterialid entrymaterialid, entry.entryqtynumerator entryqtynumerator, entry.entryqtydenominator entryqtydenominator, entry.entryauxproperty entryauxproperty";
        // Collects entryrefno from rows where it is not blank; the second lambda receives the
        // collected ref numbers and returns the pdm_ecobom query for them. Rows with a blank ref
        // number contribute nothing.
        return DataSetUtils.batchCreateByInput(dataSet, "entryrefno", row -> {
            return StringUtils.isNotBlank(row.getString("entryrefno"));
        }, values -> {
            // 查询工程变更BOM的条件
            QFilter[] filters = new QFilter[] {new QFilter("entry.entryrefno", "in", values), new QFilter("entry.entrymode", "=", "E"),
                    new QFilter("entry.estimatestatus", "in", new String[] {"A", "B"})};
            // Only entries with entrymode E and estimatestatus A or B are loaded. The select
            // aliases become the field names that later steps look up with getFieldIndex.
            return new OrmInput("CalculatePendingQtyHelper", "pdm_ecobom", selectFields, filters);
        });
    }

    /**
     * 获取关联主键类型为A或B的工程变更类型数据
     */
    public static DataStream getEcoTypeDataStream(final ExecutionEnvironment executionEnvironment) {
        // The stream carries only id and refkeytype; later steps treat A and B differently.
        return executionEnvironment.fromInputs(new Input[] {
                new OrmInput("CalculatePendingQtyHelper", "pdm_ecotype", "id, refkeytype", new QFilter[] {
                        new QFilter("refkeytype", "in", new String[] {"A", "B"})})});
    }

    /**
     * 将工程变更档案上的关联主键类型添加到工程变更数据上
     *
     * @param ecoTypeStream 工程变更档案
     * @param ecoBomDataStream 工程变更BOM
     */
    public static DataStream addRefKeyType(DataStream ecoTypeStream, DataStream ecoBomDataStream) {
        final int rightRefKeyTypeIndex = ecoTypeStream.getRowMeta().getFieldIndex("refkeytype");

        // The result meta extends the BOM meta with refkeytype. copyOf at the emit step widens
        // each row to this length, and the new slot stays null until it is set.
        final RowMeta resultRowMeta = DataSetUtils.newRowMeta(ecoBomDataStream.getRowMeta(), new Field[] {
                new Field("refkeytype", DataType.StringType)});
        final int leftRefKeyTypeIndex = resultRowMeta.getFieldIndex("refkeytype");

        // 只保留关联主键类型为A或B的工程变更BOM数据
        List<Tuple<String, String>> onFieldList = Collections.singletonList(new Tuple<>("entryrefno", "entryrefno"));
        ecoBomDataStream = ecoBomDataStream.coGroup(ecoTypeStream, onFieldList, new CommonCoGroupFunction() {

            private static final long serialVersionUID = 3369164940253465093L;

            @Override
            protected void coGroup(Iterator<Object[]> leftIterator, Iterator<Object[]> rightIterator,
                    RowCollector collector) {
                // Keeps the first non-null refkeytype among the matching type rows.
                String refKeyType = null;
                while (rightIterator.hasNext()) {
                    Object[] values = rightIterator.next();
                    if (refKeyType == null) {
                        refKeyType = ConvertUtils.toString(values[rightRefKeyTypeIndex]);
                    }
                }
                // Groups with no matching type, or with a type other than A or B, emit nothing, so
                // their BOM entries drop out of every later step.
                if ("A".equals(refKeyType) || "B".equals(refKeyType)) {
                    while (leftIterator.hasNext()) {
                        Object[] values = leftIterator.next();
                        Object[] newValues = Arrays.copyOf(values, resultRowMeta.getFieldCount());
                        newValues[leftRefKeyTypeIndex] = refKeyType;
                        collector.collect(newValues);
                    }
                }
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultRowMeta;
            }
        }, true);

        return ecoBomDataStream;
    }

    /**
     * 通过关联编号、物料、使用类型、版本、辅助属性进行聚合，计算平均待消耗数量
     *
     * @param ecoBomDataStream 工程变更BOM数据流
     *
     * @return 聚合后的数据
     */
    public static DataStream aggregateByUniqueKey(DataStream ecoBomDataStream) {

        // Indexes are resolved once outside the reducer. The input must already carry refkeytype,
        // so addRefKeyType has to run first.
        final RowMeta rowMeta = ecoBomDataStream.getRowMeta();
        final int entryIdIndex = rowMeta.getFieldIndex("entryid");
        final int refNoIndex = rowMeta.getFieldIndex("entryrefno");
        final int pendingQtyIndex = rowMeta.getFieldIndex("tranqty");
        final int numeratorIndex = rowMeta.getFieldIndex("entryqtynumerator");
        final int refPrimaryKeyTypeIndex = rowMeta.getFieldIndex("refkeytype");
        final int denominatorIndex = rowMeta.getFieldIndex("entryqtydenominator");

        // One group per distinct combination of ref number, material, feature type, version and
        // aux property; each group yields exactly one row.
        return ecoBomDataStream.copy().reduceGroup(new String[]{"entryrefno", "entrymaterialid", "featuretype", "entryversion",
                "entryauxproperty"}, new CommonGroupReduceFunction() {

            private static final long serialVersionUID = 2941931074606693246L;

            @Override
            protected void reduce(Iterator<Object[]> iterator, RowCollector collector) {
                // 分录数量
                int size = 0;
                String refNo = null;
                // Set from the first row of the group only, so that row's type alone decides the
                // comparison direction for the whole group.
                boolean isMax = false;
                // 选中的分录ID
                Long resultEntryId = 0L;
                // 关联主键类型
                String refPrimaryKeyType = null;
                // 选中分录的单位用量
                BigDecimal resultUnitQty = null;
                // 所有分录的单位用量之和
                BigDecimal totalUnitQty = BigDecimal.ZERO;
                // 所有分录的待消耗数量之和
                BigDecimal totalPendingQty = BigDecimal.ZERO;
                while (iterator.hasNext()) {
                    Object[] values = iterator.next();
                    size++;

                    // 使用用量
                    BigDecimal unitQty = MMCUtils.divide(ConvertUtils.toBigDecimal(values[numeratorIndex]), ConvertUtils.toBigDecimal(values[denominatorIndex]));

                    // Both sums include every row, the first one too, independently of which row
                    // is chosen as representative.
                    totalUnitQty = totalUnitQty.add(unitQty);
                    totalPendingQty = totalPendingQty.add(ConvertUtils.toBigDecimal(values[pendingQtyIndex]));

                    // The first row seeds the representative entry, the ref number and the type;
                    // continue skips the comparison for it.
                    if (resultUnitQty == null) {
                        resultUnitQty = unitQty;
                        refNo = ConvertUtils.toString(values[refNoIndex]);
                        resultEntryId = ConvertUtils.toLong(values[entryIdIndex]);
                        refPrimaryKeyType = ConvertUtils.toString(values[refPrimaryKeyTypeIndex]);
                        // 类型为A时取最大，否则取最小
                        isMax = "A".equals(refPrimaryKeyType);
                        continue;
                    }

                    // Positive when the kept unit quantity is larger than this row's, negative
                    // when it is smaller.
                    int compareResult = resultUnitQty.compareTo(unitQty);

                    // Ties keep the smaller entry id, so the pick does not depend on row order.
                    // Example: equal unit quantities on ids 21 and 17 keep 17.
                    if (compareResult == 0) {
                        // 相等时，应该以最小的ID为准
                        Long currResultEntryId = ConvertUtils.toLong(values[entryIdIndex]);
                        if (currResultEntryId.compareTo(resultEntryId) < 0) {
                            resultEntryId = currResultEntryId;
                        }
                    } else {
                        // Replaces the kept row when isMax is set and the kept quantity is smaller,
                        // or when isMax is not set and the kept quantity is larger.
                        boolean change = (isMax && compareResult < 0) || (!isMax && compareResult > 0);
                        if (change) {
                            resultUnitQty = unitQty;
                            resultEntryId = ConvertUtils.toLong(values[entryIdIndex]);
                        }
                    }
                }

                // 平均待消耗数量 = 所有分录的待消耗数量之和 / (单位用量之和 * 分录数量)
                BigDecimal resultQty = MMCUtils.divide(totalPendingQty, totalUnitQty.multiply(BigDecimal.valueOf(size)));

                // Example of the average: unit quantities 2 and 3 with tranqty 10 and 20 give 30 /
                // (5 × 2) = 3. The row carries only the chosen entry id, not every entry of the
                // group.
                collector.collect(new Object[] {resultEntryId, refNo, refPrimaryKeyType, resultQty});
            }

            @Override
            public RowMeta getResultRowMeta() {
                // Order must match the collected array; aggregateByRefNo reads entryid, resultqty
                // and refkeytype by name.
                return new RowMeta(new Field[] {
                        new Field("entryid", DataType.LongType),
                        new Field("entryrefno", DataType.StringType),
                        new Field("refkeytype", DataType.StringType),
                        new Field("resultqty", DataType.BigDecimalType)
                });
            }
        });
    }

    /**
     * 按关联工程变更单编号，选出作为关联主键的分录
     *
     * @param aggregatedDataStream 聚合过的数据
     *
     * @return 关联主键分录ID的数据
     */
    public static DataStream aggregateByRefNo(DataStream aggregatedDataStream) {

        // Expects the four-field rows produced by aggregateByUniqueKey.
        final RowMeta rowMeta = aggregatedDataStream.getRowMeta();
        final int entryIdIndex = rowMeta.getFieldIndex("entryid");
        final int resultQtyIndex = rowMeta.getFieldIndex("resultqty");
        final int refPrimaryKeyTypeIndex = rowMeta.getFieldIndex("refkeytype");

        // Each ref number yields one row holding the single entry that outputWithRefPrimaryKey
        // will flag as reference key.
        aggregatedDataStream = aggregatedDataStream.reduceGroup(new String[]{"entryrefno"}, new CommonGroupReduceFunction() {

            private static final long serialVersionUID = -2552950585066062023L;

            @Override
            protected void reduce(Iterator<Object[]> iterator, RowCollector collector) {
                boolean isMax = false;
                Long resultEntryId = 0L;
                BigDecimal resultQty = null;
                while (iterator.hasNext()) {
                    Object[] values = iterator.next();
                    BigDecimal currResultQty = ConvertUtils.toBigDecimal(values[resultQtyIndex]);
                    if (resultQty == null) {
                        resultQty = currResultQty;
                        resultEntryId = ConvertUtils.toLong(values[entryIdIndex]);
                        // The first row's type fixes the comparison direction for the whole group.
                        isMax = "A".equals(ConvertUtils.toString(values[refPrimaryKeyTypeIndex]));
                        continue;
                    }

                    // The current value is on the left here, so a positive result means this row's
                    // resultqty is larger. Example: resultqty 3 on id 11, then 5 on id 12, keeps
                    // 12 when isMax is set and 11 otherwise.
                    int compareResult = currResultQty.compareTo(resultQty);
                    // Ties fall back to the smallest entry id.
                    if (compareResult == 0) {
                        Long currResultEntryId = ConvertUtils.toLong(values[entryIdIndex]);
                        if (currResultEntryId.compareTo(resultEntryId) < 0) {
                            resultEntryId = currResultEntryId;
                        }
                    } else {
                        boolean change = (isMax && compareResult > 0) || (!isMax && compareResult < 0);
                        if (change) {
                            resultQty = currResultQty;
                            resultEntryId = ConvertUtils.toLong(values[entryIdIndex]);
                        }
                    }
                }

                // Only entryid is emitted; outputWithRefPrimaryKey joins on it.
                collector.collect(new Object[] {resultEntryId});
            }

            @Override
            public RowMeta getResultRowMeta() {
                return new RowMeta(new Field[] { new Field("entryid", DataType.LongType)});
            }
        });

        return aggregatedDataStream;
    }

    /** 只记录待消耗数量的变更日志 */
    public static void addModifyLogByPendingQty(final long runLogId) {

        // Reads the quantity changes merged by UpdatePendingQtyOutput.close and removes the key at
        // once, so a second call finds nothing and does not log twice.
        final Map<Long, ModifyFieldValue> pendingQtyCache = getModifyFieldCache(runLogId + CACHEKEY_SUFFIX_QTY);
        CACHE.remove(runLogId + CACHEKEY_SUFFIX_QTY);

        if (pendingQtyCache.isEmpty()) {
            return;
        }

        // Reshapes the changes as entry id to field key to change, the form doAddModifyLog
        // expects; here every inner map holds only tranqty.
        Map<Long, Map<String, ModifyFieldValue>> modifyFieldMap = new HashMap<>(16);
        for (Map.Entry<Long, ModifyFieldValue> entry : pendingQtyCache.entrySet()) {
            Map<String, ModifyFieldValue> fieldMap = modifyFieldMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(2));
            fieldMap.put("tranqty", entry.getValue());
        }
        // Empties the parsed map; modifyFieldMap still holds the same ModifyFieldValue objects.
        pendingQtyCache.clear();

        // Logs are written asynchronously with the caller's request context, so this method
        // returns before they are saved.
        ThreadPools.executeOnceIncludeRequestContext("addModifyLogByPendingQty", () ->
            doAddModifyLog(modifyFieldMap), "pdm");
    }

    /**
     * Consumes both cached change maps for runLogId and writes the combined logs; when no refkey
     * changes are cached, it hands over to addModifyLogByPendingQty.
     */
    public static void addModifyLog(final long runLogId) {

        // 获取上一次算法记录到日志的键值对
        final Map<Long, ModifyFieldValue> refPrimaryKeyCache = getModifyFieldCache(runLogId + CACHEKEY_SUFFIX_REFKEY);
        CACHE.remove(runLogId + CACHEKEY_SUFFIX_REFKEY);

        if (refPrimaryKeyCache.isEmpty()) {
            addModifyLogByPendingQty(runLogId);
            return;
        }

        // 获取上一次算法记录到日志的键值对
        final Map<Long, ModifyFieldValue> pendingQtyCache = getModifyFieldCache(runLogId + CACHEKEY_SUFFIX_QTY);
        // The quantity key is removed as soon as it is read, like the refkey key above.
        CACHE.remove(runLogId + CACHEKEY_SUFFIX_QTY);

        Map<Long, Map<String, ModifyFieldValue>> modifyFieldMap = new HashMap<>(16);
        // An entry changed in both fields ends up with one inner map holding tranqty and refkey,
        // which produces both logs for it.
        for (Map.Entry<Long, ModifyFieldValue> entry : pendingQtyCache.entrySet()) {
            Map<String, ModifyFieldValue> fieldMap = modifyFieldMap.computeIfAbsent(ConvertUtils.toLong(entry.getKey()), k -> new HashMap<>(4));
            fieldMap.put("tranqty", entry.getValue());
        }
        for (Map.Entry<Long, ModifyFieldValue> entry : refPrimaryKeyCache.entrySet()) {
            Map<String, ModifyFieldValue> fieldMap = modifyFieldMap.computeIfAbsent(ConvertUtils.toLong(entry.getKey()), k -> new HashMap<>(4));
            fieldMap.put("refkey", entry.getValue());
        }

        ThreadPools.executeOnceIncludeRequestContext("addModifyLog", () -> {
            doAddModifyLog(modifyFieldMap);
        }, "pdm");
    }

    /**
     * Returns an immutable empty map when the key is missing or holds an empty string, and callers
     * check isEmpty before mutating the result. Otherwise the JSON is parsed with the platform
     * ObjectMapper into entry id to ModifyFieldValue, and a parse failure is rethrown unchecked.
     */
    private static Map<Long, ModifyFieldValue> getModifyFieldCache(final String cacheKey) {
        String json = (String) CACHE.get(cacheKey);
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyMap();
        }

        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        try {
            return objectMapper.readValue(json, new TypeReference<Map<Long, ModifyFieldValue>>() {});
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /** 给被修改的字段添加修改历史 */
    private static void doAddModifyLog(final Map<Long, Map<String, ModifyFieldValue>> modifyFieldMap) {

        // Eco-BOM数据的变更原因
        final String remark = ResManager.loadKDString("待消耗数量自动计算", "CalculatePendingQtyHelper_0",
                "mmc-pdm-business", new Object[0]);

        // 更新【工程变更执行日志】
        updateModifyLog(modifyFieldMap, remark);

        // 创建【Eco-BOM变更日志】
        if (!modifyFieldMap.isEmpty()) {
            // updateModifyLog has already removed from modifyFieldMap every entry that has an
            // execution log record, so only entries without one reach here; reversing the two
            // calls would log those entries twice.
            createModifyLog(modifyFieldMap, remark);
        }
    }

    /**
     * 创建【Eco-BOM变更日志】
     *
     * @param modifyFieldMap 需要添加的日志
     * @param remark 变更原因
     */
    private static void createModifyLog(final Map<Long, Map<String, ModifyFieldValue>> modifyFieldMap,
            final String remark) {
        // 查询被修改的工程变更BOM分录
        String selectFields = "ecobomid, entryid, entrymode, entryseq, entrymaterial, featuretype";
        // Loads the changed entries by id; an id that no longer exists yields no entity and no
        // log.
        QFilter[] filters = new QFilter[] {new QFilter("entryid", "in", modifyFieldMap.keySet())};
        DynamicObject[] ecoBomEntryEntities = BusinessDataServiceHelper.load("pdm_ecobom_entryf7",
                selectFields, filters);

        // 取出工程变更BOM的ID
        Set<Long> ecoBomIds = new HashSet<>(16);

        for (DynamicObject ecoBomEntryEntity : ecoBomEntryEntities) {
            ecoBomIds.add(ecoBomEntryEntity.getLong("ecobomid"));
        }

        // Finds the change bills whose pentry rows point to the loaded BOMs.
        selectFields = "id, org, billno, name, changetype, pentry.ecobomid, pentry.pentrybom, pentry.proentrymaterialid";
        filters = new QFilter[] {new QFilter("pentry.ecobomid", "in", ecoBomIds)};
        DynamicObject[] ecoDataEntities = BusinessDataServiceHelper.load("pdm_bom_eco", selectFields, filters);

        Map<Long, DynamicObject> ecoMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoEntryMap = new HashMap<>(16);

        // Maps each ecobomid to its bill and its pentry row; when several bills reference the same
        // BOM, the last one loaded wins.
        for (DynamicObject ecoDataEntity : ecoDataEntities) {
            DynamicObjectCollection entryEntities = ecoDataEntity.getDynamicObjectCollection("pentry");
            for (DynamicObject entryEntity : entryEntities) {
                long ecoBomId = entryEntity.getLong("ecobomid");
                ecoMap.put(ecoBomId, ecoDataEntity);
                ecoEntryMap.put(ecoBomId, entryEntity);
            }
        }

        // 生成日志时使用的缓存
        Map<String, DynamicObject> cacheMap = new HashMap<>(16);
        // 将要保存的新日志
        List<DynamicObject> logList = new ArrayList<>(10);

        // cacheMap and logList are shared by every addEcoLogByField call, which appends new log
        // objects to logList.
        for (DynamicObject ecoBomEntryEntity : ecoBomEntryEntities) {

            long ecoBomId = ecoBomEntryEntity.getLong("ecobomid");

            DynamicObject ecoDataEntity = ecoMap.get(ecoBomId);
            DynamicObject ecoEntryEntity = ecoEntryMap.get(ecoBomId);

            // Entries whose BOM has no referencing change bill are skipped and stay in
            // modifyFieldMap without a log.
            if (ecoDataEntity == null || ecoEntryEntity == null) {
                continue;
            }

            final long ecoBomEntryId = ecoBomEntryEntity.getLong("entryid");

            // Removing rather than getting marks the entry as handled.
            Map<String, ModifyFieldValue> fieldMap = modifyFieldMap.remove(ecoBomEntryId);

            for (Map.Entry<String, ModifyFieldValue> fieldEntry : fieldMap.entrySet()) {
                String fieldKey = fieldEntry.getKey();
                ModifyFieldValue modifyFieldValue = fieldEntry.getValue();
                AddEcoLogUtils.addEcoLogByField(ecoBomEntryEntity, modifyFieldValue.getOldValue(), modifyFieldValue.getNewValue(),
                        fieldKey, CaptionUtils.getFieldCaption("pdm_ecobom", fieldKey), ecoDataEntity, ecoEntryEntity, cacheMap, logList, remark);
            }
        }

        // All new logs are saved in one call after the loop.
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /**
     * 更新【工程变更执行日志】
     *
     * @param modifyFieldMap 需要添加的日志
     * @param remark 变更原因
     */
    private static void updateModifyLog(final Map<Long, Map<String, ModifyFieldValue>> modifyFieldMap, final String remark) {

        // 查询【工程变更执行日志】已有的更新记录
        String selectFields = "ecobomentryid, modifier, modifytime, entryentity.seq, entryentity.changeuser, entryentity.fieldname, entryentity.fieldnumber, entryentity.oldvalue, entryentity.newvalue, entryentity.entryremark, entryentity.changedate";
        // Loads the existing execution log records for the changed entries.
        QFilter[] filters = new QFilter[] {new QFilter("ecobomentryid", "in", modifyFieldMap.keySet())};
        DynamicObject[] modifyLogRecords = BusinessDataServiceHelper.load("pdm_ecochangelog", selectFields, filters);

        for (DynamicObject modifyLogRecord : modifyLogRecords) {

            long ecoBomEntryId = modifyLogRecord.getLong("ecobomentryid");

            // Removing the entry here is what keeps createModifyLog from adding a second log for
            // it.
            Map<String, ModifyFieldValue> fieldMap = modifyFieldMap.remove(ecoBomEntryId);

            for (Map.Entry<String, ModifyFieldValue> fieldEntry : fieldMap.entrySet()) {
                String fieldKey = fieldEntry.getKey();
                ModifyFieldValue modifyFieldValue = fieldEntry.getValue();
                // Appends one entry row per changed field to the existing record, labelled with
                // the field's pdm_ecobom caption.
                AddEcoLogUtils.genEcoLogEntry(modifyLogRecord, fieldKey, CaptionUtils.getFieldCaption("pdm_ecobom", fieldKey),
                        modifyFieldValue.getOldValue(), modifyFieldValue.getNewValue(), remark);
            }
        }

        // 更新【工程变更执行日志】
        SaveServiceHelper.save(modifyLogRecords);
    }

    /**
     * Batch writer for refkey: each row [refkey, entryid] becomes one UPDATE, and for entries that
     * really change it keeps the stored old flag and the new flag for logging.
     */
    private static class UpdateRefPrimaryKeyOutput implements CustomizedOutput {

        private static final long serialVersionUID = -3302071028399687098L;

        private String sql;
        private final RowMeta rowMeta;
        private final String contextId;
        private List<Object[]> valueList;
        /**
         * Transient, so it is not serialized with the output; it is created in open instead.
         */
        private transient DBRoute dbRoute;
        /**
         * Number of buffered rows that triggers the old-value lookup and one UPDATE batch.
         */
        private final int batchSize = 5000;
        /**
         * Holds the ids of the current batch only and is cleared after each lookup, while
         * refPrimaryKeyMap keeps growing for the whole run.
         */
        private List<Long> ecoBomEntryIdList;
        private Map<Long, ModifyFieldValue> refPrimaryKeyMap;

        public UpdateRefPrimaryKeyOutput(final String contextId, RowMeta rowMeta) {
            this.rowMeta = rowMeta;
            this.contextId = contextId;
        }

        @Override
        public void open() {
            // Everything the write path uses is created here, so open must run before write.
            this.dbRoute = DBRoute.of("scm");
            this.valueList = new ArrayList<>(10);

            this.refPrimaryKeyMap = new HashMap<>(16);
            this.ecoBomEntryIdList = new ArrayList<>(10);
            this.sql = "UPDATE t_fmm_ecobomentry SET frefkey = ? WHERE fentryid = ?";
        }

        @Override
        public void write(final Object[] values) {
            this.valueList.add(values);

            // values[1] is entryid and values[0] the new flag, matching the UPDATE parameter
            // order.
            Long ecoBomEntryId = ConvertUtils.toLong(values[1]);
            this.ecoBomEntryIdList.add(ecoBomEntryId);

            ModifyFieldValue modifyFieldValue = new ModifyFieldValue();
            modifyFieldValue.setNewValue(ConvertUtils.toBoolean(values[0]));

            // 记录key值对应更新前后的值
            this.refPrimaryKeyMap.put(ecoBomEntryId, modifyFieldValue);

            // compareAndRemove must run before executeBatch so the lookup still sees the stored
            // values rather than the ones about to be written.
            if (this.valueList.size() >= this.batchSize) {
                compareAndRemove();
                DB.executeBatch(this.dbRoute, this.sql, this.valueList);
                this.valueList.clear();
            }
        }

        private void compareAndRemove() {
            // 查询工程变更BOM的当前是否为参考主键
            String selectFields = "entryid, refkey";
            QFilter[] filters = new QFilter[] {new QFilter("entryid", "in", ecoBomEntryIdList)};
            try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "pdm_ecobom_entryf7", selectFields, filters, null)) {
                // Batch rows that the query does not return keep a null old value and stay in the
                // map.
                for (final Row row : dataSet) {
                    final Long ecoBomEntryId = row.getLong(0);
                    final ModifyFieldValue modifyFieldValue = refPrimaryKeyMap.get(ecoBomEntryId);
                    final Boolean refPrimaryKey = ConvertUtils.toBoolean(modifyFieldValue.getNewValue());
                    final Boolean oldRefPrimaryKey = row.getBoolean(1);
                    // Objects.equals accepts a null flag on either side.
                    if (Objects.equals(refPrimaryKey, oldRefPrimaryKey)) {
                        // 没有变更的数据，不用记录日志
                        refPrimaryKeyMap.remove(ecoBomEntryId);
                    } else {
                        // 保留旧值
                        modifyFieldValue.setOldValue(oldRefPrimaryKey);
                    }
                }
            }
            this.ecoBomEntryIdList.clear();
        }

        @Override
        public void close() {
            // Flushes the final partial batch in the same compare-then-update order as write.
            if (!this.valueList.isEmpty()) {
                compareAndRemove();
                DB.executeBatch(this.dbRoute, this.sql, this.valueList);
                this.valueList.clear();
            }

            // Output instances may run in parallel (isSingleParallel returns false), each with its
            // own map. The lock keyed by contextId makes the read, merge and put of the shared
            // cache entry one step, so no instance overwrites another's changes.
            try (DLock lock = DLock.create(this.contextId, "CalcRefPrimaryKey")) {
                lock.lock();

                // 把refPrimaryKeyMap存起来
                String cacheKey = this.contextId + CACHEKEY_SUFFIX_REFKEY;

                Map<Long, ModifyFieldValue> cachedMap = getModifyFieldCache(cacheKey);
                if (cachedMap.isEmpty()) {
                    cachedMap = this.refPrimaryKeyMap;
                } else {
                    // Entries from this instance replace cached entries with the same id.
                    cachedMap.putAll(this.refPrimaryKeyMap);
                }

                CACHE.put(cacheKey, SerializationUtils.toJsonString(cachedMap));
            }
        }

        @Override
        public RowMeta getRowMeta() {
            return this.rowMeta;
        }

        @Override
        public boolean isSingleParallel() {
            return false;
        }
    }

    /**
     * Same batching, comparison and cache merge as UpdateRefPrimaryKeyOutput, applied to tranqty
     * with rows [new tranqty, entryid].
     */
    private static class UpdatePendingQtyOutput implements CustomizedOutput {

        private static final long serialVersionUID = -3838349367334852178L;

        private String sql;
        private final RowMeta rowMeta;
        private final String contextId;
        private List<Object[]> valueList;
        private transient DBRoute dbRoute;
        private final int batchSize = 5000;
        private List<Long> ecoBomEntryIdList;
        private Map<Long, ModifyFieldValue> pendingQtyMap;

        public UpdatePendingQtyOutput(final String contextId, final RowMeta rowMeta) {
            this.rowMeta = rowMeta;
            this.contextId = contextId;
        }

        @Override
        public void open() {
            this.dbRoute = DBRoute.of("scm");
            this.valueList = new ArrayList<>(10);

            this.pendingQtyMap = new HashMap<>(16);
            this.ecoBomEntryIdList = new ArrayList<>(10);
            this.sql = "UPDATE t_fmm_ecobomentry SET ftranqty = ? WHERE fentryid = ?";
        }

        @Override
        public void write(final Object[] values) {
            this.valueList.add(values);

            Long ecoBomEntryId = ConvertUtils.toLong(values[1]);
            this.ecoBomEntryIdList.add(ecoBomEntryId);

            final ModifyFieldValue modifyFieldValue = new ModifyFieldValue();
            modifyFieldValue.setNewValue(ConvertUtils.toBigDecimal(values[0]));
            // 记录key值对应更新前后的值
            this.pendingQtyMap.put(ecoBomEntryId, modifyFieldValue);

            // Old quantities are read before this batch overwrites them.
            if (this.valueList.size() >= this.batchSize) {
                compareAndRemove();
                DB.executeBatch(this.dbRoute, this.sql, this.valueList);
                this.valueList.clear();
            }
        }

        private void compareAndRemove() {
            // 查询工程变更BOM的当前待消耗数量
            String selectFields = "entryid, tranqty";
            QFilter[] filters = new QFilter[] {new QFilter("entryid", "in", ecoBomEntryIdList)};
            try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "pdm_ecobom_entryf7", selectFields, filters, null)) {
                for (final Row row : dataSet) {
                    final Long ecoBomEntryId = row.getLong(0);
                    final ModifyFieldValue modifyFieldValue = pendingQtyMap.get(ecoBomEntryId);
                    final BigDecimal pendingQty = ConvertUtils.toBigDecimal(modifyFieldValue.getNewValue());
                    final BigDecimal oldPendingQty = row.getBigDecimal(1);
                    // compareTo ignores scale, so a stored 3 and a new 3.00 count as unchanged and
                    // are not logged.
                    if (pendingQty.compareTo(oldPendingQty) == 0) {
                        // 没有变更的数据，不用记录日志
                        pendingQtyMap.remove(ecoBomEntryId);
                    } else {
                        // 保留旧值
                        modifyFieldValue.setOldValue(oldPendingQty);
                    }
                }
            }
            this.ecoBomEntryIdList.clear();
        }

        @Override
        public void close() {
            if (!this.valueList.isEmpty()) {
                compareAndRemove();
                DB.executeBatch(this.dbRoute, this.sql, this.valueList);
                this.valueList.clear();
            }

            // The lock name differs from the refkey output's, so both outputs of one context store
            // their own maps without waiting on each other.
            try (DLock lock = DLock.create(this.contextId, "CalcPendingQty")) {
                lock.lock();

                // 把pendingQtyMap存起来
                String cacheKey = this.contextId + CACHEKEY_SUFFIX_QTY;

                Map<Long, ModifyFieldValue> cachedMap = getModifyFieldCache(cacheKey);
                if (cachedMap.isEmpty()) {
                    cachedMap = this.pendingQtyMap;
                } else {
                    cachedMap.putAll(this.pendingQtyMap);
                }

                CACHE.put(cacheKey, SerializationUtils.toJsonString(cachedMap));
            }
        }

        @Override
        public RowMeta getRowMeta() {
            return this.rowMeta;
        }

        @Override
        public boolean isSingleParallel() {
            return false;
        }
    }

    /**
     * Old and new value of one field of one entry, written to and read from the cache as JSON
     * through its getters and setters. oldValue stays null until a lookup finds a different stored
     * value.
     */
    private static class ModifyFieldValue implements Serializable {

        private static final long serialVersionUID = 4274382273796199475L;
        private Object oldValue;
        private Object newValue;

        public Object getOldValue() {
            return oldValue;
        }

        public void setOldValue(Object oldValue) {
            this.oldValue = oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }

        public void setNewValue(Object newValue) {
            this.newValue = newValue;
        }
    }
}
