/*
 * Operators of a rule formula; OperatorToken gives each its symbol (toString) and its evaluation.
 */
package kd.mmc.pdm.business.formula.enums;

public enum OperatorType {
	SETVAL, EQUALS, NOTEQUALS, NOT, LESS, EQUALSLESS, OVER, EQUALSOVER, IN, NOTIN, LIKE, NOTLIKE,
	BETWEEN, NOTBETWEEN, PLUS, MINUS, MULTIPLE, DIVIDE, REMAINDER, ISNULL, ISNOTNULL
}
