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
public interface IBomBackExpandExt {

    /**
     * 扩展点描述：在组织查询字段前，进行字段处理
     * @param selectProperties 查询字段参数
     */
    public String getSelectItemsExt(String selectProperties);
    
    /**
     * 扩展点描述：在通用查询字段前，追加扩展字段
     * @param selectProperties 查询字段参数
     */
	public String getShowTogeterItemsExt(String selectProperties);
	
    /***
     * 扩展点描述：处理第一层数据，用来做业务扩展，比如替代物料处理
     * @param dataMapList
     * @param rowMeta
     * @param searchDate
     * @return
     */
	public List<Map<String, Object>> dealFirstLevelDataExt(List<Map<String, Object>> dataMapList, RowMeta rowMeta, Date searchDate);

	/**
	 * 扩展点：进行下一层递归判断，如果返回false，则不递归展开
	 * @param tmpRow
	 * @param searchDate
	 * @return
	 */
	public boolean isNextExpandExt(Row tmpRow,Date searchDate);
	
	/**
     *  扩展点：增加业务判断，如果返回false，则不关联该子件，反查到上层
     * @param row
     * @param childMap
     * @param level
     * @param searchDate
     * @return
     */
	public boolean isParntAndChildMatch(Row row,  Map<String, Object> childMap, int level, Date searchDate);
	
	/**
	 * 展开结束扩展点
	 * @param dataSet
	 * @return
	 */
	public DataSet afterExpandExt(DataSet dataSet, String showType, Date searchDate);

}
