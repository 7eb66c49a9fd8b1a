package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 *	从ECN新增工艺路线或编辑物料清单对工艺路线和物料清单的辅助属性编号、批号、主数据版本、序列号字段赋值的扩展点
 */
@SdkDeprecated
public interface IECNUpdateBomExt {

    /**
     *  在ECN新增工艺路线或编辑物料清单提交前获取工艺路线和物料清单的辅助属性编号、批号、主数据版本、序列号字段值后赋值
     * @param ecnBillObj ECN单据体的值
     * @param entityBills ECN实体单据体行数据
     */
    void beforeSubmitByAddBom(DynamicObject ecnBillObj, List<DynamicObject> entityBills);

    /**
     *  在ECN新增工艺路线或编辑物料清单结束审核后获取工艺路线和物料清单的辅助属性编号、批号、主数据版本、序列号字段值后赋值
     * @param ecnBillObj ECN单据体的值
     * @param entityBills ECN实体单据体行数据
     */
    void afterAuditByAddBom(DynamicObject ecnBillObj, List<DynamicObject> entityBills);

    /**
     * 在ECN编辑物料清单提交前获取物料清单的辅助属性编号、批号、主数据版本、序列号字段值后赋值 同步ECO
     */
    void beforeUpdateByEditBom(DynamicObject ecnBillObj, DynamicObject[] enBills);

    /**
     * 在ECN编辑物料清单结束审核后获取物料清单的辅助属性编号、批号、主数据版本、序列号字段值后赋值 同步ECO
     */
    void afterUpdateByEditBom(DynamicObject ecnBillObj, DynamicObject[] enBills);

}
