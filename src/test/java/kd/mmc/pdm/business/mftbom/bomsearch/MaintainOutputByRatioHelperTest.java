package kd.mmc.pdm.business.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MaintainOutputByRatioHelperTest {

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    private static DynamicObject save(String entity, Object... props) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < props.length; i += 2) {
            o.set((String) props[i], props[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void percentTypeRowsAreScaledByTheCoProductRatios() {
        Date now = new Date();
        long percentType = (Long) save("mpdm_bomtype", "ispercent", true).getPkValue();
        long otherType = (Long) save("mpdm_bomtype", "ispercent", false).getPkValue();
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        for (Object[] c : new Object[][] {{20, -1, 1}, {10, -9, -2}}) {
            DynamicObject cop = bom.getDynamicObjectCollection("copentry").addNew();
            cop.set("outputpercent", new BigDecimal(c[0].toString()));
            cop.set("copentryvaliddate", new Date(now.getTime() + (Integer) c[1] * 86_400_000L));
            cop.set("copentryinvaliddate", new Date(now.getTime() + (Integer) c[2] * 86_400_000L));
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
        String[] names = {"bomId", "type", "outputratio", "entryqtynumerator", "entryqtydenominator", "commonused"};
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], i < 2 ? DataType.LongType : DataType.BigDecimalType);
        }
        DataSetBuilder rows = Algo.create("test").createDataSetBuilder(new RowMeta(fields));
        for (long type : new long[] {percentType, otherType}) {
            rows.append(new Object[] {bom.getPkValue(), type, new BigDecimal("80"), new BigDecimal("2"), BigDecimal.ONE, new BigDecimal("2")});
        }
        TreeMap<Integer, Object> allocate = new TreeMap<>(Map.of(1, true));
        List<String> result = new ArrayList<>();
        for (Row r : MaintainOutputByRatioHelper.execute(rows.build(), Map.of("isallocatepercent", allocate), new BigDecimal("3"), now)) {
            result.add((r.getLong("type") == percentType) + " " + r.getBigDecimal("entryqtynumerator").stripTrailingZeros().toPlainString()
                    + " " + r.getBigDecimal("commonused").stripTrailingZeros().toPlainString());
        }
        result.sort(null);
        assertEquals(List.of("false 2 2", "true 2.5 7.5"), result);
    }
}
