/*
 * Creates or updates one mrp_businessplan record for an organization and loads its XML and
 * display-name data from classpath resources. checkData allows initialization only when the
 * entity's effective control strategy is private ("7"). execInitData picks the number and name by
 * org (the root org gets "_S" numbers and dedicated names), loads any existing record, fills
 * defaults, saves it, then writes the XML and display-name columns with raw SQL on the saved id
 * before clearing caches. Failures come back as an "error:"-prefixed string instead of an
 * exception.
 */
package kd.mmc.pdm.business.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

public class BizPlanInitImpl extends AbstractInitBaseImpl {

    private static final Log log = LogFactory.getLog(BizPlanInitImpl.class);

    public static BizPlanInitImpl getInstance(Long org, final String initBaseNumber,
            String initBaseName) {
        return new BizPlanInitImpl(org, initBaseNumber, initBaseName);
    }

    public BizPlanInitImpl(Long orgId, String initBaseNumber, String initBaseName) {
        super.init(orgId, initBaseNumber, initBaseName, "mrp_businessplan");
    }

    @Override
    public String checkData() {
        String msg = super.checkData();
        // 根据控制策略判断是否进行初始化
        String entityNumber = this.getEntityNumber();
        // The org id goes in as a string because getDefaultCt takes one.
        String defCtrl = this.getDefaultCt(entityNumber, String.valueOf(this.getOrgId()));
        // When the strategy resolves to the "5" fallback or any other non-private value,
        // initialization is refused with a localized message; otherwise the base's empty result is
        // returned.
        if (!this.isPrivateCtrl(defCtrl)) {
            msg = ResManager.loadKDString("业务方案配置的默认管控策略不是“私有”，不允许进行初始化设置。",
                    "BizPlanInitImpl_01", "mmc-pdm-business", new Object[0]);
            return msg;
        }
        return msg;
    }

    @Override
    public String execInitData() {
        try {
            String number = this.getInitBaseNumber();
            String newnumber = this.getNumberByOrg(number);
            // A missing record gives null here, and buildDefault then creates a new one with a
            // generated id.
            DynamicObject newObject = this.getDynamicObject(newnumber);
            newObject = this.buildDefault(this.getEntityNumber(), newObject);
            newObject.set("createorg", this.getOrgId());
            newObject.set("org", this.getOrgId());
            newObject.set("number", newnumber);
            newObject.set("name", this.getNameByOrg(number));

            newObject.set("fieldtype", "pdm");

            // The save has to happen before the update below, because that update targets this id
            // and matches no row until the record exists.
            this.saveData(newObject);
            Long id = newObject.getLong("id");

            // 替换xml、displayname(cellsdata_tag)
            String number_Suffix = isEn_US() ? enName(number) : number;
            final String xml_Tag = this.getXmlString(number_Suffix);
            final String cellsdata_Tag = this.getTxtString(number + "_displayname");
            String updateSql =
                    "update t_mrp_businessplan set fxml_tag = ?, fcellsdata_tag  = ? where fid = ?";
            DB.execute(this.getDBRoute(), updateSql, new Object[] {xml_Tag, cellsdata_Tag, id});

            // 清除使用组织控制策略缓存
            this.clearCache();
            return "";
        } catch (Exception e) {
            log.error(e);
            return "error:" + e.getMessage();
        }
    }

    @Override
    public boolean checkIsExistsData() {
        // Checks for all three plan numbers at once after mapping each through getNumberByOrg, so
        // the root org looks for its "_S" numbers instead of the "_init" ones.
        QFilter qfilter = new QFilter("number", "in",
                new String[] {getNumberByOrg("eco_eatimate_bizset_init"),
                        getNumberByOrg("eco_effectrange_bizset_init"),
                        getNumberByOrg("eco_calcpendingqty_init")});
        qfilter.and(new QFilter("createorg", "=", this.getOrgId()));
        return QueryServiceHelper.exists("mrp_businessplan", new QFilter[] {qfilter});
    }

    /**
     * 根组织使用带S后缀的编码
     */
    public String getNumberByOrg(String initNumber) {
        Long orgId = this.getOrgId();
        // For the root org, any number other than the estimate and effect-range ones maps to
        // "eco_eatimate_calcpendingqty_S". For example, "eco_effectrange_bizset_init" becomes
        // "eco_effectrange_bizset_S", while a non-root org always keeps the number unchanged.
        if (InitDataUtils.isRootOrg(orgId)) {
            return "eco_eatimate_bizset_init".equals(initNumber) ? "eco_eatimate_bizset_S"
                    : "eco_effectrange_bizset_init".equals(initNumber) ? "eco_effectrange_bizset_S"
                            : "eco_eatimate_calcpendingqty_S";
        } else {
            return initNumber;
        }
    }

    /**
     * 根组织使用对应的专用名称
     */
    public String getNameByOrg(String initNumber) {
        Long orgId = this.getOrgId();
        // Follows the same three-way split as getNumberByOrg; other orgs take the name passed to
        // the constructor.
        if (InitDataUtils.isRootOrg(orgId)) {
            return "eco_eatimate_bizset_init".equals(initNumber)
                    ? InitDataUtils.getYsBizPlanEstimateName()
                    : "eco_effectrange_bizset_init".equals(initNumber)
                            ? InitDataUtils.getYsBizPlanEffectRangeName()
                            : InitDataUtils.getYsBizPlanCalcPendingQtyName();
        } else {
            return this.getInitBaseName();
        }
    }


}
