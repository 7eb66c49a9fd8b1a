/*
 * Constants of the preset-data initialisation.
 */
package kd.mmc.pdm.common.bom.init;

public class InitConsts {

    /** Root org id under which the shipped init scripts create their rows (fcreateorgid/forgid). */
    public static final Long DEFROOTORGID = 100000L;

    private InitConsts() {
    }
}
