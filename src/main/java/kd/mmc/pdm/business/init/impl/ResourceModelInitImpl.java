/*
 * Loads the global shared resource-model presets by running stored SQL script files named after
 * fixed number sets. These cover bill field mappings, resource registrations, data sources and
 * algorithm registrations. checkData refuses unless the current org is the root org, and
 * checkIsExistsData reports whether any preset already exists. execSqlData runs updateModelSqlData
 * in a new transaction, rolls back on any error, and clears the four related caches only on
 * success. When the actual root org differs from InitConsts.DEFROOTORGID, each mapping and
 * registration row found under DEFROOTORGID is moved to the actual root org.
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
import kd.mmc.pdm.business.init.InitDataUtils;
import kd.mmc.pdm.common.bom.init.InitConsts;

public class ResourceModelInitImpl extends AbstractInitBaseImpl {

	private static final Log log = LogFactory.getLog(ResourceModelInitImpl.class);

        
	public static ResourceModelInitImpl getInstance(Long org) {
		return new ResourceModelInitImpl(org);
	}

	/**
	 * 特殊校验
	 */
	@Override
	public String checkData() {
		// 公共校验
		 String msg = super.checkData();

		// 私有校验
		// 使用的是根组织
		if (!InitDataUtils.isRootOrg(this.getOrgId())) {
			// The message names the actual root org, so the user can tell which org must run this
			// initialisation.
			msg = String.format(ResManager.loadKDString("当前生产组织不是根组织“%1$s”，不允许进行全局共享类数据的初始化设置。",
					"ResourceModelInitImpl_01", "mmc-pdm-business", new Object[0]),
					this.getOrgName(InitDataUtils.getRootOrg()));
			return msg;
		}

		return msg;
	}

	/**
	 * Each number maps to a script "billfieldtransfer_<number>" and is also matched in
	 * checkIsExistsData, so the two must stay in step.
	 */
	public static Set<String> getBillFieldTransferNumberSet() {
		Set<String> numberSet = new HashSet<>(64);

		numberSet.add("er_cop_pdm_eco_S");
		numberSet.add("er_c_pdm_eco_S");
		numberSet.add("er_inv_realbala_S");
		numberSet.add("er_mrp_planorder_cp_S");
		numberSet.add("er_mrp_planorder_S");
		numberSet.add("er_om_mftorder_S");
		numberSet.add("er_om_purorder_S");
		numberSet.add("er_pm_purapply_S");
		numberSet.add("er_pm_purorder_S");
		numberSet.add("er_pom_mftorder_S");
		numberSet.add("er_p_pdm_eco_S");
		numberSet.add("er_s_r_S");
		numberSet.add("estimate_om_stock_S");
		numberSet.add("estimate_pdm_eco_S");
		numberSet.add("estimate_pom_stock_S");
		numberSet.add("estimate_s_r_S");
		numberSet.add("estimate_ecn_supply_S");

		return numberSet;
	}
	/**
	 * Each number maps to a script "resourceregister_<number>" in the second phase.
	 */
	public static Set<String> getResourceRegisterNumberSet() {
		Set<String> numberSet = new HashSet<>(64);

		numberSet.add("eco_effectrange_demand_S");
		numberSet.add("eco_effectrange_supply_S");
		numberSet.add("eco_estimate_require_S");
		numberSet.add("eco_estimate_sypply_S");

		return numberSet;
	}
	/**
	 * Each number maps to a script "datasource_<number>". These rows never get org reassignment.
	 */
	public static Set<String> getDataSourceNumberSet() {
		Set<String> numberSet = new HashSet<>(64);

		numberSet.add("DS_er_cop_pdm_eco_S");
		numberSet.add("DS_er_c_pdm_eco_S");
		numberSet.add("DS_er_p_pdm_eco_S");
		numberSet.add("DS_er_inv_realbala_S");
		numberSet.add("DS_er_mrp_planorder_cp_S");
		numberSet.add("DS_er_mrp_planorder_S");
		numberSet.add("DS_er_om_mftorder_S");
		numberSet.add("DS_er_om_purorder_S");
		numberSet.add("DS_er_pm_purapply_S");
		numberSet.add("DS_er_pm_purorder_S");
		numberSet.add("DS_er_pom_mftorder_S");
		numberSet.add("DS_estimate_om_mftstock_S");
		numberSet.add("DS_estimate_pom_mftstock_S");
		numberSet.add("DS_estimate_pdm_eco_S");
		
		return numberSet;
	}

	/**
	 * Each number maps to a script "algoregister_<number>" in the last phase.
	 */
	public static Set<String> getAlgoRegisterNumberSet() {
		Set<String> numberSet = new HashSet<>(64);

		numberSet.add("ecoeffectrange_getrequire_S");
		numberSet.add("ecoeffectrange_getsupply_S");
		numberSet.add("ecoeffectrange_srmatch_S");
		numberSet.add("ecoestimate_effectorder_S");
		numberSet.add("ecoestimate_getrequire_S");
		numberSet.add("ecoestimate_getsupply_S");
		numberSet.add("ecoestimate_srbalance_S");
		numberSet.add("ecoestimate_writedata_S");
		numberSet.add("ecoestimate_clearhisdata_S");
		numberSet.add("ecoestimate_calcpendingqty_S");
		numberSet.add("ecoestimate_calcrefkey_S");
		
		return numberSet;
	}

	@Override
	public boolean checkIsExistsData() {
		// 判断实体字段映射是否存在数据
		QFilter qfilter = new QFilter("number", "in", this.getBillFieldTransferNumberSet());
		// Field mappings, resource registrations and algorithm registrations are matched only for
		// the current org.
		qfilter.and(new QFilter("createorg", "=", this.getOrgId()));
		boolean exists = QueryServiceHelper.exists("mrp_billfieldtransfer", new QFilter[] { qfilter });
		
		// Each later check runs only while nothing has been found, so the first hit skips the
		// remaining queries.
		if (!exists) {

			// 判断资源注册是否存在数据
			qfilter = new QFilter("number", "in", this.getResourceRegisterNumberSet());
			qfilter.and(new QFilter("createorg", "=", this.getOrgId()));
			exists = QueryServiceHelper.exists("mrp_resourceregister_cf", new QFilter[] { qfilter });
		}
		

		// 判断数据源是否存在数据
		if (!exists) {
			// Data sources are looked up in mrp_resource_dataconfig with no createorg filter, so a
			// match under any org counts.
			qfilter = new QFilter("number", "in", this.getDataSourceNumberSet());
			exists = QueryServiceHelper.exists("mrp_resource_dataconfig", new QFilter[] { qfilter });
		}
		// 判断算法注册是否存在数据
		if (!exists) {
			qfilter = new QFilter("number", "in", this.getAlgoRegisterNumberSet());
			qfilter.and(new QFilter("createorg", "=", this.getOrgId()));
			exists = QueryServiceHelper.exists("mrp_algoregister", new QFilter[] { qfilter });

		}

		return exists;
	}
	/**
	 * 
	 * 类的使用建议统一用工厂类getInstance生成了
	 * @param orgId
	 */
	public ResourceModelInitImpl(Long orgId) {
		setOrgId(orgId);
	}

	@Override
	public String execSqlData() {

		String errorMsg = "";
		// Any error message from any of the four phases rolls back every phase already run in this
		// transaction.
		try (TXHandle required = TX.requiresNew("ResourceModelInitBusiness-execSqlData");) {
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
		
		// These four entities are the ones written by the scripts and updates, so their caches are
		// refreshed only after a commit.
		if(StringUtils.isEmpty(errorMsg)) {
			/**
			 * 清除缓存
			 */
			this.clearCache("mrp_algoregister");
			this.clearCache("mrp_billfieldtransfer");
			this.clearCache("mrp_resourceregister_cf");
			this.clearCache("mrp_resource_dataconfig");
		}
		return errorMsg;
	}

	/**
	 * 资源注册模型-sql脚本执行初始化
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "resource" })
	private String updateModelSqlData() {

		String errorMsg = "";
		// sqlLoop accumulates across all four phases, so the number reported on failure is a
		// running count over every script executed.
		int sqlLoop = 0;
		String fileName = "";
		DBRoute dbRoute = this.getScmDBRoute();

		Date currentTime = new Date();
		Long currentUserId = RequestContext.get().getCurrUserId();
		
		// isSameRootOrg decides the branch in three phases. When it is false, rows the scripts
		// created under DEFROOTORGID must be reassigned to rootOrgId.
		Long rootOrgId = InitDataUtils.getRootOrg();
		Long defOrgId = InitConsts.DEFROOTORGID;
		boolean isSameRootOrg = rootOrgId.equals(defOrgId);

		try {
			// 实体字段映射-普通字段修改
			Set<String> numberSet = this.getBillFieldTransferNumberSet();
			for (String number : numberSet) {

				fileName = "billfieldtransfer_" + number;
				sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				
				
				// Looks up the fid of the row with this number under the default root org. It then
				// moves both org columns to the actual root org and stamps the modifier and time
				// on that single row.
				if (!isSameRootOrg) {
					long defBizId = this.getDataTablePkId(dbRoute,
							"select fid from t_mrp_bftransfer  where fnumber = ? And FCREATEORGID = ? ", number, defOrgId);
					DB.execute(dbRoute,
							"update t_mrp_bftransfer set FORGID = ?,FCREATEORGID = ?,FMODIFIERID = ?,FMODIFYTIME = ? where fid = ?  ", 
							new Object[] { rootOrgId,rootOrgId, currentUserId, currentTime, defBizId });
				} else {
					// In this branch rootOrgId equals defOrgId, so only the modify stamp is written,
					// matched by number and default org.
					DB.execute(dbRoute,
							"update t_mrp_bftransfer set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? ",
							new Object[] { currentUserId, currentTime, number, defOrgId });
					
				}
				
			}
			// 大文本字段单独处理
			String pomLargeUpdateFieldNumber = "billfieldtransfer_estimate_pom_stock_S_updatelargetext";
			String omLargeUpdateFieldNumber = "billfieldtransfer_estimate_om_stock_S_updatelargetext";
			String pdmPLargeUpdateFieldNumber = "billfieldtransfer_er_p_pdm_eco_S_updatelargetext";
			sqlLoop = this.execSqlFieldData(dbRoute, pomLargeUpdateFieldNumber, sqlLoop, false);
			sqlLoop = this.execSqlFieldData(dbRoute, omLargeUpdateFieldNumber, sqlLoop, false);
			sqlLoop = this.execSqlFieldData(dbRoute, pdmPLargeUpdateFieldNumber, sqlLoop, false);
			
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(ResManager.loadKDString("执行实体字段映射脚本文件“%1$s”里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
					"ResourceModelInitImpl_02", "mmc-pdm-business", new Object[0]), fileName, sqlLoop,
					e.getMessage());
			return errorMsg;
		}

		
		// Each phase has its own try block and returns on the first failure, so later phases never
		// run once an earlier one fails.
		try {
			// 资源注册表-普通字段修改
			Set<String> numberSet = this.getResourceRegisterNumberSet();
			for (String number : numberSet) {

				fileName = "resourceregister_" + number;
				sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				
				if (!isSameRootOrg) {
					long defBizId = this.getDataTablePkId(dbRoute,
							"select fid from t_mrp_rsregister where fnumber = ? And FCREATEORGID = ? ", number, defOrgId);
					DB.execute(dbRoute,
							"update t_mrp_rsregister set FORGID = ?,FCREATEORGID = ? ,FMODIFIERID = ?,FMODIFYTIME = ? where fid = ? ", 
							new Object[] { rootOrgId,rootOrgId, currentUserId, currentTime, defBizId });
				} else {
					// rootOrgId equals defOrgId here, so this matches the same rows the mapping phase
					// stamps with defOrgId.
					DB.execute(dbRoute,
							"update t_mrp_rsregister set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? ",
							new Object[] { currentUserId, currentTime, number, rootOrgId });
					
				}
				
			}
			
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(ResManager.loadKDString("执行资源注册模型脚本文件“%1$s”里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
					"ResourceModelInitImpl_03", "mmc-pdm-business", new Object[0]), fileName, sqlLoop,
					e.getMessage());
			return errorMsg;
		}
		
		
		try {
			// 数据源-普通字段修改
			Set<String> numberSet = this.getDataSourceNumberSet();
			for (String number : numberSet) {

				fileName = "datasource_" + number;
				sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				// Data sources are always stamped by number alone. There is no root-org branch,
				// unlike the other three phases.
				DB.execute(dbRoute,
						"update t_mrp_rsdataconfig set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? ",
						new Object[] { currentUserId, currentTime, number });
			}
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(ResManager.loadKDString("执行数据源脚本文件“%1$s”里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
					"ResourceModelInitImpl_04", "mmc-pdm-business", new Object[0]), fileName, sqlLoop,
					e.getMessage());
			return errorMsg;
		}


		try {
			// 算法注册-普通字段修改
			Set<String> numberSet = this.getAlgoRegisterNumberSet();
			for (String number : numberSet) {

				fileName = "algoregister_" + number;
				sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				
				// This is the same reassignment as for mappings and resource registrations: one
				// row is found by number under the default root org and moved to rootOrgId.
				if (!isSameRootOrg) {
					long defBizId = this.getDataTablePkId(dbRoute,
							"select fid from t_mrp_algoregister  where fnumber = ? And FCREATEORGID = ? ", number, defOrgId);
					DB.execute(dbRoute,
							"update t_mrp_algoregister set FORGID = ?,FCREATEORGID = ? ,FMODIFIERID = ?,FMODIFYTIME = ?  where fid = ?  ", 
							new Object[] { rootOrgId,rootOrgId, currentUserId, currentTime, defBizId });
				} else {
					DB.execute(dbRoute,
							"update t_mrp_algoregister set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? ",
							new Object[] { currentUserId, currentTime, number, rootOrgId });

				}
				
			}
			
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(ResManager.loadKDString("执行算法注册配置脚本文件“%1$s”里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
					"ResourceModelInitImpl_05", "mmc-pdm-business", new Object[0]), fileName, sqlLoop,
					e.getMessage());
			return errorMsg;
		}

		// An empty string means all four phases completed, and execSqlData then commits and clears
		// the caches.
		return errorMsg;
	}
	
}
