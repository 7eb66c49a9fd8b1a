/*
 * Default IBomBackExpandExt that leaves every extension point neutral. Field strings, first-level
 * rows and the final DataSet come back unchanged, and both yes/no hooks return true.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 用于BOM反查组件业务扩展处理
 */
public  class BomBackExpandBusinessExtPlugin implements IBomBackExpandExt{
	/**
     * 处理查询字段参数
     *
     * @param selectProperties 查询字段参数
     */
    public  String getSelectItemsExt(String selectProperties){
        return selectProperties;
    }
    
	public  String getShowTogeterItemsExt(String selectProperties){
        return selectProperties;
    }

	public  List<Map<String, Object>>  dealFirstLevelDataExt(List<Map<String, Object>> dataMapList, RowMeta rowMeta, Date searchDate){
        return dataMapList;
    }
	
	public boolean isNextExpandExt(Row tmpRow, Date searchDate) {
		// Always true, so recursion is never stopped here; per the interface, false would keep
		// this row from expanding further.
		return true;
	}
    /**
     *  增加业务判断
     * @param row
     * @param childMap
     * @param level
     * @param searchDate
     * @return
     */
	public boolean isParntAndChildMatch(Row row, Map<String, Object> childMap, int level,Date searchDate) {
		// Always true, so every child stays linked to its parent during the reverse search.
		return true;
	}
	
	public DataSet afterExpandExt(DataSet dataSet, String showType, Date searchDate){
		return dataSet;
	}

}
