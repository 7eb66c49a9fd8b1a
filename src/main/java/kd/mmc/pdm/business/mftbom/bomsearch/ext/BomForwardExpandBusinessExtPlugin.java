/*
 * Default IBomForwardExpandExt whose hooks change nothing. Selected fields, first-level rows and
 * the finished DataSet pass through as given.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 用于BOM正查组件业务扩展处理
 */
public class BomForwardExpandBusinessExtPlugin implements IBomForwardExpandExt {
	/**
	 * 处理查询字段参数
	 *
	 * @param selectProperties 查询字段参数
	 */
	public String getSelectItemsExt(String selectProperties) {
		return selectProperties;
	}

	public String getShowTogeterItemsExt(String selectProperties) {
		return selectProperties;
	}

	public List<Map<String, Object>> dealFirstLevelDataExt(List<Map<String, Object>> dataMapList, RowMeta rowMeta,
			Date searchDate) {
		return dataMapList;
	}

	public boolean isNextExpandExt(Row tmpRow, Date searchDate) {
		// Always true, so every drill-down row is expanded recursively.
		return true;
	}

	/**
	 * 增加业务判断
	 * 
	 * @param row
	 * @param childMap
	 * @param level
	 * @param searchDate
	 * @return
	 */
	public boolean isParntAndChildMatch(Row row, Map<String, Object> childMap, int level, Date searchDate) {
		// Always true, so every parent and child row pair is joined at every level.
		return true;
	}

	/**
	 * 扩展点描述：BOM正展完成后，在返回页面前
	 *
	 * @param dataSet  数据集
	 * @param showType 展开明细类型
	 * @return dataSet 数据集
	 */
	public DataSet afterExpandExt(DataSet dataSet, String showType, Date searchDate) {
		// Returns the same DataSet, so the page receives the expansion result exactly as built.
		return dataSet;
	}

}
