/*
 * Constants of writing replacement plans into BOMs.
 */
package kd.mmc.pdm.common.bom.replace;

public class BomReplaceConsts {

    /** The ladder (qtyentry) fields copied from a plan's replacement entry to the new BOM row. */
    public static final String[] QTYENTRYBOMFIELDS = {"batchstartqty", "batchendqty", "isstepfix", "qtynumerator",
        "qtydenominator", "fixscrap", "scraprate"};

    private BomReplaceConsts() {
    }
}
