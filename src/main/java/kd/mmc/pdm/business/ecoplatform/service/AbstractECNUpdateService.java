/*
 * Shared helpers for engineering change update services; execUpdate here only returns null. The
 * helpers build operation options, resolve a control strategy, load objects by id, test entry mode
 * codes, generate numbers, and submit then audit new bills, deleting them again if either step
 * fails. Entry ids are remapped after a bill is copied: cacheOldEntryIdMap must run on the source
 * bill before copying, and reSetNewEntryIdByRef must run after the copy has primary keys. Both key
 * rows by entry name plus 1-based position, so old and new rows are paired only by their order.
 */
package kd.mmc.pdm.business.ecoplatform.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * <b>功能简述：</b> 工程变更通用工具类
 */
public class AbstractECNUpdateService implements IECNUpdateService {

    private static final Log log = LogFactory.getLog(AbstractECNUpdateService.class);

    public String execUpdate(DynamicObject ecnBill) {
        return null;
    }

    /**
     * A fresh option set is built on each call. It skips warnings and interaction, turns strict
     * validation and logging on, and turns WF off. Every operation in submitAndAuditData uses it.
     */
    public OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("needlog", String.valueOf(true));
        operateOption.setVariableValue("WF", String.valueOf(false));
        return operateOption;
    }

    /**
     * Resolves the strategy in three steps: the strategy kept for the organisation, then the
     * entity's defaultctrlstrategy, then "5". For example, with no organisation strategy and no
     * default object, the result is "5".
     */
    public String getDefaultCt(String entityNumber, String orgId) {
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityNumber, orgId);
        if (StringUtils.isEmpty(ctrlStrategy)) {
            DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityNumber);
            // 没有按组织维护的控制策略，也没有维护默认控制策略，按默认5全组织处理
            if (defCtrlStrDO == null) {
                ctrlStrategy = "5";
            } else {
                ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
            }
        }
        return ctrlStrategy;
    }


    /**
     * Returns an empty map without loading anything when PlatformUtils.isNullSet accepts idSet.
     */
    public Map<Long, DynamicObject> queryDynamicObjectMap(Set<Long> idSet, String entityNumber) {
        Map<Long, DynamicObject> maps = new HashMap<>(16);
        if (PlatformUtils.isNullSet(idSet)) {
            return maps;
        }
        // The new object is only used to obtain the entity type for load.
        DynamicObject typeHolder = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        DynamicObject[] objects = BusinessDataServiceHelper.load(idSet.toArray(), typeHolder.getDynamicObjectType());
        for (DynamicObject object : objects) {
            maps.put(object.getLong("id"), object);
        }
        return maps;
    }


    /**
     * Entry modes are single-letter codes compared exactly: "A" is add, "E" is disable and "C" is
     * the after-change row. A null or empty field gives false for all three.
     */
    public boolean isAddMode(DynamicObject ecoEntry, String entryModeField) {
        return "A".equals(ecoEntry.getString(entryModeField));
    }

    public boolean isDisableMode(DynamicObject ecoEntry, String entryModeField) {
        return "E".equals(ecoEntry.getString(entryModeField));
    }

    public boolean isChangeAfterMode(DynamicObject ecoEntry, String entryModeField) {
        return "C".equals(ecoEntry.getString(entryModeField));
    }

    /**
     * Returns the first entry whose primary key, read as Long, equals oldEntryId. Returns null
     * when there is no match, including when oldEntryId is null.
     */
    public DynamicObject getEntryById(DynamicObjectCollection entryColl, Long oldEntryId) {
        for (DynamicObject entry : entryColl) {
            Long entryId = (Long) entry.getPkValue();
            if (entryId.equals(oldEntryId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * pkId must not be null, since equals is called on it. Returns null when no object has that
     * id.
     */
    public DynamicObject findFromList(List<DynamicObject> addList, Long pkId) {
        for (DynamicObject rt : addList) {
            if (pkId.equals(rt.getLong("id"))) {
                return rt;
            }
        }
        return null;
    }

    /**
     * @param ecoDynamicObjectMap 工程变更单map集合
     */
    public void saveEcoDynamicObject(Map<Long, DynamicObject> ecoDynamicObjectMap) {
        // Sends all map values to the database in one update call. An empty map makes no call.
        List<DynamicObject> updateList = new ArrayList<>(16);
        for (Map.Entry<Long, DynamicObject> entrys : ecoDynamicObjectMap.entrySet()) {
            updateList.add(entrys.getValue());
        }
        if (!PlatformUtils.isNullList(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
    }

    /**
     * 传递对象主键
     *
     * @param bill 对象主键为0
     */
    public void setPrimaryKey(DynamicObject bill) {
        // The id comes from a sequence on the entity type's own DB route, so it is drawn from the
        // store the bill belongs to.
        IDataEntityType type = bill.getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        seqReader.autoSetPrimaryKey(new Object[]{bill}, type);
    }

    /**
     * Manufacturing BOMs carry two entry collections, entry and copentry. Every other bill is
     * treated as having processentry only.
     */
    public void reSetNewEntryIdByRef(DynamicObject ecoBom, Map<String, Long> oldCacheMap,
                                     DynamicObject newBill) {
        if ("pdm_mftbom".equals(newBill.getDataEntityType().getName())) {
            // 获得该单据下所有分录值
            setNewEntryIdRefByEntry(ecoBom, oldCacheMap, newBill, "entry");
            setNewEntryIdRefByEntry(ecoBom, oldCacheMap, newBill, "copentry");
        } else {
            setNewEntryIdRefByEntry(ecoBom, oldCacheMap, newBill, "processentry");
        }
    }

    /**
     * Rewrites the change bill's entry reference field from the old entry ids to the new ones.
     * Example: if the cache holds entry1→101 and the copied bill's first row has id 901, the map
     * gets 101→901, and any change row whose field is 101 becomes 901.
     */
    private void setNewEntryIdRefByEntry(DynamicObject ecoBom, Map<String, Long> oldCacheMap,
                                         DynamicObject newBill, String entityEntry) {
        // 复制后新分录与旧分录对照表
        Map<Long, Long> oldAndNewMap = new HashMap<>(64);

        // 获得该单据下所有分录值
        DynamicObjectCollection coll = newBill.getDynamicObjectCollection(entityEntry);

        for (int i = 0; i < coll.size(); i++) {
            String keys = entityEntry + (i + 1);
            Long newEntryId = (Long) coll.get(i).getPkValue();
            // 复制的原分录Id
            Long oldEntryId = oldCacheMap.get(keys);
            // Rows whose cached id is null or 0 are skipped, so they never overwrite a reference.
            if (!(oldEntryId == null) && !oldEntryId.equals(0L)) {
                oldAndNewMap.put(oldEntryId, newEntryId);
            }
        }

        // 遍历工程变更单BOM分录修改变更后分录Id
        DynamicObjectCollection ecoColl = ecoBom.getDynamicObjectCollection(entityEntry);
        String field = getNewEntryIdFieldByEntity(ecoBom, entityEntry);
        for (int i = 0; i < ecoColl.size(); i++) {
            DynamicObject ecoEntry = ecoColl.get(i);
            Long oldEntryId = ecoEntry.getLong(field);

            Long newEntryId = oldAndNewMap.get(oldEntryId);
            // Change rows with no mapped new id keep their current value.
            if (!(newEntryId == null) && !newEntryId.equals(0L)) {
                ecoEntry.set(field, newEntryId);
            }
        }
    }

    /**
     * Maps each change bill type and entry collection to the field that stores the new entry id.
     * Returns an empty string for any pairing not listed.
     */
    private String getNewEntryIdFieldByEntity(DynamicObject ecoBom, String entityEntry) {
        if ("pdm_ecobom".equals(ecoBom.getDataEntityType().getName())) {
            if ("entry".equals(entityEntry)) {
                return "bomentry";
            } else if ("copentry".equals(entityEntry)) {
                return "newcopentryid";
            }
        } else {
            if ("processentry".equals(entityEntry)) {
                return "newprocessentryid";
            }
        }
        return "";
    }

    public Map<String, Long> cacheOldEntryIdMap(DynamicObject bill) {

        Map<String, Long> cacheMap = new HashMap<>(64);
        if ("pdm_mftbom".equals(bill.getDataEntityType().getName())) {
            cacheOldEntryIdMap(bill, "entry", cacheMap);
            cacheOldEntryIdMap(bill, "copentry", cacheMap);
        } else {
            cacheOldEntryIdMap(bill, "processentry", cacheMap);
        }

        return cacheMap;
    }

    /**
     * Keys are the collection name followed by the 1-based row number, for example "copentry1".
     * This keeps the entry and copentry rows of one bill apart in the shared map.
     */
    public void cacheOldEntryIdMap(DynamicObject bill, String entityEntry,
                                   Map<String, Long> cacheMap) {
        DynamicObjectCollection coll = bill.getDynamicObjectCollection(entityEntry);
        for (int i = 0; i < coll.size(); i++) {
            String keys = entityEntry + (i + 1);
            cacheMap.put(keys, (Long) coll.get(i).getPkValue());
        }
    }

    /**
     * Uses the caller-supplied number at position seq when it exists and is not empty. Otherwise
     * it builds the prefix plus the id. Example: with {"A1"}, seq 0 gives "A1"; seq 1 with prefix
     * "BOM" and id 901 gives "BOM901".
     */
    public String getNewNumber(String[] newNumbers, int seq, Long newid, String prefix) {
        int size = newNumbers == null ? 0 : newNumbers.length;
        String number = "";
        if (newNumbers != null && (seq + 1) <= size) {
            number = newNumbers[seq];
        }
        if (StringUtils.isEmpty(number)) {
            number = prefix + String.valueOf(newid);
        }
        return number;
    }

    public void submitAndAuditData(List<DynamicObject> addList, String entityNumber,
                                   String ecnBillNo) {
        // All bills are submitted in one batch. Only the primary keys that succeeded go on to
        // audit.
        OperationResult operationResult =
            SaveServiceHelper.saveOperate("submit", entityNumber,
                addList.toArray(new DynamicObject[addList.size()]), getOperateOption());
        String errorMsg = PlatformUtils.getErrorMsg(operationResult);
        List<Object> submitSuccessPkList = operationResult.getSuccessPkIds();
        if (!StringUtils.isEmpty(errorMsg)) {
            if (!PlatformUtils.isNullList(submitSuccessPkList)) {
                // 出现错误时，将提交成功的多余数据删除掉
                try (TXHandle h = TX.requiresNew()) {
                    DeleteServiceHelper.delete(entityNumber,
                        new QFilter[] {new QFilter("id", "in", submitSuccessPkList)});
                }
            }
            throw new KDBizException(new ErrorCode("submitAndAuditData", genMsg(ecnBillNo, errorMsg)), new Object[0]);
        }
        // Audit is skipped when nothing was submitted successfully.
        if (submitSuccessPkList != null && !submitSuccessPkList.isEmpty()) {
            operationResult = OperationServiceHelper.executeOperate("audit", entityNumber,
                submitSuccessPkList.toArray(), getOperateOption());
            errorMsg = PlatformUtils.getErrorMsg(operationResult);
            if (!StringUtils.isEmpty(errorMsg)) {
                // 出现错误时，将提交成功的多余数据删除掉
                try (TXHandle h = TX.requiresNew()) {
                    DeleteServiceHelper.delete(entityNumber,
                        new QFilter[] {new QFilter("id", "in", submitSuccessPkList)});
                }
                throw new KDBizException(new ErrorCode("submitAndAuditData", genMsg(ecnBillNo, errorMsg)), new Object[0]);
            }
        }
    }

    /**
     * 生成带工程变更单号的提示信息
     *
     * @param ecnBillNo 工程变更单号
     * @param msg       提示信息
     */
    public String genMsg(String ecnBillNo, String msg) {
        // The localized template takes the bill number as %1$s and the message as %2$s.
        return String.format(
            ResManager.loadKDString("工程变更单“%1$s”：%2$s。",
                "AbstractECNUpdateService_1", "mmc-pdm-business", new Object[0]),
            ecnBillNo, msg);
    }
}
