/*
 * Loads the preset change-match filter records of the pdm_ecorequirefilter entity by running
 * stored SQL script files, one pair per filter number, inside a new transaction. execSqlData opens
 * the transaction and delegates to updateModelSqlData. Any non-empty error message or exception
 * rolls the whole run back, and the cache is cleared only on success. checkIsExistsData uses the
 * same number set to report whether the presets were loaded before.
 */
package kd.mmc.pdm.business.init.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/** 
 *@Description：[mmc-pdm-business]实现功能描述[变更匹配过滤-预置数据初始化Impl]
*/

public class MatchFilterlInitImpl extends AbstractInitBaseImpl{

	private static final Log log = LogFactory.getLog(MatchFilterlInitImpl.class); 
	
	public static MatchFilterlInitImpl getInstance(Long org) {
		return new MatchFilterlInitImpl(org);
	}

	@Override
	public String checkData() {
		return "";
	}

	/**
	 * A new set is built on every call. These six numbers drive both the existence check and the
	 * script names "matchfilter_<number>" and "matchfilter_<number>_updatelargetext", so adding a
	 * number needs matching script files.
	 */
	public static Set<String> getMatchFilterNumberSet() {
		Set<String> numberSet = new HashSet<>(64);

		numberSet.add("om_mftstock");
		numberSet.add("om_mftstock_r");
		numberSet.add("pom_mftstock");
		numberSet.add("pom_mftstock_r");
		numberSet.add("sfc_manftech");
		numberSet.add("sfc_manftech_s");

		return numberSet;
	}

	@Override
	public boolean checkIsExistsData() {
		// Returns true if at least one preset number exists, with no org filter, so a partly
		// loaded set still counts as existing.
		QFilter qfilter = new QFilter("number", "in", getMatchFilterNumberSet());
		return QueryServiceHelper.exists(getEntityNumber(), new QFilter[] { qfilter });
	}
	
	/**
	 * 
	 * 类的使用建议统一用工厂类getInstance生成了
	 * @param orgId
	 */
	public MatchFilterlInitImpl(Long orgId) {
		setOrgId(orgId);
		setEntityNumber("pdm_ecorequirefilter");
	}

	@Override
	public String execSqlData() {

		String errorMsg = "";
		// The requiresNew handle closes at the end of this block and commits unless markRollback
		// was called. A returned error message rolls back exactly as an exception does.
		try (TXHandle required = TX.requiresNew("MatchFilterlInitBusiness-execSqlData");) {
			try {
				errorMsg = this.updateModelSqlData();
				if (!StringUtils.isEmpty(errorMsg)) {
					required.markRollback();
				}
			} catch (Exception e) {
				log.error(e);
				errorMsg = "error:" + e.getMessage();
				required.markRollback();
			}
		}
		
		// The cache is cleared only after a commit, so a rolled-back run leaves cached entries
		// untouched.
		if(StringUtils.isEmpty(errorMsg)) {
			this.clearCache();
		}

		return errorMsg;
	}
	/**
	 * 变更匹配过滤-sql脚本执行初始化项目和变更匹配过滤
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "resource" })
	private String updateModelSqlData() {

		String errorMsg = "";
		// sqlLoop is threaded through every execSqlFieldData call, so the sequence number in an
		// error message counts across all files run so far, not within one file.
		int sqlLoop = 0;
		String fileName = "";
		DBRoute dbRoute = this.getScmDBRoute();

		Date currentTime = new Date();
		Long currentUserId = RequestContext.get().getCurrUserId();

		try {
			// 普通字段修改
			Set<String> numberSet = this.getMatchFilterNumberSet();
			for (String number : numberSet) {

				fileName = "matchfilter_" + number;
				// The true flag marks the ordinary field scripts, and the large-text pass below
				// passes false. The modifier and time are stamped only after this number's script
				// has run.
				sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				// 修改下修改人修改日期
				DB.execute(dbRoute,
						"update t_pdm_ecorequirefillter set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? ",
						new Object[] { currentUserId, currentTime, number });
			}
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(ResManager.loadKDString("执行工程变更匹配维度脚本文件“%1$s”里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s。",
					"MatchFilterlInitImpl_01", "mmc-pdm-business", new Object[0]), fileName, sqlLoop, e.getMessage());
			return errorMsg;
		}

		// This pass runs only if every ordinary script succeeded, because the first catch returns
		// early.
		try {
			// 单独针对sql的text类型字段进行转换
			Set<String> numberSet = this.getMatchFilterNumberSet();
			for (String number : numberSet) {
				fileName = "matchfilter_" + number + "_updatelargetext";
				sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, false);
			}
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(ResManager.loadKDString("执行工程变更匹配维度脚本文件“%1$s”里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s。",
					"MatchFilterlInitImpl_01", "mmc-pdm-business", new Object[0]), fileName, sqlLoop, e.getMessage());
			return errorMsg;
		}

		return errorMsg;
	}
}
