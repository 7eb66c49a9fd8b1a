package kd.mmc.pdm.business.mftbom.bomsearch.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

/**
 * 用于BOM正查组件业务扩展处理
 */
@SdkPublic(scriptName = "BOM展开接口")
public interface IBomForwardExpandExt {

    /**
     * 扩展点描述：在组织查询字段前，进行字段处理
     *
     * @param selectProperties 查询字段参数
     */
    public String getSelectItemsExt(String selectProperties);

    /**
     * 扩展点描述：在通用查询字段前，追加扩展字段
     *
     * @param selectProperties 查询字段参数
     */
    public String getShowTogeterItemsExt(String selectProperties);

    /***
     * 扩展点描述：处理第一层数据，用来做业务扩展，比如替代物料处理
     *
     * @param dataMapList 数据集
     * @param rowMeta     元数据
     * @param searchDate  查询日期
     */
    public List<Map<String, Object>> dealFirstLevelDataExt(List<Map<String, Object>> dataMapList, RowMeta rowMeta, Date searchDate);

    /**
     * 扩展点描述：进展下钻展开时，判断是否需要进行递归展开
     *
     * @param tmpRow     下钻数据行
     * @param searchDate 查询日期
     */
    public boolean isNextExpandExt(Row tmpRow, Date searchDate);

    /**
     * 扩展点描述：递归展开时，判断父项子项行数据结构是否可以进行关联
     *
     * @param row        父项结构数据行
     * @param childMap   子项结构数据
     * @param level      展开层
     * @param searchDate 查询日期
     */
    public boolean isParntAndChildMatch(Row row, Map<String, Object> childMap, int level, Date searchDate);

    /**
     * 扩展点描述：BOM正展完成后，在返回页面前
     *
     * @param dataSet  数据集
     * @param showType 展开明细类型
     * @return dataSet 数据集
     */
    public DataSet afterExpandExt(DataSet dataSet, String showType, Date searchDate);

}
