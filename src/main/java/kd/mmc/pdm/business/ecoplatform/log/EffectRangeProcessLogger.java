/*
 * Builds and saves effect-range processing records for a BOM change or a route change, one header
 * record per change-object entry with detail rows added for each affected document. get() hands
 * out one instance per thread, so the bomChange flag, the creation stamp and the record map are
 * shared by every caller on that thread. Callers set the flag first, then call initRecord, then
 * add rows or write exception messages, and finish with saveRecord. Every lookup key, query entity
 * and field choice depends on bomChange, so it must not change between these steps.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.mmc.pdm.common.util.ConvertUtils;

public class EffectRangeProcessLogger {
    /**
     * Holds one logger per thread. get() creates it lazily, and later get() calls on the same
     * thread return that same instance.
     */
    private static final ThreadLocal<EffectRangeProcessLogger> CURRNET = ThreadLocals.create();

    /**
     * Captured once when the instance is built, so every record made by this instance gets the
     * same create time.
     */
    private final Date createTime = new Date();

    /**
     * Read from the request context at construction, so a request context must exist on the thread
     * the first time get() runs.
     */
    private final long currentUserId = RequestContext.get().getCurrUserId();

    /**
     * Maps change-object entry id ("entryid") to its header record. A second record for the same
     * entry id replaces the first, and iteration follows hash order, not insertion order.
     */
    private final Map<Long, DynamicObject> dataEntityMap = new HashMap<>(16);

    /**
     * Only stored and returned here; no method in this class reads it.
     */
    private boolean enable;
    /**
     * True selects BOM fields, the pdm_ecobom_entryf7 query and change-object code "A"; false
     * selects route fields, pdm_ecoroute_entryf7 and code "B".
     */
    private boolean bomChange;

    public static EffectRangeProcessLogger get() {
        EffectRangeProcessLogger effectRangeProcessLogger = CURRNET.get();
        if (effectRangeProcessLogger == null) {
            effectRangeProcessLogger = new EffectRangeProcessLogger();
            CURRNET.set(effectRangeProcessLogger);
        }
        return effectRangeProcessLogger;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setBomChange(boolean bomChange) {
        this.bomChange = bomChange;
    }

    public boolean isBomChange() {
        return bomChange;
    }

    /**
     * Lists the primary keys of all header records, in the map's hash order.
     */
    public List<Object> getProcessRecordIds() {
        return dataEntityMap.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

    /**
     * 初始化记录，Eco数据未加载时使用
     * @param ecoIds Eco主键id集合
     * @param changeObjectEntryIds BOM变更单或工艺路线变更单的分录id集合
     */
    public void initRecord(Set<Long> ecoIds, Set<Long> changeObjectEntryIds) {
        // Loads the ECOs and the change entries itself, then indexes each ECO and ECO entry by the
        // change-object id found in that entry. If two ECO entries name the same id, the one read
        // last wins.
        String changeObjectKey = getChangeObjectKey();
        Map<Long, DynamicObject> ecoMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoEntryMap = new HashMap<>(16);

        DynamicObject[] ecoDataEntities = batchGetEco(ecoIds);
        DynamicObjectCollection changeObjectEntryEntities = batchGetChangeObjectEntry(changeObjectEntryIds);

        for (DynamicObject dataEntity : ecoDataEntities) {
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("pentry");
            for (DynamicObject entryEntity : entryEntities) {
                long changeObjectId = entryEntity.getLong(changeObjectKey);

                ecoMap.put(changeObjectId, dataEntity);
                ecoEntryMap.put(changeObjectId, entryEntity);
            }
        }

        // The query result is turned into an array so both overloads share doInitRecord.
        doInitRecord(ecoMap, ecoEntryMap, changeObjectEntryEntities.toArray(new DynamicObject[0]));
    }

    /**
     * 初始化记录，Eco已加载时使用
     * @param ecoMap <BOM变更单或工艺路线变更单id, Eco数据实体>映射
     * @param changeObjectEntryEntities BOM变更单或工艺路线变更单的分录实体集合
     */
    public void initRecord(Map<Long, DynamicObject> ecoMap, DynamicObject[] changeObjectEntryEntities) {
        // The caller's ecoMap must already be keyed by change-object id. Only the ECO entry index
        // is built here, from the "pentry" rows of those ECOs.
        String changeObjectKey = getChangeObjectKey();
        Map<Long, DynamicObject> ecoEntryMap = new HashMap<>(16);

        for (DynamicObject dataEntity : ecoMap.values()) {
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("pentry");
            for (DynamicObject entryEntity : entryEntities) {
                long changeObjectId = entryEntity.getLong(changeObjectKey);
                ecoEntryMap.put(changeObjectId, entryEntity);
            }
        }

        doInitRecord(ecoMap, ecoEntryMap, changeObjectEntryEntities);
    }

    private String getChangeObjectKey() {
        // For example, with bomChange true, both ECO entries and change entries are matched on
        // "ecobomid"; otherwise they are matched on "ecorouteid".
        return isBomChange() ? "ecobomid" : "ecorouteid";
    }

    /**
     * 异常信息写入主单上
     * @param exceptionMessage 异常信息
     */
    public void writeExceptionMessage(String exceptionMessage) {
        // Puts the same truncated message on every header record, overwriting any message written
        // earlier.
        for (DynamicObject dataEntity : dataEntityMap.values()) {
            dataEntity.set("exceptionmsg", wrapExceptionMessage(exceptionMessage));
        }
    }

    /**
     * 异常信息写入体上
     * @param matchDimensionDef 匹配维度定义实体
     * @param exceptionMessage 异常信息
     */
    public void writeEntryExceptionMessage(DynamicObject matchDimensionDef, String exceptionMessage) {
        // Adds one new detail row to every header record, so calling this twice gives each record
        // two rows.
        for (DynamicObject dataEntity : dataEntityMap.values()) {
            DynamicObject entryEntity = newEntry(dataEntity);
            entryEntity.set("matchdimensiondef_id", matchDimensionDef.getPkValue());
            entryEntity.set("exceptionmsgs", wrapExceptionMessage(exceptionMessage));
        }
    }

    private DynamicObject newEntry(DynamicObject dataEntity) {
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject entryEntity = entryEntities.addNew();
        // The sequence number is read after addNew, so it counts the new row: the first row gets
        // 1, the third gets 3.
        entryEntity.set("seq", entryEntities.size());
        return entryEntity;
    }

    /**
     * 保存生效范围处理记录
     */
    public void saveRecord() {
        // Saves every header record with its detail rows in one call. The map is not cleared here.
        SaveServiceHelper.save(dataEntityMap.values().toArray(new DynamicObject[0]));
    }

    private void doInitRecord(Map<Long, DynamicObject> ecoMap, Map<Long, DynamicObject> ecoEntryMap,
                              DynamicObject[] changeObjectEntryEntities) {
        String changeObjectKey = getChangeObjectKey();
        for (DynamicObject changeObjectEntry : changeObjectEntryEntities) {
            String entryMode = changeObjectEntry.getString("entrymode");
            // Entries whose mode is "C" get no header record, so addEntryRecord later returns null
            // for them.
            if ("C".equals(entryMode)) {
                continue;
            }

            long changeObjectId = changeObjectEntry.getLong(changeObjectKey);
            // Both lookups give null when no loaded ECO entry refers to this change object.
            // addRecord then leaves the ECO-derived fields unset.
            DynamicObject ecoDataEntity = ecoMap.get(changeObjectId);
            DynamicObject ecoEntryEntity = ecoEntryMap.get(changeObjectId);
            addRecord(ecoDataEntity, ecoEntryEntity, changeObjectEntry);
        }
    }

    private DynamicObject[] batchGetEco(Set<Long> ecoIds) {
        Set<String> selectFields = new HashSet<>(16);
        selectFields.add("billno");
        selectFields.add("org_id");
        selectFields.add("pentry.ecobomid");
        selectFields.add("pentry.ecorouteid");
        selectFields.add("pentry.ecotype_id");
        selectFields.add("pentry.pentrybom_id");
        selectFields.add("pentry.pentryroute_id");
        selectFields.add("pentry.bomauxproperty_id");
        selectFields.add("pentry.proentrymaterialid_id");

        // Builds a type limited to the fields selected above, so the loaded ECOs carry only those
        // properties.
        DynamicObjectType queryType = EntityMetadataCache.getSubDataEntityType("pdm_bom_eco", selectFields);

        return BusinessDataServiceHelper.load(ecoIds.toArray(), queryType);
    }

    private DynamicObjectCollection batchGetChangeObjectEntry(Set<Long> changeObjectEntryIds) {
        if (isBomChange()) {
            // Both queries filter on "entryid" with an "in" clause over the given entry ids. The
            // two branches select the fields that addRecord reads for BOM and for route entries,
            // the entry id among them.
            String selectFields = "entryid, acttime, ecobomid, entrymode, featuretype, entrymaterial, entryisjumplevel";
            return QueryServiceHelper.query("pdm_ecobom_entryf7", selectFields,
                new QFilter[] {new QFilter("entryid", "in", changeObjectEntryIds)});
        } else {
            String selectFields = "entryid, acttime, ecorouteid, entrymode, parent, operationno, operation, operationdesc";
            return QueryServiceHelper.query("pdm_ecoroute_entryf7", selectFields,
                new QFilter[] {new QFilter("entryid", "in", changeObjectEntryIds)});
        }
    }

    private void addRecord(DynamicObject ecoData, DynamicObject ecoEntry,
                           DynamicObject changeObjectEntry) {
        // Creates a new, unsaved record. It is only persisted when saveRecord runs.
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("pdm_er_processrecord");
        if (ecoData != null) {
            dataEntity.set("ecoid", ecoData.getLong("id"));
            dataEntity.set("econo", ecoData.getString("billno"));
            dataEntity.set("changeorg_id", ecoData.getLong("org_id"));
        }

        if (ecoEntry != null) {
            dataEntity.set("bom_id", ecoEntry.getLong("pentrybom_id"));
            dataEntity.set("route_id", ecoEntry.getLong("pentryroute_id"));
            dataEntity.set("changetype_id", ecoEntry.getLong("ecotype_id"));
            dataEntity.set("material_id", ecoEntry.getLong("proentrymaterialid_id"));
            dataEntity.set("auxiliaryattr_id", ecoEntry.getLong("bomauxproperty_id"));
        }

        // BOM entries supply layer-skip, feature and entry-material data; route entries supply
        // operation, sequence, number and description.
        if (isBomChange()) {
            dataEntity.set("changeobjectid", changeObjectEntry.getLong("ecobomid"));
            dataEntity.set("changeobjectentryid", changeObjectEntry.getLong("entryid"));
            dataEntity.set("layerskip", changeObjectEntry.getBoolean("entryisjumplevel"));
            dataEntity.set("featureclass_id", changeObjectEntry.getLong("featuretype"));
            dataEntity.set("entrymaterial_id", changeObjectEntry.getLong("entrymaterial"));
        } else {
            dataEntity.set("process_id", changeObjectEntry.getLong("operation"));
            dataEntity.set("processseq", changeObjectEntry.getLong("parent"));
            dataEntity.set("processno", changeObjectEntry.getLong("operationno"));
            dataEntity.set("changeobjectid", changeObjectEntry.getLong("ecorouteid"));
            dataEntity.set("processdesc", changeObjectEntry.getString("operationdesc"));
            dataEntity.set("changeobjectentryid", changeObjectEntry.getLong("entryid"));
        }

        dataEntity.set("entrymode", changeObjectEntry.getString("entrymode"));
        dataEntity.set("implementtime", changeObjectEntry.getDate("acttime"));

        dataEntity.set("creator", currentUserId);
        dataEntity.set("createtime", createTime);
        // "A" marks a BOM change and "B" marks a route change.
        dataEntity.set("changeobject", isBomChange() ? "A" : "B");

        // Keyed by the change entry's id, which is the key addEntryRecord looks up.
        dataEntityMap.put(changeObjectEntry.getLong("entryid"), dataEntity);
    }

    /**
     * 添加生效范围处理记录体
     * @param dataMap 在制单据涉及的生产组织、生产订单、生产用料清单、工序计划单、工序转移单、物料账户等单据信息
     * @param changeObjectEntry BOM变更单或工艺路线变更单的分录实体
     * @param matchDimensionDef 匹配维度定义实体
     * @param changeType 变更类型
     * @return 生效范围处理记录（体）实体
     */
    public DynamicObject addEntryRecord(Map<String, Object> dataMap, DynamicObject changeObjectEntry,
                                        DynamicObject matchDimensionDef, String changeType) {
        // Finds the header record that initRecord built for this change entry. It returns null
        // when none exists, for example for entries in mode "C" or when initRecord was never
        // called.
        Long ecoBomEntryId = changeObjectEntry.getLong("entryid");
        DynamicObject headerRecord = dataEntityMap.get(ecoBomEntryId);
        if (headerRecord == null) {
            return null;
        }

        DynamicObject entryEntity = newEntry(headerRecord);
        // The dataMap keys used depend on the kind of change: stockentry.* keys for BOM component
        // rows and oprentryentity.* keys for route operation rows. Values are converted through
        // ConvertUtils.
        if (isBomChange()) {
            entryEntity.set("component_changetype", changeType);
            entryEntity.set("wbs", ConvertUtils.toLong(dataMap.get("wbs")));
            entryEntity.set("componentid", ConvertUtils.toLong(dataMap.get("id")));
            entryEntity.set("requiretime", ConvertUtils.toDate(dataMap.get("stockentry.demanddate")));
            entryEntity.set("componententryseq", ConvertUtils.toInteger(dataMap.get("stockentry.seq")));
            entryEntity.set("componentbillno", ConvertUtils.toString(dataMap.get("billno")));
            entryEntity.set("componententryid", ConvertUtils.toLong(dataMap.get("stockentry")));
            entryEntity.set("componentmaterial_id", ConvertUtils.toLong(dataMap.get("stockentry.materielmasterid")));
        } else {
            entryEntity.set("process_changetype", changeType);
            entryEntity.set("wbs", ConvertUtils.toLong(dataMap.get("wbs")));
            entryEntity.set("processplanid", ConvertUtils.toLong(dataMap.get("id")));
            entryEntity.set("processentryseq", ConvertUtils.toInteger(dataMap.get("oprentryentity.seq")));
            entryEntity.set("processbillno", ConvertUtils.toString(dataMap.get("billno")));
            entryEntity.set("processentryid", ConvertUtils.toLong(dataMap.get("oprentryentity")));
            entryEntity.set("processmaterial_id", ConvertUtils.toLong(dataMap.get("material")));
        }

        // The fields from here on are written for both BOM and route rows.
        entryEntity.set("matchdimensiondef_id", matchDimensionDef.getPkValue());

        entryEntity.set("workorderid", ConvertUtils.toLong(dataMap.get("orderid")));
        entryEntity.set("workorderno", ConvertUtils.toString(dataMap.get("orderno")));
        entryEntity.set("workordertype", ConvertUtils.toString(dataMap.get("ordertype")));
        entryEntity.set("workorderentryid", ConvertUtils.toLong(dataMap.get("orderentryid")));
        entryEntity.set("transactiontype", ConvertUtils.toLong(dataMap.get("transactiontypeid")));

        return entryEntity;
    }

    /**
     * 异常信息写入体上
     * @param dataMap 在制单据涉及的生产组织、生产订单、生产用料清单、工序计划单、工序转移单、物料账户等单据信息
     * @param changeObjectEntry BOM变更单或工艺路线变更单的分录实体
     * @param matchDimensionDef 匹配维度定义实体
     * @param exceptionMessage 异常信息
     */
    public void writeEntryExceptionMessage(Map<String, Object> dataMap, DynamicObject changeObjectEntry,
                                           DynamicObject matchDimensionDef, String exceptionMessage) {
        // Adds the row with an empty change type, then attaches the message. Nothing is written
        // when no header record exists for the entry.
        DynamicObject entryEntity = addEntryRecord(dataMap, changeObjectEntry, matchDimensionDef, "");
        if (entryEntity != null) {
            entryEntity.set("exceptionmsgs", wrapExceptionMessage(exceptionMessage));
        }
    }

    private String wrapExceptionMessage(String exceptionMessage) {
        // Keeps at most the first 2000 characters, so a 2500-character message is cut to its first
        // 2000. A null message throws NullPointerException.
        return exceptionMessage.length() > 2000
            ? exceptionMessage.substring(0, 2000) : exceptionMessage;
    }

}
