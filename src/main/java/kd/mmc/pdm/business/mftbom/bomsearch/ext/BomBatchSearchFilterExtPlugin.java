/*
 * Default IBomBatchSearchFilterExt that adds no condition: both hooks leave the passed QFilter
 * arrays untouched and return true.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.ext;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * BOM批量查询过滤条件扩展实现
 */
public class BomBatchSearchFilterExtPlugin implements IBomBatchSearchFilterExt {
	/**
	 * 设置正查组件基础过滤条件
	 */
    @Override
    public boolean setForwardQueryFilterExt(Map<String, Object> paramMap,QFilter[] allDataFilter,QFilter[] globalDataFilter) {
        return true;
    }

    /**
     * 设置反查组件基础过滤条件
     */
    @Override
    public boolean setBackQueryFilterExt(Map<String, Object> paramMap,QFilter[] allDataFilter,QFilter[] matDataFilter,QFilter[] featureDataFilter) {
        return true;
    }
}
