/*
 * Run state of one formula: the operand stack the tokens work on (it accepts null) and the
 * predefined params, such as "params", the map of feature number to its values.
 */
package kd.mmc.pdm.business.formula;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ExprContext {

	private final Stack<Object> stack = new Stack<>();

	private final Map<String, Object> preDefinedParams = new HashMap<>(4);

	public Stack<Object> getStack() {
		return stack;
	}

	public void addPreDefinedParam(String name, Object value) {
		preDefinedParams.put(name, value);
	}

	public Object getPreDefinedParam(String name) {
		return preDefinedParams.get(name);
	}
}
