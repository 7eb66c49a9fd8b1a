/*
 * Builds the list of "source as alias" select expressions used to compare two BOMs side by side,
 * where left and right columns are told apart by the suffix passed as no. getSelectField starts
 * from getDefaultField, appends the static addFieldList, then removes fields switched off in a
 * JSON string, and finally removes those in the static delFieldList. The added and deleted lists
 * are static and shared by every caller, so addField and delField must be called before
 * getSelectField for their values to apply. Each getDefaultField call returns a new list.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BOMCompareFieldSetBusiness {
	/**
	 * No longer filled: getDefaultField builds a new list on each call, so concurrent callers and
	 * a list returned earlier are not changed by a later call.
	 */
	public static List<String> defaultFieldList=new ArrayList<>(128);// 默认字段
	/**
	 * Field names that getSelectField appends in both the "f as f" and "f+no as f" forms; addField
	 * replaces its whole content.
	 */
	public static List<String> addFieldList=new ArrayList<>(128);// 需要增加字段
	/**
	 * Field names that getSelectField removes after the JSON-driven removals; delField replaces
	 * its whole content.
	 */
	public static List<String> delFieldList=new ArrayList<>(128);// 需要删除字段
	private static final Log logger = LogFactory.getLog(BOMCompareFieldSetBusiness.class);// 日志类
	
	
	/**
     * 获取 默认字段选择 。
     * @param no
     * @param showType
     * @return List<String>
     */
	public static List<String> getDefaultField(String no,String showType){
		
		List<String> defaultFieldList = new ArrayList<>(128);
		defaultFieldList.add("bomlevel" + no + " as bomlevel");// 阶层index
		defaultFieldList.add("entrymaterialId" + no + " as entrymaterialId");// 子项物料index
		defaultFieldList.add("entrymaterialattr" + no + " as entrymaterialattr");// 物料属性index
		defaultFieldList.add("entryversion" + no + " as entryversion");// 子项物料版本index
		defaultFieldList.add("entryunit" + no + " as entryunit");// 单位index
		defaultFieldList.add("entryqtytype" + no + " as entryqtytype");// 用量类型index
		defaultFieldList.add("entryisreplace" + no + " as entryisreplace");// 可替代index
		defaultFieldList.add("copentrytype" + no + " as copentrytype");// 分配类型index
		// The standard usage and output ratio pairs are fixed left/right columns and ignore no.
		defaultFieldList.add("commonused as commonusedleft");// 标准用量(左)index
		defaultFieldList.add("commonused1 as commonusedright");// 标准用量(右)index
		defaultFieldList.add("outputpercent as outputratioleft");// 产出率(左)index
		defaultFieldList.add("outputpercent1 as outputratioright");// 产出率(右)index
		// The suffix fallback applies only to isAdapt. With a non-empty no the alias reads the
		// unsuffixed entrymaterialId; otherwise no becomes "1" and it reads entrymaterialId1. The
		// fields added above keep the no value as it was passed in.
		if(!"".equals(no) && no != null) {
			defaultFieldList.add("entrymaterialId" + " as isAdapt");// 适配
		}
		else {
			no = "1";
			defaultFieldList.add("entrymaterialId" + no + " as isAdapt");// 适配
		}
		// The remaining left/right columns are plain names without an alias and are never
		// suffixed.
		defaultFieldList.add("varmaterialid");// 左变体物料
		defaultFieldList.add("varmaterialid1");// 右变体物料
		defaultFieldList.add("number");//左父物料编码
		defaultFieldList.add("number1");//右父物料编码
		defaultFieldList.add("id");//左挂接BOMid
		defaultFieldList.add("id1");//右挂接BOMid
		defaultFieldList.add("productMaterialId");//左父项物料
		defaultFieldList.add("productMaterialId1");//右父项物料
		
		return defaultFieldList;
	}
	
	/**
     * 获取 字段选择 。
     * @param no
     * @param showType
     * @return List<String>
     */
	public static List<String> getSelectField(String no,String showType){
		return getSelectField( no, showType, "");
	}
	
	/**
     * 获取 字段选择(带解析JSON数据至需要删除的List) 。
     * @param no
     * @param showType
     * @param DeleteFieldString
     * @return List<String>
     */
	public static List<String> getSelectField(String no,String showType,String DeleteFieldString){
		
		// Order matters: removals run after additions, so a field named both in addFieldList and
		// among the deletions ends up absent.
		List<String> defaultList=getDefaultField( no, showType);
		if (addFieldList != null && !addFieldList.isEmpty()) {
			defaultList=addNewField(defaultList, addFieldList, no);
		}
		
		// 将需删除的字段导出至LIST
		List<String> deletFieldInJson = getDeletFieldInJson(DeleteFieldString);
		// Example: DeleteFieldString {"wbs":false} with no "2" removes "wbs as wbs" and "wbs2 as
		// wbs" if either was added.
		if(!deletFieldInJson.isEmpty()) {
			defaultList=delOldField(defaultList, deletFieldInJson, no);
		}
		
		if (delFieldList != null && !delFieldList.isEmpty()) {
			defaultList=delOldField(defaultList, delFieldList, no);
		}
		return defaultList;
	}
	
	/**
     * 解析字符串至JSON,并将需要删除的字段导出。
     * @param jsondeleteField
     * @return List<String>
     */
	public static List<String> getDeletFieldInJson(String jsondeleteField) {
		List<String> delListtmp = new ArrayList<String>(10);
		if (jsondeleteField != null && !jsondeleteField.isEmpty()) {
			// 将字符串解析成JSON
			JSONObject jsonObj = null;
			try {
				jsonObj = JSONObject.parseObject(jsondeleteField);
				Set<Map.Entry<String, Object>> entrySet = jsonObj.entrySet();
				for (Map.Entry<String, Object> entry : entrySet) {
					String key = entry.getKey();
					// 值为false的字段需要删除
					Boolean keep = Boolean.parseBoolean(entry.getValue().toString());
					// Any value whose text is not "true" (ignoring case) counts as false, so
					// {"wbs":false,"unit":true,"x":"no"} yields [wbs, x].
					if (keep == false) {
						delListtmp.add(key);
					}
				}
			} catch (Exception e) {
				// Malformed JSON or a null value ends parsing here, and keys collected before the
				// failure are still returned; an empty or null input yields an empty list.
				logger.error("getSelectField:" + e.getMessage());
			}
		}
		return delListtmp;
	}
	
	/**
     * 将新增加字段单独处理方法
     * @param defaultList
     * @param newList
     * @param no
     * @return List<String>
     */
	public static List<String> addNewField(List<String> defaultList,List<String> newList,String no){
		if (newList == null || newList.isEmpty()) {
			return defaultList;
		}
		
		for (int i = 0; i < newList.size(); i++) {
			String field=newList.get(i);// 字段名
			
			// Each field is added in two forms; for example, field "wbs" with no "2" gives "wbs as
			// wbs" and "wbs2 as wbs". The contains checks keep a repeated name from being added
			// twice.
			if(!defaultList.contains(field + " as "+ field)) {
				defaultList.add(field + " as "+ field);
			}
			if (!defaultList.contains(field + no + " as "+ field)) {
				defaultList.add(field + no + " as "+ field);
			} 
		}
		return defaultList;
	}
	
	/**
     * 将不需要字段从默认字段删除
     * @param defaultList
     * @param delList
     * @param no
     * @return List<String>
     */
	public static List<String> delOldField(List<String> defaultList,List<String> delList,String no){
		if (delList == null || delList.isEmpty()) {
			return defaultList;
		}
		for (int i = 0; i < delList.size(); i++) {
			String field=delList.get(i);// 字段名
			 // Removes only the first exact match of each form, so a default entry is removed only
			 // when its text equals one of the two forms, e.g. "bomlevel as bomlevel" when no is
			 // empty.
			 defaultList.remove(field + " as "+ field);
			 defaultList.remove(field + no + " as "+ field);
		}
		return defaultList;
	}
	
	/**
	 * 设置需要增加的字段
	 * @param addList 
	 */
	public static void addField(List<String> addList) {
		// The class's own list is emptied and filled with the caller's fields; the caller's list
		// is neither changed nor kept, so its later changes do not show through.
		addFieldList.clear();
		addFieldList.addAll(addList);		
	}
	
	/**
	 * 设置需要删除的字段
	 * @param delList 
	 */
	public static void delField(List<String> delList) {
		// Same rule as addField: the class's own list is emptied and filled with the caller's
		// fields.
		delFieldList.clear();
		delFieldList.addAll(delList);		
	}
	
	/**
	 * @return delFieldList 
	 */
	public static List<String> getDelField() {
		return delFieldList;		
	}
	
	/**
	 * @param jsonDeleteField
	 * @return List<String>
	 */
	public static List<String> getDelField(String jsonDeleteField) {
		return getDeletFieldInJson(jsonDeleteField);		
	}
}
