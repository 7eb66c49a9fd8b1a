/*
 * Work-station helpers of the BOM expansions: the '%'-joined material path of a row
 * ("longmaterialids"), and the split of child rows by the work centres and work stations chosen for
 * the expansion. A row is split by the work-station allocations of its BOM entry
 * (t_fmm_bomworkstation): one copy per allocation whose work centre and work station were chosen,
 * with workentryqty = allocated quantity x parent quantity / demand. Rows without allocations, and
 * all rows when no work centre or station was chosen, stay as they are.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class WorkStationSplitBusiness {

    /** The parent path ("" when null) followed by "%" and the row's entrymaterial_id, when it has one. */
    public static String genLongMaterialIds(String parentLongMaterialIds, Map<String, Object> row) {
        String parent = parentLongMaterialIds == null ? "" : parentLongMaterialIds;
        Long materialId = PlatformUtils.getLongValue(row, "entrymaterial_id");
        return PlatformUtils.isNullLong(materialId) ? parent : parent + "%" + materialId;
    }

    public static List<Map<String, Object>> splitWorkStation(List<Map<String, Object>> rows, Set<Long> workCenterSet,
            Map<Long, Set<Long>> workStationMap, BigDecimal demandCount, BigDecimal parentQty) {
        if (rows == null || rows.isEmpty() || workCenterSet == null || workCenterSet.isEmpty() || workStationMap == null
                || workStationMap.isEmpty()) {
            return rows;
        }
        Object[] entryIds = rows.stream().map(r -> BOMExpandConfigBusiness.getEntryId(r, "")).distinct().toArray();
        SqlBuilder sb = new SqlBuilder().append("select fentryid, fworkcenter, fworkstation, fworkentryqty from t_fmm_bomworkstation where ");
        sb.appendIn("fentryid", entryIds);
        Map<Long, List<Row>> allocations = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(WorkStationSplitBusiness.class.getName(), new DBRoute("scm"), sb)) {
            for (Row row : ds) {
                allocations.computeIfAbsent(row.getLong("fentryid"), k -> new ArrayList<>(4)).add(row);
            }
        }
        List<Map<String, Object>> retList = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            List<Row> rowAllocations = allocations.get(BOMExpandConfigBusiness.getEntryId(row, ""));
            if (rowAllocations == null) {
                retList.add(row);
                continue;
            }
            for (Row allocation : rowAllocations) {
                Long workCenter = allocation.getLong("fworkcenter");
                Set<Long> stations = workStationMap.get(workCenter);
                if (workCenterSet.contains(workCenter) && stations != null && stations.contains(allocation.getLong("fworkstation"))) {
                    Map<String, Object> copy = MMCUtils.mapCopy(row);
                    copy.put("workcenter", workCenter);
                    copy.put("workstation", allocation.getLong("fworkstation"));
                    copy.put("workentryqty", MMCUtils.multiplyAndDivide(allocation.getBigDecimal("fworkentryqty"), parentQty, demandCount));
                    retList.add(copy);
                }
            }
        }
        return retList;
    }
}
