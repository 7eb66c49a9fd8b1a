package kd.mmc.pdm.business.mftbom.bomsearch.ext;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * BOM批量查询过滤条件扩展接口
 */
public interface  IBomBatchSearchFilterExt {
	
	/**
	 * 设置正查组件基础过滤条件
	 */
	public boolean setForwardQueryFilterExt(Map<String, Object> paramMap,QFilter[] allDataFilter,QFilter[] globalDataFilter );
	
	/**
	 * 设置反查组件基础过滤条件
	 */
	public boolean setBackQueryFilterExt(Map<String, Object> paramMap,QFilter[] allDataFilter,QFilter[] matDataFilter,QFilter[] featureDataFilter);

}
