/*
 * Evaluates one binary or unary operator of a formula against the operand stack held by
 * ExprContext and pushes the result back. action pops the right operand first, then the left one
 * (except for the unary ISNULL, ISNOTNULL and NOT), and sends it to a comparison branch or to a
 * helper (setValue, isEquals, in, like). Comparisons push a Boolean, while SETVAL pushes a
 * JSONObject that describes an assignment. isFieldOp is set from outside through setIsFieldOp and
 * is copied only into SETVAL results.
 */
package kd.mmc.pdm.business.formula.token;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.List;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.OperatorType;
import kd.mmc.pdm.business.formula.enums.TokenType;

import org.json.JSONObject;

public class OperatorToken implements IToken {

  /**
   * Fixed at construction; it selects both the branch in action and the symbol in toString.
   */
  private OperatorType type;
  
  /**
   * Public and mutable; read only by setValue, so it has no effect on comparison operators.
   */
  public boolean isFieldOp = false;
  
  public OperatorToken(OperatorType type) {
    this.type = type;
  }
  
  @Override
	public void action(ExprContext ctx) {
		// The right operand is on top of the stack because it was pushed last, so it must be
		// popped before the left one.
		Object rightOperand = ctx.getStack().pop();
		Object leftOperand = null;
		if (type != OperatorType.ISNULL && type != OperatorType.ISNOTNULL && type != OperatorType.NOT)
			leftOperand = ctx.getStack().pop();
		// Stays false for any type the switch does not handle, including arithmetic types such as
		// PLUS or BETWEEN.
		Object compareValue = false;
		// ISNULL and ISNOTNULL have no case in the switch, so their result is decided only by this
		// null check on the single popped operand.
		if (rightOperand == null) {
			if (type == OperatorType.ISNULL)
				compareValue = true;
		} else if (type == OperatorType.ISNOTNULL)
			compareValue = true;
		switch (type) {
		case SETVAL:
			compareValue = this.setValue(rightOperand, leftOperand);
			break;
		case EQUALS:
			compareValue = this.isEquals(rightOperand, leftOperand);
			break;
		case NOTEQUALS:
			compareValue = ! this.isEquals(rightOperand, leftOperand);
			break;
		case NOT:
			// Boolean true is mapped to 1 inside isEquals, so NOT pushes false for true or 1 and
			// true for false, null or any value whose string is not "1".
			compareValue = ! this.isEquals(rightOperand, true);
			break;
		case LESS:
			// A null left operand counts as smaller than anything, and a null right operand makes
			// LESS false.
			if (rightOperand == null && leftOperand == null)
				compareValue = false;
			else if (rightOperand == null)
				compareValue = false;
			else if (leftOperand == null)
				compareValue = true;
			else if (leftOperand instanceof List) {
				compareValue = false;
				List<?> paramsList = (List<?>)leftOperand;
				for(int i = 0; i < paramsList.size(); i ++) {
					String val = paramsList.get(i).toString();
					compareValue = compare(val, rightOperand) < 0;
					if((boolean)compareValue)
						break;
				}
			} else {
				compareValue = compare(leftOperand, rightOperand) < 0;
			}
			break;
		case EQUALSLESS:
			if (rightOperand == null && leftOperand == null)
				compareValue = true;
			else if (rightOperand == null)
				compareValue = false;
			else if (leftOperand == null)
				compareValue = true;
			else if (leftOperand instanceof List) {
				compareValue = false;
				List<?> paramsList = (List<?>)leftOperand;
				for(int i = 0; i < paramsList.size(); i ++) {
					String val = paramsList.get(i).toString();
					compareValue = compare(val, rightOperand) <= 0;
					if((boolean)compareValue)
						break;
				}
			} else {
				compareValue = compare(leftOperand, rightOperand) <= 0;
			}
			break;
		case OVER:
			if (rightOperand == null && leftOperand == null)
				compareValue = false;
			else if (rightOperand == null)
				compareValue = true;
			else if (leftOperand == null)
				compareValue = false;
			else if (leftOperand instanceof List) {
				compareValue = false;
				List<?> paramsList = (List<?>)leftOperand;
				for(int i = 0; i < paramsList.size(); i ++) {
					String val = paramsList.get(i).toString();
					compareValue = compare(val, rightOperand) > 0;
					if((boolean)compareValue)
						break;
				}
			} else {
				compareValue = compare(leftOperand, rightOperand) > 0;
			}
			break;
		case EQUALSOVER:
			// Two nulls, or a null right operand, make EQUALSOVER true, which mirrors EQUALSLESS
			// treating null on the left as smallest.
			if (rightOperand == null && leftOperand == null)
				compareValue = true;
			else if (rightOperand == null)
				compareValue = true;
			else if (leftOperand == null)
				compareValue = false;
			else if (leftOperand instanceof List) {
				compareValue = false;
				List<?> paramsList = (List<?>)leftOperand;
				for(int i = 0; i < paramsList.size(); i ++) {
					String val = paramsList.get(i).toString();
					compareValue = compare(val, rightOperand) >= 0;
					if((boolean)compareValue)
						break;
				}
			} else {
				compareValue = compare(leftOperand, rightOperand) >= 0;
			}
			break;
		case IN:
		  compareValue =  this.in(rightOperand, leftOperand);
		  break;
		case NOTIN:
		  compareValue = ! this.in(rightOperand, leftOperand);
		  break;
		case LIKE:
		  compareValue = this.like(rightOperand, leftOperand);
		  break;
		case NOTLIKE:
		  compareValue = ! this.like(rightOperand, leftOperand);
		  break;
		default:
			break;
		}
		ctx.getStack().push(compareValue);
	}
  
  
  /**
   * If the left operand is null, the object holds only the isFieldOp key.
   */
  private Object setValue(Object rightOperand, Object leftOperand) {
	  JSONObject retObj = new JSONObject();
	  if (leftOperand != null) {
		  retObj.put("field",leftOperand.toString());
		  // value 为 null 时写入空字符串
		  retObj.put("value",(rightOperand == null ? "":rightOperand));
	  }
	  if(getIsFieldOp()) {
		  retObj.put("isFieldOp",true);
	  }
	  else
		  retObj.put("isFieldOp",false);
	  return retObj;
  }
  
  private boolean isEquals(Object rightOperand, Object leftOperand) {
	  boolean compareValue;
	  if (rightOperand == null && leftOperand == null)
		  compareValue = true;
	  else if (rightOperand != null && leftOperand != null) {
		  // Booleans become 1 or 0 so that they match numeric or "1"/"0" operands compared by
		  // string.
		  if(rightOperand instanceof Boolean) {
			  if((Boolean)rightOperand)
				  rightOperand = 1;
			  else
				  rightOperand = 0;
		  }
		  if(leftOperand instanceof Boolean) {
			  if((Boolean)leftOperand)
				  leftOperand = 1;
			  else
				  leftOperand = 0;
		  }
		  if (leftOperand instanceof List) {
			  List<?> paramsList = (List<?>)leftOperand;
			  // List.contains uses equals, so Integer 1 does not match the string "1" here, unlike
			  // the toString comparison below.
			  if(paramsList.contains(rightOperand))
				  compareValue = true;
			  else
				  compareValue = false;
		  } else
			  compareValue =  rightOperand.toString().equals(leftOperand.toString());
	  } else 
		  compareValue = false;
	  return compareValue;
  }
  
  private boolean in(Object rightOperand, Object leftOperand) {
	  boolean compareValue = false;
	  // The right operand must be an array; Array.getLength throws IllegalArgumentException for
	  // any other object.
	  int len = Array.getLength(rightOperand);
	  if (leftOperand instanceof List) {
		  List<?> paramsList = (List<?>)leftOperand;
			for (int i = 0 ; i < len; i++) {
				Object operand = Array.get(rightOperand, i);
				// Each array element is tried first by equals and then by string form, so 5 and
				// "5" match.
				if(paramsList.contains(operand) || (operand != null && containsByToString(paramsList, operand))) {
				  compareValue = true;
				  break;
				}
			}
	  } else {
			for (int i = 0 ; i < len; i++) {
				Object operand = Array.get(rightOperand, i);
				if(leftOperand != null && (leftOperand.equals(operand) || operand != null && leftOperand.toString().equals(operand.toString()))) {
					compareValue = true;
					break;
				}
			}
	  }
	  return compareValue;
  }

  /**
   * 兜底：当集合 contains 匹配失败时，按 toString 比较元素
   */
  private boolean containsByToString(List<?> paramsList, Object operand) {
    String operandStr = operand.toString();
    for (Object item : paramsList) {
      if (item != null && item.toString().equals(operandStr)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * "10" and "9" compare as the numbers 10 and 9; if either side is not a number, by string order.
   */
  private int compare(Object leftOperand, Object rightOperand) {
	  try {
		  return new BigDecimal(leftOperand.toString()).compareTo(new BigDecimal(rightOperand.toString()));
	  }catch(NumberFormatException e) {
		  return leftOperand.toString().compareTo(rightOperand.toString());
	  }
  }

  /**
   * A list on the left matches when one of its values matches; otherwise both operands are cast
   * to String, so a non-string operand raises ClassCastException.
   */
  private boolean like(Object rightOperand, Object leftOperand) {
	  if (leftOperand instanceof List) {
		  for (Object val : (List<?>)leftOperand)
			  if (this.like(rightOperand, val.toString()))
				  return true;
		  return false;
	  }
	  String content = (String)leftOperand;
	  String value = (String)rightOperand;
	  boolean compareValue;
	  if (rightOperand == null && leftOperand == null)
		  compareValue = true;
	  else if (rightOperand != null && leftOperand != null) {
		  // 去掉通配符 % 后再匹配
		  if (value.startsWith("%") && value.endsWith("%"))
			  compareValue = content.contains(value.substring(1, Math.max(1, value.length() - 1)));
		  else if (value.startsWith("%"))
			  compareValue = content.endsWith(value.substring(1));
		  else if (value.endsWith("%"))
			  compareValue = content.startsWith(value.substring(0, value.length() - 1));
		  else
			  compareValue = content.equals(value);
	  } else 
		  compareValue = false;
	  return compareValue;
  }

  public OperatorType getOperatorType() {
    return type;
  }
  
  @Override
  public TokenType getType() {
    return TokenType.OPERATOR;
  }
  
  public boolean getIsFieldOp() {
	  return isFieldOp;
  }
  
	@Override
	public void setIsFieldOp(boolean isFieldOp) {
	    this.isFieldOp = isFieldOp;
	  }
  
  @Override
  public String toString() {
    // The symbols are padded with spaces so that tokens can be concatenated into a readable
    // expression; BETWEEN and the arithmetic types print here even though action does not evaluate
    // them.
    switch (type) {
      case SETVAL:
        return " = ";
      case EQUALS:
        return " == ";
      case NOTEQUALS:
        return " <> ";
      case NOT:
        return " ! ";
      case LESS:
        return " < ";
      case EQUALSLESS:
        return " <= ";
      case OVER:
        return " > ";
      case EQUALSOVER:
        return " >= ";
      case IN:
        return " IN ";
      case NOTIN:
        return " NOT IN ";
      case LIKE:
        return " LIKE ";
      case NOTLIKE:
        return " NOT LIKE ";
      case BETWEEN:
        return " BETWEEN ";
      case NOTBETWEEN:
        return " NOT BETWEEN ";
      case PLUS:
        return " + ";
      case MINUS:
        return " - ";
      case MULTIPLE:
        return " * ";
      case DIVIDE:
        return " / ";
      case REMAINDER:
        return " % ";
      case ISNULL:
        return " IS NULL";
      case ISNOTNULL:
        return " IS NOT NULL";
      default:
        return " __UNRESOLVED_OPERATOR_TYPE__";
    }
  }
}
