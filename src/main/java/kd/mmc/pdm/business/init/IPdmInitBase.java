/*
 * Contract of one preset-data initialisation: checkData returns "" when the init is allowed (else
 * the refusal text), checkIsExistsData tells whether the presets are already there, and
 * execInitData / execSqlData load them, returning "" (or null when not supported) on success and
 * an error text otherwise.
 */
package kd.mmc.pdm.business.init;

public interface IPdmInitBase {

    String checkData();

    String execInitData();

    String execSqlData();

    boolean checkIsExistsData();
}
