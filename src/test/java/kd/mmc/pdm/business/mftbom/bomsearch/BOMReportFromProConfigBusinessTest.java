/*
 * Checks how BOMReportFromProConfigBusiness turns a configuration result in JSON into report rows
 * for one bill. The root node is dropped and each deeper node becomes a row. The first-level rows
 * are kept for getFirstDataSet. A bill whose status is failed yields no rows.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static kd.mmc.pdm.business.TestData.rows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

class BOMReportFromProConfigBusinessTest {
    /**
     * The columns read back from each row and joined with spaces for comparison.
     */
    private static final String[] ROW = {"level", "randomId", "materialId", "entrymaterialId", "commonused"};

    @Test
    void configurationTreeBecomesRowsBelowTheRoot() {
        // Bill 77 succeeded with the chain 1 → 2 → 3, where node 1 is the root with pid 0. Bill 78
        // failed.
        JSONObject ret = JSONObject.parseObject("{status:'success',data:{'77':{status:'success',treeentryentity:["
                + "{id:'1',pid:'0',entryseq:'1',pmaterial:0},"
                + "{id:'2',pid:'1',entryseq:'1.1',pmaterial:100,entrymaterial_id:200,entryqty:4},"
                + "{id:'3',pid:'2',entryseq:'1.1.1',pmaterial:200,entrymaterial_id:300,entryqty:6}]},"
                + "'78':{status:'failed',errorMsg:'不存在审核且可用的BOM。'}}}");
        RowMeta meta = new RowMeta(new Field[] {new Field("level", DataType.StringType), new Field("randomId", DataType.StringType),
                new Field("materialId", DataType.LongType), new Field("entrymaterialId", DataType.LongType),
                new Field("commonused", DataType.BigDecimalType)});
        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
        // Node 2 becomes level "1" with randomId "2". Node 3 becomes level "--2" with randomId
        // "2-3", its parent's id then its own, carrying quantity 6 from entryqty.
        assertEquals(List.of("1 2 100 200 4", "--2 2-3 200 300 6"), rows(business.parseToDataSetFromJson(meta, ret, 77L), ROW));
        // After the parse of bill 77, getFirstDataSet holds only the level-1 row.
        assertEquals(List.of("1 2 100 200 4"), rows(business.getFirstDataSet(), ROW));
        assertEquals(List.of(), rows(business.parseToDataSetFromJson(meta, ret, 78L, false), ROW));
    }
}
