/*
 * One step of a compiled rule formula: operand tokens push a value onto the ExprContext stack,
 * operator tokens pop their operands and push the result.
 */
package kd.mmc.pdm.business.formula;

import kd.mmc.pdm.business.formula.enums.TokenType;

public interface IToken {

	void action(ExprContext ctx);

	TokenType getType();

	/**
	 * Set by the parser: on a feature operand it marks the target of an assignment, on SETVAL an
	 * assignment whose value is another feature.
	 */
	void setIsFieldOp(boolean isFieldOp);
}
