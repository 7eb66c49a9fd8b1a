/*
 * Writes a material replacement plan back into a manufacturing BOM. updateBom holds a per-BOM
 * distributed lock while it loads the BOM, checks it against the plan, and then adds, re-applies
 * or removes the plan on the chosen component rows. Adding marks each chosen row with the plan's
 * attributes. It then inserts replacement-material rows right after the last chosen row, with
 * quantities computed as fractions from the plan and the BOM row, then scaled and reduced as the
 * replacement configuration says. Each inserted row can be adjusted by an extension: either a
 * class named in a parameter or a registered plugin. The steps here change only the loaded object,
 * and saveBom is reached only after every step has succeeded.
 */
package kd.mmc.pdm.business.mftbom.replace;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;
import kd.mmc.fmm.business.replace.ReplacePlanBaseBusiness;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.replace.BomReplaceConsts;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * @Description: 物料替代方案业务处理类(BOM单据反写)
 */
public class ReplacePlanUpdateBomBusiness extends ReplacePlanBaseBusiness{
	private static final Log log = LogFactory.getLog(ReplacePlanUpdateBomBusiness.class);

	/**
	 * 物料替代方案处理单据反写
	 *
	 * @param bomId          BOM单据主键
	 * @param bomEntryIdSet  BOM单据待处理分录的id
	 * @param replaceGroupNo 替代组号
	 * @param replacePlanId  替代方案主键
	 * @param updateType 单据反写的操作类型(A-新增,B/D-修改,其他-删除)
	 * @return 执行结果
	 */
	public JSONObject updateBom(Long bomId, Set<Long> bomEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType) {
		// bomEntryIdSet must not be null, because it is dereferenced here before the lock is
		// taken. The method returns a result object built by buildResultData rather than throwing:
		// failures, including caught exceptions, come back as a false result with a message.
		log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:bomId="+bomId+",replaceGroupNo ="+replaceGroupNo+",replacePlanId = "+replacePlanId+",bomEntryIdSet="+bomEntryIdSet.toString());
		DynamicObject replacePlan = getReplacePlan(replacePlanId);
		String msg = "";
		String msg_tag = "";
		JSONObject resultData = buildResultData("", true, "");
		// The key includes the BOM id, so calls for the same BOM run one at a time while calls for
		// different BOMs do not block each other. The finally block releases the lock on every
		// return path, including the early validation returns.
		String lockKeys = "mmc.pdm.materialreplaceplanUpdate_" + bomId;
        DLock lock = DLock.create(lockKeys, lockKeys);
        lock.lock();
        try {
			DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
			String repPlanNum = replacePlan == null ? "" : replacePlan.getString("number");
			log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:bom.number="+bom.getString("number") +",bom.status ="+bom.getString("status") +",replacePlan.number = "+repPlanNum);
			
			DynamicObject bomRepConfig = getBomRepConfig();//运算相关参数(点乘点的分子分母,乘点后的求公约数方式,乘点后要配置的小数位数。),时间带出(生效日期,失效日期),是否运算生效
			log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:updateType="+updateType);
			// Header validation runs only for add and modify. The delete path skips it and instead
			// requires a non-null plan further down.
			if ("A".equals(updateType) || "B".equals(updateType)
					|| "D".equals(updateType) ) {
				msg = checkBomAndReplacePlan(replacePlan, bom);
				if(!StringUtils.isEmpty(msg)) {
					return buildResultData(msg, false, msg);
				}
			}
			
			if ("A".equals(updateType)) {//新增
				// A negative priority means none of the plan's main-material priority groups
				// matched the selected rows. Otherwise the value chooses which priority group
				// addBomReplacePlan uses.
				int priority = checkIsFullMatch(bomEntryIdSet, replacePlan, "A");
				if (priority < 0) {
					//未匹配到替代方案下的主物料，不参与反写处理。
					msg = ResManager.loadKDString("BOM组件分录上的替代主料与本方案的不匹配，无法新增替代。",
							"ReplacePlanUpdateBomBusiness_06", "mmc-pdm-business", new Object[0]);
					return buildResultData(msg, false, msg);
				}
				resultData = addBomReplacePlan(bom,bomEntryIdSet, replaceGroupNo, replacePlan,
						bomRepConfig,priority);
			} else if ("B".equals(updateType) || "D".equals(updateType)) {//修改
				// A modify needs the plan currently on the selected rows, because that plan is
				// removed before the new one is applied.
				DynamicObject oldReplacePlan = getOldReplacePlan(bom, bomEntryIdSet);
				
				if (oldReplacePlan == null) {
					msg = ResManager.loadKDString("BOM组件分录上无替代方案，请刷新后处理。",
							"ReplacePlanUpdateBomBusiness_10", "mmc-pdm-business", new Object[0]);
					return buildResultData(msg, false, msg);
				}
				
				// The old plan is removed before the new match is checked. If the check below
				// fails, the method returns before saveBom, so the removal is never saved. The
				// returned map is kept so that resetEntryId can run once the new rows exist.
				Map<String, Long> entryIdOldMap = deleteEntryReplacePlan(bom, replaceGroupNo, oldReplacePlan, bomRepConfig, bomEntryIdSet);
				int priority = checkIsFullMatch(bomEntryIdSet, replacePlan, "A");
				if (priority <0) {
					//未匹配到替代方案下的主物料，不参与反写处理。
					msg = ResManager.loadKDString("BOM组件分录上的主物料与本替代方案的主物料不匹配，不进行更新处理。",
							"ReplacePlanUpdateBomBusiness_03", "mmc-pdm-business", new Object[0]);
					return buildResultData(msg, false, msg);
				}

				resultData = addBomReplacePlan(bom,bomEntryIdSet, replaceGroupNo, replacePlan,bomRepConfig,priority);//当前新的满足条件
				// This runs after addBomReplacePlan so that the newly inserted rows exist when the
				// old entry ids are handed back.
				resetEntryId(bom, replaceGroupNo, replacePlan, bomRepConfig, entryIdOldMap);
				log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:priority="+priority);
			} else {
				if (replacePlan == null) {
					msg = ResManager.loadKDString("BOM组件分录上无替代方案，请移至编辑界面再进行操作。",
							"ReplacePlanUpdateBomBusiness_17", "mmc-pdm-business", new Object[0]);
					return buildResultData(msg, false, msg);
				}
				deleteEntryReplacePlan(bom, replaceGroupNo, replacePlan, bomRepConfig, bomEntryIdSet);
			}
			// addBomReplacePlan may have already changed some rows in memory before it reported an
			// error. Returning here keeps those partial changes from being saved.
			if (isError(resultData)) {//后端消息处理之后
				return resultData;
			}

			// An empty string from saveBom means success. In that case the result from the add
			// step is returned unchanged.
			msg = saveBom(bom);
			if (StringUtils.isEmpty(msg)) {
				return resultData;
			}
			return buildResultData(msg, false, msg);
        }catch(Exception e) {
        	log.error(e);
			// The caller gets the short exception text as the message and the full text in the
			// second field.
			msg = getSimpleExceptionString(e);
			msg_tag = getExceptionString(e);
			return buildResultData(msg, false, msg_tag);
        }finally{
            lock.unlock();
		}
	}
	
	/**
	 * 更新是新增
	 * @param bom
	 * @param replaceGroupNo
	 * @param replacePlan
	 * @param bomRepConfig
	 * @param priority
	 * @return
	 */
	private JSONObject addBomReplacePlan(DynamicObject bom, Set<Long> bomEntryIdSet,  String replaceGroupNo, DynamicObject replacePlan,
			  DynamicObject bomRepConfig, int priority) {
		// This fails before touching any row if the plan's materials do not pass
		// checkMaterialValidData. After that, every BOM row is renumbered from 1, and only rows
		// whose id is in bomEntryIdSet are marked. The last marked row, in collection order,
		// becomes the anchor: the replacement rows are inserted after it, and its quantity and the
		// matched main-material fraction from the last replace-main row feed the calculation.
		String checkMaterialMsg = checkMaterialValidData(replacePlan,bom);
		if(checkMaterialMsg.length()>0) {
			return buildResultData(checkMaterialMsg, false, checkMaterialMsg);
		}
		boolean isAdvRep = isAdvanceRep();
		DynamicObjectCollection bomEntryColl = bom.getDynamicObjectCollection("entry");

		String errorString = "";
		
		DynamicObjectCollection mmEntryColl = getReplacePlanMMEntry(replacePlan);//主料
		DynamicObjectCollection repEntryColl = getReplacePlanRMEntry(replacePlan);//替代料
		Map<Long, DynamicObject> rep2mainMap = new HashMap<>(mmEntryColl.size());
		// In advanced mode the replacement collection is rebuilt for the chosen priority.
		// rep2mainMap is filled so that each replacement row id maps to its main-material entry.
		// Outside advanced mode the map stays empty and addBomEntry receives null, which it only
		// reads in advanced mode.
		if (isAdvRep) {
			repEntryColl = rebuildRepMatEntryColl(replacePlan, priority, rep2mainMap);
		}
	
		//对主料进行分组
		Map<Integer, List<DynamicObject>> priorityMap = buildPriorityDataSet(mmEntryColl);
		ORM orm = ORM.create();
		
		boolean isOpt = isEntryOpt(bom);//是否可选
		DynamicObject bomEntry = null;
		BigDecimal bomMole = BigDecimal.ZERO;
		BigDecimal bomDone = BigDecimal.ZERO;
		BigDecimal mole = BigDecimal.ZERO;
		BigDecimal deno = BigDecimal.ZERO;
		DynamicObject replacePlanMMEntry = null;
		Object extPluginObject = getExtPlugin();
		PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin  = genExtPluginxy();
		// This holds one replacement entry per replacement priority. That entry acts as the
		// group's reference row when fractions are computed.
		Map<Integer, DynamicObject> repPriorityMap = getRepEntrtPriorityMap(repEntryColl, isAdvRep);
		List<DynamicObject> mainList = priorityMap.get(priority);
		DynamicObject bomEntryReplacePlanMMRow = null;
		Map<String, DynamicObject> replacePlanMMEntryMap = getReplacePlanMainMaterialKeys(mainList, bomRepConfig);
		for (int i = 0; i < bomEntryColl.size(); i++) {
			bomEntryColl.get(i).set("seq", i + 1);
			Long bomEntryId = bomEntryColl.get(i).getLong("id");
	        if (!bomEntryIdSet.contains(bomEntryId)) {
				continue;
			}
			bomEntry = bomEntryColl.get(i);
			DynamicObject bomReplacePlan = bomEntry.getDynamicObject("entryreplaceplan");
			replacePlanMMEntry = getReplacePlanMMEntryByEntry(bomEntry,replacePlanMMEntryMap,bomRepConfig);//根据物料-#-生产属性-#-替代属性的方式,在主料map中查询对应的一行替代主料分录的数据
			DynamicObject materialMaster = bomEntry.getDynamicObject("entrymaterialid");
			boolean isReplaceMM = false;
			if (replacePlanMMEntry != null) {
				// Only a matched row that checkIsReplace accepts is stored as the replace-main
				// row. Only such a row supplies the BOM and plan fractions used later.
				isReplaceMM = checkIsReplace(replacePlanMMEntry, mainList, isAdvRep);
				if (isReplaceMM) {
					bomEntryReplacePlanMMRow = bomEntry;// 此存在替代主料的行需要新增替代件的值，这里做暂存处理
				}
			}
			
			// If any selected row already carries a plan, the whole call fails. Rows visited
			// before it may already be changed in memory, but nothing is saved.
			if (bomReplacePlan != null) {
				String msg = ResManager.loadKDString("BOM组件分录已进行替代处理，请刷新后重新操作。",
						"ReplacePlanUpdateBomBusiness_11", "mmc-pdm-business", new Object[0]);
				return buildResultData(msg, false, msg);
			}

			// A selected row whose material key has no counterpart in the chosen priority group
			// fails the call. The message names the BOM, the row's sequence and the row's
			// material.
			if (replacePlanMMEntry == null) {// 不存在替代主料数据
				errorString = String.format(ResManager.loadKDString("BOM编码：%1$s第“%2$s”行组件分录物料“%3$s”，无法在替代方案“%4$s”中找到对应的主物料数据，请检查数据。\u00a0",
						"ReplacePlanUpdateBomBusiness_01", "mmc-pdm-business", new Object[0]), bom.getString("number"),
						bomEntry.get("seq"), materialMaster.getString("number"),
						replacePlan.getString("number"));
				return buildResultData(errorString, false, errorString);
			}
			
			// In advanced mode the main-material flag comes from the plan row's isreplace value;
			// otherwise it comes from the checkIsReplace result.
			bomEntry.set("entryisreplaceplanmm",isAdvRep ? replacePlanMMEntry.get("isreplace") : isReplaceMM);//是否替代主料
			bomEntry.set("entryreplaceplan", replacePlan);//替代方案
			bomEntry.set("entryreplacegroup", replaceGroupNo);//替代组号
			bomEntry.set("entryisreplace", Boolean.FALSE);// 是否替代方案
			bomEntry.set("reppriority", replacePlanMMEntry.get("priority"));//替代优先级

			//替代策略优化:添加替代策略维度---单据体
			bomEntry.set("entryreplacestra", replacePlan.get("replacestra"));//替代策略
			bomEntry.set("entryreplacemethod",isAdvRep ?replacePlanMMEntry.get("entryreplacemethod") : replacePlan.get("replacemethod"));//替代方式
			bomEntry.set("entryrepbynum", isAdvRep ? replacePlanMMEntry.get("repbynum") : Boolean.valueOf(false));//按序号替代
			bomEntry.set("entrygrouprepclass",isAdvRep ?replacePlanMMEntry.get("grouprepclass") : "");//成组替代类别代码
			bomEntry.set("entrykittingrepclass",isAdvRep ?replacePlanMMEntry.get("kittingrepclass") : "");//齐套替代类别代码
			bomEntry.set("entryreplaceratio", replacePlanMMEntry.get("replaceratio"));// 替代比例
			bomEntry.set("entrybyratio", isAdvRep ? replacePlanMMEntry.get("entrybyratio") : replacePlan.get("byratio"));

			// These four values are overwritten on every qualifying row, so only the last
			// replace-main row's numerator and denominator and its plan fractions reach the
			// calculation.
			if (isReplaceMM) {
				bomMole = bomEntry.getBigDecimal("entryqtynumerator");//分录分子
				bomDone = bomEntry.getBigDecimal("entryqtydenominator");//分录分母
				mole = replacePlanMMEntry.getBigDecimal("mole");
				deno = replacePlanMMEntry.getBigDecimal("deno");
				
			}
			
		}
		// If no selected row qualified as replace-main, bomDone is still zero. The method then
		// reports success after marking the rows, without inserting any replacement rows.
		if (replacePlanMMEntry == null || bomEntry == null || bomDone.compareTo(BigDecimal.ZERO) <= 0) {
			return buildResultData("", true, "");
		}
		
		int addIndex = 0;//新增插入索引值
		// seq is 1-based, so inserting at index bomSeq places the first new row right after the
		// anchor. For example, an anchor at seq 3 (index 2) gets new rows at indexes 3, 4 and so
		// on, one per inserted row, because addIndex grows.
		int bomSeq = bomEntry.getInt("seq");//序号
		
		boolean isTimeCarried = bomRepConfig.getBoolean("istimecarried");
		DynamicObject repEntryKey;
		BigDecimal repMainmole;
		BigDecimal repMaindeno;
		BigDecimal pointNum;
		BigDecimal newMainMole;
		BigDecimal newMainDone;
		for(Map.Entry<Integer, DynamicObject> repEntrys:repPriorityMap.entrySet()) {//按优先级
			int repPriorityKey = repEntrys.getKey();
			repEntryKey = repEntrys.getValue();
			
			repMainmole = getReplaceMaterialEntryMole(repEntryKey);
			repMaindeno = getReplaceMaterialEntryDeno(repEntryKey);
			
			//计算最终的替代顶尖件的分子、分母
			Fraction newFraction = MMCUtils.replaceMultiply(repMainmole, bomMole, deno, repMaindeno, bomDone, mole);//（物料替代方案顶尖主料分子×BOM顶尖主料分母）/ （替代分母（物料替代方案赋值）×点乘分子）
			newMainMole = newFraction.getMole();
			newMainDone = newFraction.getDone();
			BigDecimal repmole;
			BigDecimal repdeno;
			BigDecimal commomDivisor;
			BigDecimal upFz;
			BigDecimal upFm;
			BigDecimal newMole;
			BigDecimal newDone;
			// Every replacement entry that shares this priority gets its own inserted row, in the
			// order of repEntryColl.
			for(int j = 0 ; j < repEntryColl.size() ; j++) {//按优先级,从替代件中找
				DynamicObject repEntry = repEntryColl.get(j);
				int repPriority = repEntry.getInt("reppriority");//替代优先级
				if (repPriorityKey != repPriority) {//第二步匹配替代件优先级相等的行
					continue;
				}
				repmole =  getReplaceMaterialEntryMole(repEntry);//替代件分子
				repdeno =  getReplaceMaterialEntryDeno(repEntry);//替代件分母
				upFz = BigDecimal.ZERO;//最新的分子
				upFm = BigDecimal.ONE;//最新的分母
				// The group's reference entry takes the combined fraction directly. It is scaled
				// by the configured multiplier to clear decimals and then divided by the common
				// divisor. For example, a multiplier of 10 and a divisor of 5 turn 1.5/2 into
				// 15/20 and then 3/4.
				if (repEntry.getPkValue().equals(repEntryKey.getPkValue())) {//第一步，主料跟替代主料一对一处理
					pointNum = getMultiplyNumber(newMainMole, newMainDone, bomRepConfig);
					newMainMole = MMCUtils.multiply(newMainMole, pointNum);
					newMainDone = MMCUtils.multiply(newMainDone, pointNum);
					commomDivisor = getCommomDivisor(newMainMole, newMainDone, bomRepConfig);
					newMainMole = MMCUtils.divide(newMainMole, commomDivisor);
					newMainDone = MMCUtils.divide(newMainDone, commomDivisor);
					upFz = newMainMole;
					upFm = newMainDone;
				} else {//第三步,替代主料与替代件一对多
					// Other entries in the same priority group get a fraction derived from the
					// group's fraction and from their own and the reference entry's numerators and
					// denominators. That fraction is then scaled and reduced in the same way.
					Fraction repFraction = MMCUtils.replaceMultiplyAndDivide(newMainMole, repmole, repMainmole, newMainDone, repdeno, repMaindeno);
					newMole = repFraction.getMole();
					newDone = repFraction.getDone();
					pointNum = getMultiplyNumber(newMole, newDone, bomRepConfig);
					newMole = MMCUtils.multiply(newMole, pointNum);
					newDone = MMCUtils.multiply(newDone, pointNum);
					commomDivisor = getCommomDivisor(newMole, newDone, bomRepConfig);
					newMole = MMCUtils.divide(newMole, commomDivisor);
					newDone = MMCUtils.divide(newDone, commomDivisor);
					upFz = newMole;
					upFm = newDone;
				}

				// mainObj is looked up by the replacement row id and is only non-null in advanced
				// mode. The iscalculate flag passed here lets addBomEntry discard the computed
				// fraction.
				addBomEntry(bom, bomEntry, replacePlan, repEntry,rep2mainMap.get(repEntry.getLong("id")),  upFz , upFm, bomSeq + addIndex,
						bomRepConfig.getBoolean("iscalculate"), isTimeCarried, orm, isOpt, extPluginObject,bomEntryReplacePlanMMRow,newExtPlugin,isAdvRep);
				addIndex++;
			}
		}

		return buildResultData("", true, "");
	}
	
	/**
	 * 修改过程中验证有效替代方案
	 * @param bom
	 * @param bomentryidset
	 * @return
	 */
	private DynamicObject getOldReplacePlan(DynamicObject bom,Set<Long> bomentryidset) {
		// The old plan is read from the BOM's component rows that are in the selected id set.
		DynamicObjectCollection entryColl = bom.getDynamicObjectCollection("entry");
		return getOldReplacePlan(entryColl, bomentryidset);
	}

	/**
	 * A row counts as optional only when the BOM type's config type is "A", the header material
	 * exists with config property "3", and the option control is "A". A null option control is
	 * treated as an empty string and never matches.
	 */
	private boolean isEntryOpt(DynamicObject bom) {
			DynamicObject bomType = bom.getDynamicObject("type");
			String optionCtl = bom.get("optioncontrol") == null ? "" : bom.getString("optioncontrol");
			DynamicObject matObj = bom.getDynamicObject("materialid");
			String configType = bomType.getString("configtype");
			if ("A".equals(configType) && matObj != null) {
				String configProp = matObj.getString("configproperties");
				if ("3".equals(configProp) && "A".equals(optionCtl)) { // 配置属性为配置件且配置类型为配置件
					return true;
				}
			}
		return false;
	}

	private String saveBom(DynamicObject bom) {
		DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
		// Rows are renumbered from 1 before saving, because inserting replacement rows leaves the
		// sequence values out of order.
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			entry.set("seq", i+1);
		}
		String status = bom.getString("status");
		log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_saveBom:status="+status);
		// A BOM in status "A" goes through the full save operation with validation turned off, and
		// that operation's error text is returned. Any other status is written directly: the BOM's
		// org cache is refreshed, and for status "C" cost data is synced as well.
		if ("A".equals(status)) {
			OperateOption option = getOperateOption();
			option.setVariableValue("ignoreValidation", "true");
    		OperationResult saveResult = OperationServiceHelper.executeOperate(
    				"save", "pdm_mftbom", new DynamicObject[] { bom }, option);
    		if (saveResult.getAllErrorOrValidateInfo() != null) {
    			String errorString = getErrorMsg(saveResult);
    			if (!StringUtils.isEmpty(errorString)) {
    				return String.format(ResManager.loadKDString("BOM保存错误：%1$s。",
    						"ReplacePlanUpdateBomBusiness_12", "mmc-pdm-business", new Object[0]), errorString);
    			}
    		}
		} else {
			SaveServiceHelper.save(new DynamicObject[] {bom});
			Long orgId = (Long)bom.getDynamicObject("org").getPkValue();
			EcoUtils.refreshBaseDataCache("pdm_mftbom", orgId);
			if ("C".equals(status)) {
				BomSyncCostUtils.syncCost(orgId, (Long)bom.getPkValue(), "");
			}
		}
		return "";
	}
	
	/**
	 * 增加替代件行
	 * @param bom
	 * @param replacePlan
	 * @param repObj 替代件
	 * @param mainObj 替代主料
	 * @param orm
	 */
	private void addBomEntry(DynamicObject bom, DynamicObject bomEnrtyMainObj,DynamicObject replacePlan, DynamicObject repObj, DynamicObject mainObj, BigDecimal mole,
			BigDecimal done, int addIndex,boolean isCalculate,boolean isTimeCarried,
			ORM orm,boolean isOpt,Object extPluginObject,DynamicObject bomEntryReplacePlanMMRow, 
			PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin,boolean isAdvRep) {
		// When calculation is off, the replacement entry's own numerator and denominator replace
		// the computed fraction. The new row is then created empty through ORM from the entry
		// type, inserted at addIndex, and filled from the replacement entry, its cached
		// manufacturing and base material, and the anchor BOM row.
		if (!isCalculate) {
			mole = getReplaceMaterialEntryMole(repObj);
			done = getReplaceMaterialEntryDeno(repObj);
		}
		//使用ORM,避免赋值不必要的值
		DynamicObjectCollection bomColl = bom.getDynamicObjectCollection("entry");
		DynamicObject bomentry = orm.newDynamicObject(bomColl.getDynamicObjectType());
		bomColl.add(addIndex, bomentry);//替代件选中，bom分录复制，以替代件为主料详情，顶尖主料数量：替代件物料分录的分子/分母，替代比例:100%
		DynamicObject typeObj = bom.getDynamicObject("type");
        typeObj.getString("purpose");

        bomentry.setParent(bom);
		bomentry.set("entrytype", "A");
		bomentry.set("seq", addIndex);
		
		DynamicObject repMaterialMft = repObj.getDynamicObject("repmaterial");
		// The manufacturing material is re-read from cache by id, and its masterid then gives the
		// base material whose number and config properties are copied below.
		repMaterialMft = MaterialMftQueryHelper.getDataCacheByID(repMaterialMft.getPkValue());
		DynamicObject repMaterial = MaterialQueryHelper.getDataCacheByID(repMaterialMft.getDynamicObject("masterid").getPkValue());
		bomentry.set("entrymaterialid", repMaterial);//物料
		bomentry.set("entryunit", repMaterial.get("baseunit"));//物料库存单位

		//将替代件代表的主料，替换掉制造物论证的物料，以便与后面通过制造物料，获取基本物料进行赋值
		bomentry.set("entrymaterial",repMaterialMft);//主料数量单位
		bomentry.set("entryunit", repMaterialMft.get("mftunit"));//主料数量单位

		// Validity dates come from the anchor replace-main row only when time carrying is off and
		// such a row exists. Otherwise they come from the replacement entry's own effective and
		// expiry dates.
		Date entryValidDate = !isTimeCarried && bomEntryReplacePlanMMRow != null ? bomEntryReplacePlanMMRow.getDate("entryvaliddate") : repObj.getDate("repeffectdate");
		Date entryInvalidDate = !isTimeCarried && bomEntryReplacePlanMMRow != null ? bomEntryReplacePlanMMRow.getDate("entryinvaliddate") : repObj.getDate("repinvaliddate");
		
		bomentry.set("entryqtytype", repObj.get("repqtytype"));
		bomentry.set("entryisreplace", true);// 是否替代方案
		bomentry.set("entryqtynumerator", mole);//替代件物料分录的分子/分母
		bomentry.set("entryqtydenominator", done);
		// The quantity is stored as numerator divided by denominator, next to the fraction itself.
		bomentry.set("entryqty", MMCUtils.divide(mole,done));
		bomentry.set("entryfixscrap", repObj.get("repfixscrap"));//固定损耗
		bomentry.set("entryscraprate", repObj.get("repscraprate"));//损耗率
		bomentry.set("entryversion", repObj.get("repbomversion"));//版次
		// The plan and group number are copied from the anchor row, which addBomReplacePlan has
		// just set. This ties the new row to the same replacement group.
		bomentry.set("entryreplaceplan", bomEnrtyMainObj.get("entryreplaceplan"));//添加替代方案
		bomentry.set("entryreplacegroup", bomEnrtyMainObj.get("entryreplacegroup"));//替代组号
		bomentry.set("entryisreplaceplanmm", isAdvRep ? getIsRep(repObj) : repObj.getBoolean("isrep"));//是否主料
		bomentry.set("entryauxproperty", repObj.get("repauxpty"));//替代件辅助属性
		bomentry.set("reppriority", -1);	// 无替代主料
		bomentry.set("reppriority",repObj.get("reppriority"));	

		//替代策略优化:添加替代策略维度---单据体
		bomentry.set("entryreplacestra",replacePlan.get("replacestra"));
		// In advanced mode these method fields come from the replacement row's main-material
		// entry. Otherwise they come from the plan header with fixed defaults.
		bomentry.set("entryreplacemethod",isAdvRep ? mainObj.get("entryreplacemethod") : replacePlan.get("replacemethod"));
		bomentry.set("entryrepbynum", isAdvRep ? mainObj.get("repbynum") : Boolean.valueOf(false));
		bomentry.set("entrygrouprepclass",isAdvRep ? mainObj.get("grouprepclass") : "");
		bomentry.set("entrykittingrepclass",isAdvRep ? mainObj.get("kittingrepclass") : "");
		bomentry.set("entryreplaceratio", new BigDecimal("-1"));	// 替代比例
		bomentry.set("entryreplaceratio", repObj.getBigDecimal("repreplaceratio"));
		bomentry.set("entrybyratio", isAdvRep ? mainObj.get("entrybyratio") : replacePlan.get("byratio"));
		bomentry.set("entrymaterialattr", repMaterialMft.getString("materialattr"));
		// The jump-level flag is true only for this one material attribute value, and false
		// otherwise.
		bomentry.set("entryisjumplevel",
				"10020".equals(repMaterialMft.getString("materialattr")) ? Boolean.TRUE : Boolean.FALSE);
		bomentry.set("entryprocessseq", bomEnrtyMainObj.get("entryprocessseq"));
		bomentry.set("entryoperationnumber", bomEnrtyMainObj.get("entryoperationnumber"));
		bomentry.set("entryecn", bomEnrtyMainObj.get("entryecn"));
		bomentry.set("entryvaliddate", entryValidDate);//开始时间,type='A'
		bomentry.set("entryinvaliddate", entryInvalidDate);//失效时间,type='A'
		
		bomentry.set("entryownertype", "bos_org");
		bomentry.set("entryissuemode", repMaterialMft.get("issuemode"));//领料方式,type='A'
		bomentry.set("entryiskey", repMaterialMft.get("iskeypart"));//是否关键件,type='A'
		bomentry.set("entryisstockalloc", repMaterialMft.get("isstockallot"));//是否存货调拨,type='A'
		bomentry.set("entryoutorg", repMaterialMft.get("outstorageunit"));//调出库存组织,type='A'
		bomentry.set("entryoutwarehouse", repMaterialMft.get("outwarehouse"));//调出仓库,type='A'
		bomentry.set("entryoutlocation", repMaterialMft.get("outwarelocation"));//调出仓位,type='A'
		bomentry.set("entryisbulkmaterial", repMaterialMft.get("isbulkmaterial"));//是否散装料,type='A'
		bomentry.set("entryisbackflush", repMaterialMft.get("isbackflush"));//是否倒冲,type='A'
		bomentry.set("entryleadtime", 0);//正向提前期,type='A'
		bomentry.set("entrytimeunit", "D");//提前期单位,type='A'
		bomentry.set("entrysupplytype", bomEnrtyMainObj.get("entrysupplytype"));//供应类型,type='A'
		bomentry.set("entrysupplyorg", repMaterialMft.get("supplyorgunitid"));//供应组织,type='A'
		bomentry.set("entrysupplymode", bomEnrtyMainObj.get("entrysupplymode"));//供应方式,type='A'
		bomentry.set("entrywarehouse", repMaterialMft.get("warehouse"));//领料仓库,type='A'
		bomentry.set("entrylocation", repMaterialMft.get("location"));//领料仓位,type='A'
		bomentry.set("entrynumber", repMaterial.get("number"));// 组件代码
		bomentry.set("configproperties", repMaterial.get("configproperties"));
		// Config property "3" clears both option flags. The isOpt check comes after it, so an
		// optional BOM still marks the row optional.
		if ("3".equals(repMaterial.getString("configproperties"))) {
			bomentry.set("opt", Boolean.FALSE);//可选属性
			bomentry.set("preferopt", Boolean.FALSE);
		}
		if (isOpt) {
			bomentry.set("opt", Boolean.TRUE);//可选属性
		}
		
		// Quantity sub-rows are copied before the extension runs, so an extension can see or
		// change them.
		addQtyEntry(repObj,bomentry);

		afterAddBomEntry(extPluginObject,bom,bomentry,bomEnrtyMainObj,repObj,newExtPlugin);

	}

	/**
	 * A class loaded from the parameter takes precedence. The plugin proxy is called only when no
	 * such class was loaded. With neither present, nothing runs.
	 */
	private void afterAddBomEntry(Object extPlugin, DynamicObject bom, DynamicObject bomentry,
								  DynamicObject bomEnrtyMainObj,DynamicObject repObj,
								  PluginProxy<IReplacePlanUpdateBomExt> pluginProxy) {
		if (extPlugin != null){
			((AbstractReplacePlanUpdateBomExtPlugin)extPlugin).afterUpdateBom(bom,bomentry,bomEnrtyMainObj,repObj);
		} else if (pluginProxy != null){
			pluginProxy.callReplace(ext -> {
				ext.afterUpdateBom(bom,bomentry,bomEnrtyMainObj,repObj);
				return null;
			});
		}
	}

	/**
	 * 将替代件的数量分录复制到BOM分录
	 * @param repObj 替代件
	 * @param bomentry BOM分录
	 */
	private void addQtyEntry(DynamicObject repObj,DynamicObject bomentry) {
		// Only the fields listed in QTYENTRYBOMFIELDS that exist on both the source and the target
		// row are copied. One target sub-row is added for each source sub-row, and an empty source
		// adds none.
		DynamicObjectCollection qtyEntryColl = repObj.getDynamicObjectCollection("qtyentry");
		DynamicObjectCollection bomQtyEntryColl = bomentry.getDynamicObjectCollection("qtyentry");
		
		if (qtyEntryColl.isEmpty()) {
			return ;
		}
		
		int qtyEntrySize = qtyEntryColl.size();
		
		for (int i = 0; i < qtyEntrySize; i++) {
			DynamicObject qtyEntry = qtyEntryColl.get(i);
			
			DynamicObject addQtyEntry = bomQtyEntryColl.addNew();
			
			for (String fields : BomReplaceConsts.QTYENTRYBOMFIELDS ) {
				if (qtyEntry.containsProperty(fields) && addQtyEntry.containsProperty(fields) ) {
					addQtyEntry.set(fields, qtyEntry.get(fields));
				}
			}
		}
	}

	//校验表头的合法性:
	//1)BOM用途为制造时，校验替代方案上的物料是否为配置件；
	//2)校验替代方案上的物料是否存在于BOM的表头产品或联副产品中，如果存在进行提示。
	private String checkBomAndReplacePlan(DynamicObject replacePlan, DynamicObject bom){
		// A null plan passes all checks. Otherwise checks run in order and the first failing
		// message is returned: the plan check, the BOM being enabled, config-part materials when
		// the BOM purpose is "A", then overlap with the header product or co-products. An empty
		// string means everything passed.
		if (replacePlan == null) {
			return "";
		}
		String repStr = checkReplacePlan(replacePlan);
		if (!StringUtils.isEmpty(repStr)) {
			return repStr;
		}
		if (!"1".equals(bom.getString("enable"))) {
			return String.format(ResManager.loadKDString("BOM“%1$s”不可用。",
					"ReplacePlanUpdateBomBusiness_09", "mmc-pdm-business", new Object[0]), bom.getString("number"));
		}
		boolean isAdvRep = isAdvanceRep();
		if ("A".equals(bom.getDynamicObject("type").getString("purpose"))) {
			// Without advanced replacement the replacement materials are checked. With it, the
			// main-material entries are checked instead. The same split is repeated for the
			// overlap check below.
			if (!isAdvRep) {
				DynamicObjectCollection repColl = replacePlan.getDynamicObjectCollection("repmaterentry");
				for (DynamicObject rep:repColl) {
					DynamicObject materialMft = rep.getDynamicObject("repmaterial");
					if ("2".equals(materialMft.getDynamicObject("masterid").getString("configproperties"))) {
						return String.format(ResManager.loadKDString("替代方案“%1$s”下的替代物料“%2$s”是配置件，且BOM“%3$s”的用途为制造，不允许执行替代操作。",
								"ReplacePlanUpdateBomBusiness_13", "mmc-pdm-business", new Object[0]),
								replacePlan.getString("number"),
								materialMft.getDynamicObject("masterid").getString("number"),
								bom.getString("number"));
					}
				}
			} else {
				DynamicObjectCollection mainColl = replacePlan.getDynamicObjectCollection("mainmaterentry");
				for (DynamicObject mainEntry:mainColl) {
					DynamicObject materialMft = mainEntry.getDynamicObject("material");
					if ("2".equals(materialMft.getDynamicObject("masterid").getString("configproperties"))) {
						return String.format(ResManager.loadKDString("替代方案“%1$s”下优先级为“%2$s”的物料“%3$s”是配置件，且BOM“%4$s”的用途为制造，不允许执行替代操作。",
								"ReplacePlanUpdateBomBusiness_15", "mmc-pdm-business", new Object[0]),
								replacePlan.getString("number"),
								mainEntry.getInt("priority"),
								materialMft.getDynamicObject("masterid").getString("number"),
								bom.getString("number"));
					}
				}
			}

		}
		Set<Long> materialIdSet = new HashSet<Long>(16);
		// The header material is always included, and co-product rows without a material are
		// skipped.
		materialIdSet.add(bom.getDynamicObject("materialid").getLong("id"));
		DynamicObjectCollection bomCopEntry = bom.getDynamicObjectCollection("copentry");
		if (!isNullCollection(bomCopEntry)) {
			for (DynamicObject entry: bomCopEntry) {
				if (entry.getDynamicObject("copentrymaterialid") == null) {
					continue;
				}
				materialIdSet.add(entry.getDynamicObject("copentrymaterialid").getLong("id"));
			}
		}

		if (!isAdvRep) {
			DynamicObjectCollection repColl = replacePlan.getDynamicObjectCollection("repmaterentry");
			for (DynamicObject rep:repColl) {
				DynamicObject materialMft = rep.getDynamicObject("repmaterial");
				if (materialIdSet.contains(materialMft.getDynamicObject("masterid").getLong("id"))) {
					return String.format(ResManager.loadKDString("替代方案“%1$s”下的替代物料“%2$s”存在于BOM“%3$s”的表头产品或联副产品中，不允许执行替代操作。",
							"ReplacePlanUpdateBomBusiness_14", "mmc-pdm-business", new Object[0]),
							replacePlan.getString("number"),
							materialMft.getDynamicObject("masterid").getString("number"),
							bom.getString("number"));
				}
			}
		} else {
			DynamicObjectCollection mainColl = replacePlan.getDynamicObjectCollection("mainmaterentry");
			for (DynamicObject mainEntry:mainColl) {
				DynamicObject materialMft = mainEntry.getDynamicObject("material");
				if (materialIdSet.contains(materialMft.getDynamicObject("masterid").getLong("id"))) {
					return String.format(ResManager.loadKDString("替代方案“%1$s”下优先级为“%2$s”的物料“%3$s”存在于BOM“%4$s”的表头产品或联副产品中，不允许执行替代操作。",
							"ReplacePlanUpdateBomBusiness_16", "mmc-pdm-business", new Object[0]),
							replacePlan.getString("number"),
							mainEntry.getInt("priority"),
							materialMft.getDynamicObject("masterid").getString("number"),
							bom.getString("number"));
				}
			}
		}

		return "";
	}

	/**
	 * Reads a class name from a parameter and instantiates it by reflection. The object is
	 * returned only if it extends AbstractReplacePlanUpdateBomExtPlugin. An empty name, a class of
	 * the wrong type or a reflection failure gives null, and failures are logged.
	 */
	private Object getExtPlugin() {
		String extClassPlugin = PdmParamSetHelper.getStringParamValue("ReplacePlanUpdateBomExtPlugin");
		if (!StringUtils.isEmpty(extClassPlugin)) {
			Class<?> extClz = null;
			Object object = null;
			try {
				extClz = Class.forName(extClassPlugin);
				object = extClz.newInstance();
				if (AbstractReplacePlanUpdateBomExtPlugin.class.isInstance(object)) {
					return object;
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				log.error(e);
				return null;
			}
		}
		return null;
	}

	/**
	 * 根据BOM单分录获取替代主料分录的替代主料信息
	 * @param bomEntry
	 * @param replacePlanMMEntryMap
	 * @param bomRepConfig
	 * @return
	 */
	public DynamicObject getReplacePlanMMEntryByEntry(DynamicObject bomEntry,
			Map<String, DynamicObject> replacePlanMMEntryMap, DynamicObject bomRepConfig) {
		// Builds the row's material key the way bomRepConfig says and looks it up in the given
		// main-material map. It returns whatever getReplacePlanMMEntry finds for that key.
		String bomMaterialKeys = genKeysByEntry(bomEntry, bomRepConfig);
		return getReplacePlanMMEntry(bomMaterialKeys, replacePlanMMEntryMap);
	}
	
}
