/*
 * Kinds of formula token: an operator, a constant value, or a feature (field) reference.
 */
package kd.mmc.pdm.business.formula.enums;

public enum TokenType {
	OPERATOR, VALUE, FIELD
}
