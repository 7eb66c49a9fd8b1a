/*
 * The co-product line of a change order whose implementation time ActTimeCopValidataBusiness
 * checks: the implementation time, the line's valid and invalid dates before the change, the BOM
 * co-product entry it touches and the entry that replaces it, the change order, the entry mode,
 * the bill status and the co-product material.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

public class ActTimeCopBean {

    private final Date acttime;
    private final Date ecnValiddate;
    private final Date ecnInValiddate;
    private final Long copEntryId;
    private final Long copEntryAfterId;
    private final Long ecoBillId;
    private final String ecoBillNumber;
    private final String entryMode;
    private final String billStatus;
    private final Long materialId;

    public ActTimeCopBean(Date acttime, Date ecnValiddate, Date ecnInValiddate, Long copEntryId, Long copEntryAfterId,
            Long ecoBillId, String ecoBillNumber, String entryMode, String billStatus, Long materialId) {
        this.acttime = acttime;
        this.ecnValiddate = ecnValiddate;
        this.ecnInValiddate = ecnInValiddate;
        this.copEntryId = copEntryId;
        this.copEntryAfterId = copEntryAfterId;
        this.ecoBillId = ecoBillId;
        this.ecoBillNumber = ecoBillNumber;
        this.entryMode = entryMode;
        this.billStatus = billStatus;
        this.materialId = materialId;
    }

    public Date getActtime() {
        return acttime;
    }

    public Date getEcnValiddate() {
        return ecnValiddate;
    }

    public Date getEcnInValiddate() {
        return ecnInValiddate;
    }

    public Long getCopEntryId() {
        return copEntryId;
    }

    public Long getCopEntryAfterId() {
        return copEntryAfterId;
    }

    public Long getEcoBillId() {
        return ecoBillId;
    }

    public String getEcoBillNumber() {
        return ecoBillNumber;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public Long getMaterialId() {
        return materialId;
    }
}
