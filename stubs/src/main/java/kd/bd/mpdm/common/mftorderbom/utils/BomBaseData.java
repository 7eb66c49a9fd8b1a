/*
 * Stand-in for the master-data module's kd.bd.mpdm.common.mftorderbom.utils.BomBaseData: one row
 * of an expanded BOM (entry id, child material, quantity numerator/denominator, jump-level flag,
 * parent material).
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.math.BigDecimal;

public class BomBaseData {

    private Long bomEntryId;
    private Long materilID;
    private BigDecimal qtynumerator;
    private BigDecimal qtydenominator;
    private boolean isJump;
    private Long pMaterialid;

    public Long getBomEntryId() {
        return bomEntryId;
    }

    public void setBomEntryId(Long bomEntryId) {
        this.bomEntryId = bomEntryId;
    }

    public Long getMaterilID() {
        return materilID;
    }

    public void setMaterilID(Long materilID) {
        this.materilID = materilID;
    }

    public BigDecimal getQtynumerator() {
        return qtynumerator;
    }

    public void setQtynumerator(BigDecimal qtynumerator) {
        this.qtynumerator = qtynumerator;
    }

    public BigDecimal getQtydenominator() {
        return qtydenominator;
    }

    public void setQtydenominator(BigDecimal qtydenominator) {
        this.qtydenominator = qtydenominator;
    }

    public boolean getIsJump() {
        return isJump;
    }

    public void setIsJump(boolean isJump) {
        this.isJump = isJump;
    }

    public Long getPMaterialid() {
        return pMaterialid;
    }

    public void setPMaterialid(Long pMaterialid) {
        this.pMaterialid = pMaterialid;
    }
}
