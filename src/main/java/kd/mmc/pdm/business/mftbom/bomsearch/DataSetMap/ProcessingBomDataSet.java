/*
 * Maps each row to the newRowMeta layout, converting every field to its declared type, and
 * replaces the child material through changemids. When the row's entry material id is a key in the
 * map, its "materialId&&configId" value is split, and the two parts go into the entry material
 * columns and entryConfigCode. Conversion failures either throw or are only logged, depending on
 * isConvertValueNoError.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.DataSetMap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.ResultAwarable;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProcessingBomDataSet extends MapFunction implements ResultAwarable {

    private static final Log logger = LogFactory.getLog(ProcessingBomDataSet.class);

    private final  RowMeta newRowMeta;

    /**
     * Keyed by the material id found in the row; each value must split on "&&" into exactly two
     * ids, otherwise the lookup yields 0.
     */
    private Map<Long, String> changemids = new HashMap<Long, String>(10);

    private final Boolean isConvertValueNoError;

    public final void setChangeMids(Map<Long, String> changeMids) {
        changemids = changeMids;
    }

    public ProcessingBomDataSet(RowMeta newRowMeta, Map<Long, String> changemids) {
        this.newRowMeta = newRowMeta;
        this.setChangeMids(changemids);
        this.isConvertValueNoError = false;
    }

    public ProcessingBomDataSet(RowMeta newRowMeta, Map<Long, String> changemids, Boolean isConvertValueNoError) {
        this.newRowMeta = newRowMeta;
        this.setChangeMids(changemids);
        this.isConvertValueNoError = isConvertValueNoError;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }

    /**
     * Example: with changemids {500 -> "100&&7"} and a row whose entrymaterialId is 500, the
     * result has 100 in entrymaterialId and entrymaterialname and 7 in entryConfigCode, whatever
     * the row held there.
     */
    @Override
    public Object[] map(Row row) {
        Object[] value = new Object[newRowMeta.getFields().length];
        Long configid = 0L;
        int configindex = -1;
        for (int i = 0; i < newRowMeta.getFields().length; i++) {
            Field field = newRowMeta.getField(i);
            String name = field.getName();
            int index = newRowMeta.getFieldIndex(name, false);
            // Both columns are looked up by the Long value they hold, and configid keeps the
            // result from the last of them visited, so a later miss resets it to 0.
            if ("entrymaterialId".equalsIgnoreCase(name) || "entrymaterialname".equalsIgnoreCase(name)) {
                Long cmatid = row.getLong(index);
                Long configmat = getConfigMatId(cmatid);
                configid = this.getConfigId(cmatid);
                // On a match the row's own value is skipped; without one, the column falls through
                // to normal conversion.
                if (configmat > 0) {
                    value[i] = configmat;
                    continue;
                }
            }
            if ("entryConfigCode".equalsIgnoreCase(name)) {
                configindex = index;
            }
            if (index >= 0) {
                try {
                    value[i] = newRowMeta.getField(index).getDataType().convertValue(row.get(index));
                } catch (Exception e) {
                    this.setErrLog(e.getMessage(), name);
                }
            }
        }
        // The configuration code is written after the loop because its column may come before the
        // material column; it is not applied when there is no entryConfigCode column.
        if (configid > 0 && configindex >= 0) {
            value[configindex] = configid;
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
            logger.error("conver", sb.toString());
        }
        else {
            throw new KDBizException(sb.toString());
        }
    }

    private Long getConfigMatId(Long varmatid) {
        return getConfigMatId(varmatid, 0);
    }

    private Long getConfigId(Long varmatid) {
        return this.getConfigMatId(varmatid, 1);
    }

    /**
     * An index of 0 selects the material part and 1 the configuration part; a missing key, a value
     * that does not split into two parts, or a part that fails to parse gives 0, and only the
     * parse failure is logged.
     */
    private Long getConfigMatId(Long varmatid, int index) {
        String matstring = changemids.get(varmatid);
        long res = 0;
        if (matstring != null) {
            String[] split = matstring.split("&&");
            try {
                if (split.length == 2) {
                    res = Long.parseLong(split[index]);
                }
            } catch (Exception e) {
                logger.error("getConfigMatId", e);
            }
        }
        return res;
    }

}
