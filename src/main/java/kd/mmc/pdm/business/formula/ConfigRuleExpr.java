/*
 * A configuration-rule formula, parsed once into postfix tokens (shunting-yard) and run on the
 * stack of an ExprContext. A formula is one or more statements separated by ';' or a line break.
 * A statement uses the operators as OperatorToken prints them: = == <> ! < <= > >= IN, NOT IN,
 * LIKE, NOT LIKE, IS NULL, IS NOT NULL (words in any case), and parentheses. Operands are:
 * - a feature number, bare (letters, digits, '_' and '.', not starting with a digit) or in
 *   brackets ([01-A]); it pushes the feature's value list from the predefined param "params";
 * - a string in single or double quotes, a number (a BigDecimal), true, false or null;
 * - after IN or NOT IN, a parenthesised list of such constants, pushed as an array.
 * "!" applies to the whole comparison that follows it. "=" assigns: its left side is one feature,
 * whose number is pushed instead of its values. Arithmetic and BETWEEN are refused, as
 * OperatorToken does not evaluate them. Types "1" and "2" give true when every statement is true;
 * type "3" gives a map of feature number to the value each assignment sets.
 */
package kd.mmc.pdm.business.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pdm.business.formula.enums.OperatorType;
import kd.mmc.pdm.business.formula.enums.TokenType;
import kd.mmc.pdm.business.formula.token.OperatorToken;

import org.json.JSONObject;

public class ConfigRuleExpr {

	private static final Map<String, OperatorType> SYMBOLS = new HashMap<>(32);
	static {
		for (OperatorType t : OperatorType.values())
			SYMBOLS.put(new OperatorToken(t).toString().trim(), t);
	}

	private static final EnumSet<OperatorType> UNSUPPORTED = EnumSet.of(OperatorType.NOT, OperatorType.BETWEEN,
			OperatorType.NOTBETWEEN, OperatorType.PLUS, OperatorType.MINUS, OperatorType.MULTIPLE,
			OperatorType.DIVIDE, OperatorType.REMAINDER);

	private final String formula;
	private final String type;
	private final List<List<IToken>> statements = new ArrayList<>();
	private final List<String> lexemes;
	private int pos;

	public ConfigRuleExpr(String formula, String type) {
		this.formula = formula == null ? "" : formula;
		this.type = type;
		lexemes = lex(this.formula);
		for (pos = 0; pos < lexemes.size(); pos++) {
			List<IToken> statement = parseStatement();
			if (!statement.isEmpty())
				statements.add(statement);
		}
	}

	public Object execute(ExprContext ctx) {
		boolean assign = "3".equals(type);
		Map<String, Object> values = new LinkedHashMap<>();
		boolean met = true;
		for (List<IToken> statement : statements) {
			for (IToken token : statement)
				token.action(ctx);
			Object ret = ctx.getStack().pop();
			if (assign && ret instanceof JSONObject && ((JSONObject) ret).has("field")) {
				JSONObject set = (JSONObject) ret;
				Object value = set.get("value");
				// a value taken from another feature is that feature's first value
				if (set.getBoolean("isFieldOp") && value instanceof List)
					value = ((List<?>) value).isEmpty() ? "" : ((List<?>) value).get(0);
				values.put(set.getString("field"), value);
			} else if (!assign && ret instanceof Boolean)
				met &= (Boolean) ret;
			else
				throw error(assign
						? ResManager.loadKDString("每条语句须为特征赋值", "ConfigRuleExpr_1", "mmc-pdm-business", new Object[0])
						: ResManager.loadKDString("每条语句须为条件", "ConfigRuleExpr_2", "mmc-pdm-business", new Object[0]));
		}
		return assign ? values : met;
	}

	private List<IToken> parseStatement() {
		List<IToken> out = new ArrayList<>();
		List<OperatorType> ops = new ArrayList<>(); // null marks an open parenthesis
		boolean wantOperand = true;
		for (; pos < lexemes.size() && !";".equals(lexemes.get(pos)); pos++) {
			String lx = lexemes.get(pos);
			OperatorType top = ops.isEmpty() ? null : ops.get(ops.size() - 1);
			if (wantOperand) {
				boolean in = top == OperatorType.IN || top == OperatorType.NOTIN;
				if (!in && ("!".equals(lx) || "(".equals(lx))) {
					ops.add("!".equals(lx) ? OperatorType.NOT : null);
					continue;
				}
				out.add(in ? list() : operand());
				wantOperand = false;
			} else if (")".equals(lx)) {
				int open = ops.lastIndexOf(null);
				if (open < 0)
					throw error(ResManager.loadKDString("括号不配对", "ConfigRuleExpr_3", "mmc-pdm-business", new Object[0]));
				popAbove(ops, open, out);
				ops.remove(open);
			} else {
				OperatorType op = operator();
				if (op == OperatorType.ISNULL || op == OperatorType.ISNOTNULL) {
					out.add(new OperatorToken(op));
					continue;
				}
				int i = ops.size() - 1;
				while (i >= 0 && ops.get(i) != null && precedence(ops.get(i)) >= precedence(op))
					i--;
				popAbove(ops, i, out);
				if (op == OperatorType.SETVAL) {
					if (out.size() != 1 || !ops.isEmpty() || out.get(0).getType() != TokenType.FIELD)
						throw error(ResManager.loadKDString("“=”左侧须为一个特征", "ConfigRuleExpr_4", "mmc-pdm-business", new Object[0]));
					out.get(0).setIsFieldOp(true);
				}
				ops.add(op);
				wantOperand = true;
			}
		}
		if (wantOperand && !(out.isEmpty() && ops.isEmpty()) || ops.contains(null))
			throw error(ResManager.loadKDString("语句不完整", "ConfigRuleExpr_5", "mmc-pdm-business", new Object[0]));
		popAbove(ops, -1, out);
		if (out.size() == 3 && out.get(1).getType() == TokenType.FIELD
				&& ((OperatorToken) out.get(2)).getOperatorType() == OperatorType.SETVAL)
			out.get(2).setIsFieldOp(true);
		return out;
	}

	private static int precedence(OperatorType op) {
		return op == OperatorType.SETVAL ? 0 : op == OperatorType.NOT ? 1 : 2;
	}

	private static void popAbove(List<OperatorType> ops, int index, List<IToken> out) {
		while (ops.size() - 1 > index)
			out.add(new OperatorToken(ops.remove(ops.size() - 1)));
	}

	/** The longest operator symbol (of up to three words) at pos. */
	private OperatorType operator() {
		for (int words = Math.min(3, lexemes.size() - pos); words > 0; words--) {
			String symbol = String.join(" ", lexemes.subList(pos, pos + words)).toUpperCase();
			OperatorType op = SYMBOLS.get(symbol);
			if (op != null) {
				if (UNSUPPORTED.contains(op))
					throw error(String.format(ResManager.loadKDString("不支持运算符“%s”", "ConfigRuleExpr_6", "mmc-pdm-business", new Object[0]), symbol));
				pos += words - 1;
				return op;
			}
		}
		throw error(String.format(ResManager.loadKDString("“%s”处应为运算符", "ConfigRuleExpr_7", "mmc-pdm-business", new Object[0]), lexemes.get(pos)));
	}

	private Operand operand() {
		String lx = lexemes.get(pos);
		if ("-".equals(lx) && pos + 1 < lexemes.size())
			lx = "-" + lexemes.get(++pos);
		char c = lx.charAt(0);
		if (c == '"' || c == '\'' || c == '[') {
			String text = lx.substring(1, lx.length() - 1);
			return c == '[' ? new Operand(text, null) : new Operand(null, text);
		}
		if (c == '-' || c == '.' || Character.isDigit(c)) {
			try {
				return new Operand(null, new BigDecimal(lx));
			} catch (NumberFormatException e) {
				throw error(String.format(ResManager.loadKDString("数字“%s”有误", "ConfigRuleExpr_8", "mmc-pdm-business", new Object[0]), lx));
			}
		}
		switch (lx.toUpperCase()) {
		case "TRUE":
			return new Operand(null, Boolean.TRUE);
		case "FALSE":
			return new Operand(null, Boolean.FALSE);
		case "NULL":
			return new Operand(null, null);
		default:
			if (Character.isLetter(c) || c == '_')
				return new Operand(lx, null);
			throw error(String.format(ResManager.loadKDString("“%s”处应为操作数", "ConfigRuleExpr_9", "mmc-pdm-business", new Object[0]), lx));
		}
	}

	/** The constant list after IN or NOT IN; pos is at its '('. */
	private Operand list() {
		if (!"(".equals(lexemes.get(pos)))
			throw error(ResManager.loadKDString("IN后须为常量列表", "ConfigRuleExpr_10", "mmc-pdm-business", new Object[0]));
		List<Object> values = new ArrayList<>();
		do {
			Operand item = ++pos < lexemes.size() ? operand() : null;
			if (item == null || item.field != null)
				throw error(ResManager.loadKDString("IN后须为常量列表", "ConfigRuleExpr_10", "mmc-pdm-business", new Object[0]));
			values.add(item.value);
			pos++;
		} while (pos < lexemes.size() && ",".equals(lexemes.get(pos)));
		if (pos >= lexemes.size() || !")".equals(lexemes.get(pos)))
			throw error(ResManager.loadKDString("IN列表缺少“)”", "ConfigRuleExpr_11", "mmc-pdm-business", new Object[0]));
		return new Operand(null, values.toArray());
	}

	/** Words and numbers, quoted strings, [bracketed] names, ';' for a statement end, symbols. */
	private List<String> lex(String s) {
		List<String> out = new ArrayList<>();
		int n = s.length();
		for (int i = 0, j; i < n; i = j) {
			char c = s.charAt(i);
			j = i + 1;
			if (c == '"' || c == '\'' || c == '[') {
				j = s.indexOf(c == '[' ? ']' : c, j) + 1;
				if (j == 0)
					throw error(String.format(ResManager.loadKDString("“%s”未闭合", "ConfigRuleExpr_12", "mmc-pdm-business", new Object[0]), c));
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.'))
					j++;
			} else if (j < n && (c == '<' || c == '>' || c == '=') && (s.charAt(j) == '=' || c == '<' && s.charAt(j) == '>')) {
				j++;
			} else if (Character.isWhitespace(c) && c != '\n') {
				continue;
			}
			out.add(c == '\n' ? ";" : s.substring(i, j));
		}
		return out;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(String.format(ResManager.loadKDString("%1$s，公式：%2$s", "ConfigRuleExpr_0", "mmc-pdm-business", new Object[0]), message, formula));
	}

	/** A constant, or a feature whose values (or, as an assignment target, number) it pushes. */
	private static final class Operand implements IToken {

		private final String field;
		private final Object value;
		private boolean target;

		Operand(String field, Object value) {
			this.field = field;
			this.value = value;
		}

		@Override
		public void action(ExprContext ctx) {
			if (field == null || target) {
				ctx.getStack().push(field == null ? value : field);
				return;
			}
			Object params = ctx.getPreDefinedParam("params");
			ctx.getStack().push(params instanceof Map ? ((Map<?, ?>) params).get(field) : null);
		}

		@Override
		public TokenType getType() {
			return field == null ? TokenType.VALUE : TokenType.FIELD;
		}

		@Override
		public void setIsFieldOp(boolean isFieldOp) {
			target = isFieldOp;
		}
	}
}
