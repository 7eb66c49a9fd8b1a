/*
 * Maps each BOM query row to a new row in the newRowMeta layout, converting every field to its
 * declared type, and then maps material ids back through changemids. For the child (entry) side
 * and the parent side separately, the material id and configuration code from the row are joined
 * as "materialId&&configId" and compared with the map's values. On a match, the map key replaces
 * the material and name columns, the configuration code becomes 0, and the original material moves
 * to the var-material column.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.DataSetMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.ResultAwarable;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProcessingBomBackDataSet extends MapFunction implements ResultAwarable {

    private static final Log logger = LogFactory.getLog(ProcessingBomBackDataSet.class);

    private final  RowMeta newRowMeta;

    /**
     * Keys are the ids written back into the material columns, and values are
     * "materialId&&configId" strings that getVarMatId compares against; the setter swaps in the
     * caller's map by reference.
     */
    private Map<Long, String> changemids = new HashMap<Long, String>(10);

    /**
     * When true, a failed field conversion is only logged and that field stays null; when false,
     * the whole mapping stops with a KDBizException.
     */
    private final Boolean isConvertValueNoError;

    /**
     * When true, getVarMatId matches on the material id alone and ignores the configuration code.
     */
    private final Boolean isNothaveConfig;

    public final void setChangeMids(Map<Long, String> changeMids) {
        changemids = changeMids;
    }

    public ProcessingBomBackDataSet(RowMeta newRowMeta, Map<Long, String> changemids) {
        this.newRowMeta = newRowMeta;
        this.setChangeMids(changemids);
        this.isConvertValueNoError = false;
        this.isNothaveConfig = false;
    }


    public ProcessingBomBackDataSet(RowMeta newRowMeta, Map<Long, String> changemids, boolean isNothaveConfig) {
        this.newRowMeta = newRowMeta;
        this.setChangeMids(changemids);
        this.isConvertValueNoError = false;
        this.isNothaveConfig = isNothaveConfig;
    }

    public ProcessingBomBackDataSet(RowMeta newRowMeta, Map<Long, String> changemids, boolean isNothaveConfig, Boolean isConvertValueNoError) {
        this.newRowMeta = newRowMeta;
        this.setChangeMids(changemids);
        this.isNothaveConfig = isNothaveConfig;
        this.isConvertValueNoError = isConvertValueNoError;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }


    /**
     * Each field is read from the row at the position it has in newRowMeta, so the input row must
     * share that layout. Example: with changemids {500 -> "100&&7"} and a row whose
     * entrymaterialId is 100 and entryConfigCode is 7, the result has 500 in entrymaterialId and
     * entrymaterialname, 0 in entryConfigCode and 100 in entryvarmaterialId.
     */
    @Override
    public Object[] map(Row row) {
        Object[] value = new Object[newRowMeta.getFields().length];
        Long configid = 0L;
        Long configMatid = 0L;
        Long pconfigid = 0L;
        Long pconfigMatid = 0L;
        for (int i = 0; i < newRowMeta.getFields().length; i++) {
            Field field = newRowMeta.getField(i);
            String name = field.getName();
            int index = newRowMeta.getFieldIndex(name, false);
            // 取子件业务物料
            if ("entrymaterialId".equalsIgnoreCase(name)) {
                configMatid = row.getLong(index);
            }
            // 获取子件配置
            if ("entryConfigCode".equalsIgnoreCase(name)) {
                configid = row.getLong(index);
            }
            // 取上级业务物料
            if ("materialId".equalsIgnoreCase(name)) {
                pconfigMatid = row.getLong(index);
            }
            // 取上级配置
            if ("configCode".equalsIgnoreCase(name)) {
                pconfigid = row.getLong(index);
            }

            if (index >= 0) {
                try {
                    value[i] = newRowMeta.getField(index).getDataType().convertValue(row.get(index));
                } catch (Exception e) {
                    this.setErrLog(e.getMessage(), name);
                }
            }
        }
        // A result of 0 means no match, so the converted values stay as they are.
        Long varMatId = getVarMatId(configMatid, configid);
        if (varMatId > 0) {
            for (int i = 0; i < newRowMeta.getFields().length; i++) {
                Field field = newRowMeta.getField(i);
                String name = field.getName();
                if ("entrymaterialId".equalsIgnoreCase(name) || "entrymaterialname".equalsIgnoreCase(name)) {
                    value[i] = varMatId;
                }
                if ("entryConfigCode".equalsIgnoreCase(name)) {
                    value[i] = 0L;
                }
                if ("entryvarmaterialId".equalsIgnoreCase(name)) {
                    value[i] = configMatid;
                }
            }
        }
        // The parent side is checked independently of the child result, so either side, both or
        // neither may be swapped.
        Long pvarMatId = getVarMatId(pconfigMatid, pconfigid);
        if (pvarMatId > 0) {
            for (int i = 0; i < newRowMeta.getFields().length; i++) {
                Field field = newRowMeta.getField(i);
                String name = field.getName();
                if ("materialId".equalsIgnoreCase(name) || "materialname".equalsIgnoreCase(name)) {
                    value[i] = pvarMatId;
                }
                if ("configCode".equalsIgnoreCase(name)) {
                    value[i] = 0L;
                }
                if ("varmaterialId".equalsIgnoreCase(name)) {
                    value[i] = pconfigMatid;
                }
            }
        }
        return value;
    }

    private void setErrLog(String errmsg, String fieldname) {
        StringBuilder sb = new StringBuilder();
        sb.append("convert error field:[");
        sb.append(fieldname);
        sb.append(']');
        sb.append(errmsg);
        if (isConvertValueNoError) {
            logger.error("conver",sb.toString());

        }
        else {
            throw new KDBizException(sb.toString());
        }
    }

    /**
     * Returns the first key whose value matches, or 0 when none does; if several entries match,
     * the key returned depends on the map's iteration order.
     */
    private Long getVarMatId(Long configmatid, Long configid) {
        // 可配置属性还原业务物料
        Iterator<Map.Entry<Long, String>> iterator = changemids.entrySet().iterator();
        // Here the value only has to begin with "materialId&&", so any configuration after the
        // separator matches, and the material id is not checked for being positive.
        if (isNothaveConfig) {
            StringBuilder vals = new StringBuilder();
            vals.append(configmatid);
            vals.append("&&");
            while (iterator.hasNext()) {
                Map.Entry<Long, String> entry = iterator.next();
                if (entry.getValue().startsWith(vals.toString())) {
                    return entry.getKey();
                }
            }
        } else if (configmatid > 0) {
            StringBuilder vals = new StringBuilder();
            vals.append(configmatid);
            vals.append("&&");
            vals.append(configid);
            while (iterator.hasNext()) {
                Map.Entry<Long, String> entry = iterator.next();
                if (entry.getValue().equalsIgnoreCase(vals.toString())) {
                    return entry.getKey();
                }
            }
        }
        return 0L;
    }

}
