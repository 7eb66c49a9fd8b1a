/*
 * The PDM module's custom functions for the platform formula engine; PDMFormulaRunBusiness
 * registers an instance before each run. The module's rule formulas call no custom function, so
 * it declares none.
 */
package kd.mmc.pdm.common.util;

public class PDMCustFormulaFuntions {
}
