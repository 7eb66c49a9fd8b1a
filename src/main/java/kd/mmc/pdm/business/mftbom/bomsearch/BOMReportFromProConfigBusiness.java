/*
 * Turns a BOM expansion result, returned as JSON for one configuration code, into Algo DataSet
 * rows whose columns follow a given RowMeta. initFieldOrm builds fieldMap, which maps each output
 * column name (most of them suffixed with no) to a key of a JSON tree entry.
 * parseToDataSetFromJson walks the treeentryentity array from getTreeEntry, skips the root node,
 * fills each row through fieldMap and derives the level text with getNewLevel. As a side effect it
 * stores the rows directly under the root in firstDataSet, so getFirstDataSet is meaningful only
 * after a parse call on the same instance.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class BOMReportFromProConfigBusiness {
	private static final Log logger = LogFactory.getLog(BOMReportFromProConfigBusiness.class);
	/**
	 * Maps each output column name to a JSON entry key; RowMeta columns with no mapping stay null
	 * in each row.
	 */
	private Map<String, String> fieldMap;
	/**
	 * Must be set before initFieldOrm runs, because the routing columns are mapped only when it is
	 * true.
	 */
	private boolean isExpandByRouteBom = false;
	/**
	 * Holds the rows whose parent is the root node and is rebuilt by each parse call; after a
	 * parse it is always a DataSet, empty when nothing was found.
	 */
	private DataSet firstDataSet;
	
	public BOMReportFromProConfigBusiness(String no) {
		 initFieldOrm(no);
	}
	
	public BOMReportFromProConfigBusiness(String no,boolean isExpandByroutebom) {
		// Assigned before initFieldOrm so that the route-BOM columns get mapped.
		isExpandByRouteBom = isExpandByroutebom;
		initFieldOrm(no);
	}
	
	public DataSet parseToDataSetFromJson(RowMeta rowMeta,JSONObject retObj,long configCode) {
		// Defaults to throwing when the configuration code reports failure, including the no-BOM
		// case.
		return parseToDataSetFromJson( rowMeta, retObj, configCode, true);
	}
	
	@SdkDeprecated
	public DataSet parseToDataSetFromJson(RowMeta rowMeta,JSONObject retObj,long configCode,boolean throwNotBomError) {
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		String[] names = rowMeta.getFieldNames();

		// 隐藏错误信息，使得界面或客户端不用进行异常处理
		JSONArray treeentryentity = getTreeEntry(retObj,configCode,throwNotBomError);
		if (treeentryentity == null) {
			// 找不到BOM是正常的，应无异常，所以返回空集合
			this.setFirstDataSet(null, rowMeta);
			return builder.build();
		}
		// Returns null when no entry has pid "0", in which case firstLevelData stays empty.
		String firstLevelNodeId=getFirstLevelId(treeentryentity);
		List<Object[]> firstLevelData=new ArrayList();
		for (int i = 0; i < treeentryentity.size(); i++) {
			JSONObject treeEntryObj = treeentryentity.getJSONObject(i);
			// The root node itself is not output; only its descendants become rows.
			if ("0".equals(treeEntryObj.getString("pid"))) {
				continue;
			}
			Object[] objArray = new Object[names.length];
			String level = "";
			String pid = treeEntryObj.getString("pid");
			// Columns are filled in RowMeta order, so the computed level is visible to randomId
			// only when "level" comes earlier in the RowMeta; otherwise level is still empty.
			for (int k = 0; k < names.length; k++) {
				String fieldName = names[k];
				if (this.fieldMap.get(fieldName) != null) {
					// Only the exact names "level" and "randomId" get special handling. With a
					// non-empty no, the suffixed randomId column has no exact match and receives
					// the raw entry id through the map.
					if ("level".equals(fieldName)) {
						String levelSeq = treeEntryObj.getString(this.fieldMap.get(fieldName));
						level = getNewLevel(levelSeq);
						objArray[k] = level;
					} else if ("randomId".equals(fieldName)) {
						String id = treeEntryObj.getString("id");
						// A level without '-' marks a first-level child, which keeps its own id;
						// deeper rows prefix the parent id, e.g. pid "A", id "B" and level "--2"
						// give "A-B".
						if (level.indexOf('-') < 0) {
							objArray[k] = id;
						} else {
							objArray[k] = pid + "-" + id;
						}
					} else {
						objArray[k] = treeEntryObj.get(this.fieldMap.get(fieldName));
					}
				}
			}
			if(firstLevelNodeId!=null&&!"".equals(firstLevelNodeId)) {
				// The same array is appended to both builders, so first-level rows appear both in
				// the full result and in firstDataSet.
				if(firstLevelNodeId.equals(pid))firstLevelData.add(objArray);
			}
			builder.append(objArray);
		}
		this.setFirstDataSet(firstLevelData, rowMeta);
		return builder.build();
	}
	
	// 获取展开BOM的第一层节点id
	public String getFirstLevelId(JSONArray treeentryentity) {
		String firstLevelNodeId =null;
		for (int i = 0; i < treeentryentity.size(); i++) {	
			JSONObject treeEntryObj = treeentryentity.getJSONObject(i);
			// If several entries have pid "0", the last one wins.
			if("0".equals(treeEntryObj.getString("pid"))){
				firstLevelNodeId= treeEntryObj.getString("id");
			}
		}
		return firstLevelNodeId;
	}
	
	public JSONArray getTreeEntry(JSONObject retObj,long configCode,boolean throwNotBomError) {
		if (retObj == null) {
			return null;
		}
		String status = retObj.getString("status");
		// A failed overall status, missing data or a missing entry for the code all yield null,
		// which the caller treats as an empty result.
		if ("failed".equals(status)) {
			return null;
		}
		JSONObject data = retObj.getJSONObject("data");
		if (data == null || data.isEmpty()) {
			return null;
		}
		// Entries in data are keyed by the configuration code written as a decimal string.
		JSONObject obj = data.getJSONObject(String.valueOf(configCode));
		if (null == obj) {
			return null;
		}
		String configCodeStatus = obj.getString("status");
		if ("failed".equals(configCodeStatus)) {
			String errorMsg = obj.getString("errorMsg");
			// When throwNotBomError is false, only the localized no-audited-and-available-BOM
			// message is swallowed; any other failure is still thrown.
			if (!throwNotBomError) {
				String msgTig = ResManager.loadKDString("不存在审核且可用的BOM。", "BOMReportFromProConfigBusiness_01", "mmc-pdm-business", new Object[0]);
				if (errorMsg.indexOf(msgTig) >= 0) {
					// 避免因成品物料找不到BOM报错，走异常过程。。
					return null;
				}
			}
			KDBizException e = new KDBizException(errorMsg);
			// The exception carries the errorMsg text and the stack trace stored under
			// "StackTrace" in the response.
			e.setStackTrace((StackTraceElement[])obj.get("StackTrace"));
			throw e;
		}
		return obj.getJSONArray("treeentryentity");
	}
	
	public String getNewLevel(String levelSeq) {
		String retStr = "";
		if (levelSeq != null && !("".equals(levelSeq))) {
			// Splits on literal dots. Each part beyond the second adds "--", and the number is the
			// part count minus one: "1.2.3" has three parts and gives "--2", "1.2" gives "1", and
			// "1" gives "0".
			String[] levelSeqArray = levelSeq.split("[.]");
			int length = levelSeqArray.length;
			StringBuilder sb = new StringBuilder();
			if (length > 2) {
				for (int i = 3; i <= length; i++) {
					sb.append("--");
				}
			}
			retStr = sb.append((length - 1) + "").toString();
		} else {
			// Null or empty input is returned unchanged.
			return levelSeq;
		}
		return retStr;
	}

	public final void initFieldOrm(String no) {
		this.fieldMap = new HashMap(100);
		// These keys carry no suffix, so they match RowMeta columns named exactly level,
		// copentrytype, headoutputpercent and isauxbom whatever no is.
		this.fieldMap.put("level", "entryseq");
		this.fieldMap.put("copentrytype", "copentrytype");
		this.fieldMap.put("headoutputpercent", "headoutputpercent");
		this.fieldMap.put("isauxbom", "isauxbom");
		// Several output columns can read the same JSON key: bomlevel and level both read
		// entryseq, and materialId, materialname and productMaterialId all read pmaterial. Only
		// the unsuffixed level column is converted by getNewLevel.
		this.fieldMap.put("bomlevel" + no, "entryseq");
		this.fieldMap.put("materialId" + no, "pmaterial");
		this.fieldMap.put("materialname" + no, "pmaterial");
		this.fieldMap.put("bomVer" + no, "pversion");
		this.fieldMap.put("auxproperty" + no, "pauxproperty");
		this.fieldMap.put("entrymaterialId" + no, "entrymaterial_id");
		this.fieldMap.put("entrymaterialname" + no, "entrymaterial_id");
		this.fieldMap.put("entrymaterialattr" + no, "entrymaterialattr");
		this.fieldMap.put("entryversion" + no, "entryversion");
		this.fieldMap.put("entryConfigCode" + no, "configcode");
		this.fieldMap.put("entryunit" + no, "entryunit");
		this.fieldMap.put("entryqtynumerator" + no, "entryqtynumerator");
		this.fieldMap.put("entryqtydenominator" + no, "entryqtydenominator");
		this.fieldMap.put("entryunitqty" + no, "entryunitqty");
		this.fieldMap.put("commonused" + no, "entryqty");
		this.fieldMap.put("convertrate" + no, "convertrate");
		this.fieldMap.put("entryqtytype" + no, "entryqtytype");
		this.fieldMap.put("entryauxproperty" + no, "entryauxproperty");
		this.fieldMap.put("randomId" + no, "id");
		this.fieldMap.put("entry_Id" + no, "superbomentryid");
		this.fieldMap.put("productMaterialId" + no, "pmaterial");
		this.fieldMap.put("number" + no, "number");
		this.fieldMap.put("entryinvaliddate" + no, "entryinvaliddate");
		this.fieldMap.put("entryvaliddate" + no, "entryvaliddate");
		this.fieldMap.put("entrytype" + no, "entrytype");
		this.fieldMap.put("createorg" + no, "createorg");
		this.fieldMap.put("pcommonused" + no, "parentqty");
		this.fieldMap.put("entryscraprate" + no, "entryscraprate");
		this.fieldMap.put("entryfixscrap" + no, "entryfixscrap");
		this.fieldMap.put("entryisjumplevel" + no, "entryisjumplevel");
		this.fieldMap.put("entryisreplace" + no, "entryisreplace");
		this.fieldMap.put("entryreplaceplan" + no, "entryreplaceplan");
		this.fieldMap.put("entryisreplaceplanmm" + no, "entryisreplaceplanmm");
		this.fieldMap.put("entryreplacegroup" + no, "entryreplacegroup");
		this.fieldMap.put("reppriority" + no, "reppriority");
		this.fieldMap.put("entryreplacestra" + no, "entryreplacestra");
		this.fieldMap.put("entryreplacemethod" + no, "entryreplacemethod");
		this.fieldMap.put("entryrepbynum" + no, "entryrepbynum");
		this.fieldMap.put("entrygrouprepclass" + no, "entrygrouprepclass");
		this.fieldMap.put("entrykittingrepclass" + no, "entrykittingrepclass");
		this.fieldMap.put("entryreplaceratio" + no, "entryreplaceratio");
		this.fieldMap.put("entrybyratio" + no, "entrybyratio");
		this.fieldMap.put("wbs" + no, "wbs");
		this.fieldMap.put("topWbsId" + no, "topWbsId");
		this.fieldMap.put("featuretype" + no, "featuretype");
		this.fieldMap.put("featuretypename" + no, "featuretypename");
		this.fieldMap.put("varmaterialid" + no, "varmaterialid");
		this.fieldMap.put("entryvarmaterialid" + no, "entryvarmaterialid");
		if(isExpandByRouteBom) {
			this.fieldMap.put("routeid" + no, "routeId");
			this.fieldMap.put("promaterdtbid" + no, "promaterdtbid");
			this.fieldMap.put("promaterdtbentryid" + no, "promaterdtbentryid");
			this.fieldMap.put("operationdesc" + no, "operationdesc");
			this.fieldMap.put("operationno" + no, "operationno");
			this.fieldMap.put("processparent" + no, "processparent");
			this.fieldMap.put("processentryid" + no, "processentryid");
		}
		// id maps to superbomid, the BOM the entry belongs to, while randomId maps to the entry's
		// own id.
		this.fieldMap.put("id" + no, "superbomid");
	}

	public DataSet getFirstDataSet() {
		return firstDataSet;
	}

	public void setFirstDataSet(List<Object[]> dataArray,RowMeta rowMeta) {
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		// Null or empty input still builds an empty DataSet, so firstDataSet is never null after
		// this call.
		if (dataArray != null && !dataArray.isEmpty()) {
			for (int i = 0; i < dataArray.size(); i++) {
				Object[] objArray = dataArray.get(i);
				builder.append(objArray);
			}
			this.firstDataSet = builder.build();
			return;
		}
		this.firstDataSet = builder.build();
	}

	public void setFieldMap(Map<String, String> fieldMap) {
		// Replaces the mapping used by later parse calls; the map built in the constructor,
		// including its route columns, is discarded.
		this.fieldMap = fieldMap;
	}

	public Map<String, String> getFieldMap() {
		return fieldMap;
	}
}
