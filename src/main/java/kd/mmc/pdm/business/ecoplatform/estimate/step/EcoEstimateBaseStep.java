/*
 * State and helpers shared by the estimate steps and WriteECNAndBomExecImpl. A step is set up from
 * the calculation environment, or in a batch-task event from the run log alone: the run log is the
 * calculation log (its id is the log id) and refers to the plan program (planprogram), which holds
 * the batch settings. The data passed between steps lives in the estimate cache region of
 * EstimateUtils under per-log keys, in byte mode encoded as EstimateUtils.putCache stores it.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class EcoEstimateBaseStep {

    /** Time limit of a batch task, in ms. */
    public static final long TASKTIMEOUTLONG = 3600000L;

    private static final DistributeSessionlessCache CACHE =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(EstimateUtils.REDIS_PATCH);

    /** Route of the change BOM and estimate result tables. */
    protected final DBRoute scmDBRoute = DBRoute.of("scm");

    private DynamicObject runLog;

    /** Sets the step up from the environment; an empty result lets the step go on. */
    public String doWork(ExecutionEnv env, int index) {
        init(env);
        return "";
    }

    public void init(ExecutionEnv env) {
        init(env.getRunLog());
    }

    public void init(DynamicObject runLog) {
        this.runLog = runLog;
    }

    public long getLogId() {
        return runLog.getLong("id");
    }

    public DynamicObject getPlanProgram() {
        return runLog.getDynamicObject("planprogram");
    }

    public boolean isBatchCompute() {
        return getPlanProgram().getBoolean("batchcompute");
    }

    public int getWriteECNBatchCount() {
        return getPlanProgram().getInt("writeecnbatchcount");
    }

    public String getConsumerQueue() {
        return getPlanProgram().getString("consumerqueue");
    }

    public int getRedisTimeLong() {
        return EstimateUtils.getRedisTimeLong();
    }

    /** The cached text; null when the key holds nothing. */
    public String getCacheValue(String key) {
        String value = (String) CACHE.get(key);
        return EstimateUtils.getRedisByteMode() ? PlatformUtils.decode(value) : value;
    }

    /** The cached number; 0 when the key holds nothing. */
    public int getIntegerCacheValue(String key) {
        String value = getCacheValue(key);
        return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }

    public void setCacheValue(ExecutionEnv env, String key, String value, int timeout) {
        setCacheValue(env.getParams(), key, value, timeout);
    }

    /** Form for a batch-task event, which has the run's parameter map but no environment; the keys carry the log id. */
    public void setCacheValue(Map<String, String> envCacheMap, String key, String value, int timeout) {
        CACHE.put(key, EstimateUtils.getRedisByteMode() ? PlatformUtils.encode(value) : value, timeout);
    }

    /** Key of the requirement/supply keys of the run. */
    public String getReqSupCacheString() {
        return "ecoestimate_reqsupkeys_" + getLogId();
    }

    /** Key of the supply rows (a JSON array) of one requirement/supply key. */
    public String getSupplyCacheString(String reqSupKey) {
        return "ecoestimate_supply_" + getLogId() + "_" + reqSupKey;
    }

    public String getWriteECNErrorCountCacheString() {
        return "ecoestimate_writeecnerrorcount_" + getLogId();
    }

    /** Key of the change BOM entry ids whose following orders are switched. */
    public String getEffectOrderIdCacheString() {
        return "ecoestimate_effectorderids_" + getLogId();
    }

    /** The rows with each "entryentity.x" column named x. */
    public DataSet formatEntryEntity(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            int at = name.indexOf("entryentity.");
            fields[i] = new Field(at < 0 ? name : name.substring(at + "entryentity.".length()), fields[i].getDataType());
        }
        RowMeta rowMeta = new RowMeta(fields);
        return dataSet.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object[] map(Row row) {
                return RowUtil.toArray(row);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /** The fields of pdm_ecoestimate_result that the write-back reads. */
    public String getResultSelectPropertirs() {
        return "id, exceptionerror, entryrefno, entrygroupno, supplyentryid, billno, supplybillno, ecobomentryid,"
            + " estimatestatus, oldestimatestatus, initacttime, afteracttime, useqty, afteruseqty, entrymode, ecotype";
    }

    /** A result whose estimate ended in an error (exceptionerror) is not written back. */
    public boolean isExceptionError(DynamicObject result) {
        return result.getBoolean("exceptionerror");
    }

    /** Records the batch task on the run log. */
    public void addTaskLog(String taskId) {
        runLog.getDynamicObjectCollection("tasklog").addNew().set("taskid", taskId);
        SaveServiceHelper.save(new DynamicObject[] {runLog});
    }

    /** Sets the data amount of the step on the run log's step entry. */
    public void updateLogCount(int stepIdx, int dataAmount) {
        DynamicObjectCollection steps = runLog.getDynamicObjectCollection("stepentry");
        DynamicObject step = steps.stream().filter(e -> e.getInt("stepindex") == stepIdx).findFirst().orElseGet(() -> {
            DynamicObject added = steps.addNew();
            added.set("stepindex", stepIdx);
            return added;
        });
        step.set("dataamount", dataAmount);
        SaveServiceHelper.save(new DynamicObject[] {runLog});
    }
}
