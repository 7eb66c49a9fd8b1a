/*
 * Look-ups on the co-product lines (copentry) of the BOM change objects (pdm_ecobom) of change
 * orders (pdm_bom_eco).
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EcoCopUtils {

    private EcoCopUtils() {
    }

    /**
     * The number of an audited change order, other than the excluded one, with a co-product line
     * in the entry mode on one of the BOM co-product entries; "" when there is none.
     */
    public static String getAduitEcnBill(Set<Long> copEntryIds, Long excludeEcoBillId, String entryMode) {
        Set<Long> ecoBomIds = new HashSet<>(16);
        QFilter filter = new QFilter("copentry.oldcopentryid", "in", copEntryIds).and(new QFilter("copentry.copentrymode", "=", entryMode));
        for (DynamicObject ecoBom : QueryServiceHelper.query("pdm_ecobom", "id", filter.toArray())) {
            ecoBomIds.add(ecoBom.getLong("id"));
        }
        if (ecoBomIds.isEmpty()) {
            return "";
        }
        QFilter ecnFilter = new QFilter("pentry.ecobomid", "in", ecoBomIds).and(new QFilter("billstatus", "=", "C"))
                .and(new QFilter("id", "!=", excludeEcoBillId));
        DynamicObject ecn = QueryServiceHelper.queryOne("pdm_bom_eco", "billno", ecnFilter.toArray());
        return ecn == null ? "" : ecn.getString("billno");
    }
}
