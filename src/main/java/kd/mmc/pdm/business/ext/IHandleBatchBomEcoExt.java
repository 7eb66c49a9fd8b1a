/*
 * Extension hook called after batch BOM change handling; returns a string result.
 */
package kd.mmc.pdm.business.ext;

public interface IHandleBatchBomEcoExt {
	/**
	 * <b>功能简述：</b> 处理批量生成bom工程变更扩展
	 * @param args
	 */
	String afterHandleBatchBOMEco(HandleBatchBomEcoArgs args);
}
