/*
 * Stand-in for the host platform's expression evaluator (kd.bos.algo), written from the callers in
 * this repository: it evaluates the expressions of DataSet select/filter/addField(s)/orderBy and of
 * ORM select lists (field names, literals, arithmetic, comparisons, and/or/not, in, is null, case,
 * concat, right, to_integer).
 */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.algo.DataType;

public final class Expression {

    private interface Node {
        Object eval(Function<String, Object> r);
    }

    private static final class Tok {
        final char type; // I identifier, N number, S string, O operator, E end
        final String s;
        final int start;

        Tok(char type, String s, int start) {
            this.type = type;
            this.s = s;
            this.start = start;
        }

        boolean is(String kw) {
            return (type == 'I' || type == 'O') && s.equalsIgnoreCase(kw);
        }
    }

    private static final Map<String, Expression> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "true", "false",
            "case", "when", "then", "else", "end", "as");

    private final String text;
    private final List<Tok> toks;
    private final Set<String> fields = new LinkedHashSet<>();
    private int pos;
    private final Node root;

    private Expression(String text) {
        this.text = text;
        this.toks = tokenize(text);
        this.root = parseOr();
        if (peek().type != 'E') {
            throw error("unexpected '" + peek().s + "'");
        }
    }

    public static Expression parse(String text) {
        if (CACHE.size() > 20000) {
            CACHE.clear();
        }
        return CACHE.computeIfAbsent(text.trim(), Expression::new);
    }

    public Object eval(Function<String, Object> fieldResolver) {
        return root.eval(fieldResolver);
    }

    public Set<String> fieldNames() {
        return Collections.unmodifiableSet(fields);
    }

    @Override
    public String toString() {
        return text;
    }

    /** Splits "a.b x, c as y, case when ... end z" into {expression, alias or null} pairs. */
    public static List<String[]> splitSelect(String selectList) {
        List<String[]> out = new ArrayList<>();
        int depth = 0, from = 0;
        char quote = 0;
        for (int i = 0; i <= selectList.length(); i++) {
            char c = i < selectList.length() ? selectList.charAt(i) : ',';
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String item = selectList.substring(from, Math.min(i, selectList.length())).trim();
                if (!item.isEmpty()) {
                    out.add(splitAlias(item));
                }
                from = i + 1;
            }
        }
        return out;
    }

    private static String[] splitAlias(String item) {
        List<Tok> t;
        try {
            t = tokenize(item);
        } catch (RuntimeException e) {
            return new String[] {item, null};
        }
        int n = t.size() - 1; // without the end token
        if (n >= 2 && t.get(n - 1).type == 'I' && !isKeyword(t.get(n - 1))) {
            Tok last = t.get(n - 1), prev = t.get(n - 2);
            if (prev.is("as")) {
                return new String[] {item.substring(0, prev.start).trim(), last.s};
            }
            boolean endsExpr = prev.type == 'N' || prev.type == 'S' || prev.is(")")
                    || (prev.type == 'I' && (!isKeyword(prev) || prev.is("end") || prev.is("null")
                            || prev.is("true") || prev.is("false")));
            if (endsExpr) {
                return new String[] {item.substring(0, last.start).trim(), last.s};
            }
        }
        return new String[] {item, null};
    }

    private static boolean isKeyword(Tok t) {
        return t.type == 'I' && KEYWORDS.contains(t.s.toLowerCase());
    }

    // ---------------------------------------------------------------- tokenizer

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int st = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (s.charAt(j) == '+' || s.charAt(j) == '-') {
                        j++;
                    }
                    if (j < n && Character.isDigit(s.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(s.charAt(i))) {
                            i++;
                        }
                    }
                }
                if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
                    i++;
                }
                out.add(new Tok('N', s.substring(st, i), st));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int st = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                out.add(new Tok('I', s.substring(st, i), st));
            } else if (c == '\'' || c == '"') {
                int st = i++;
                StringBuilder sb = new StringBuilder();
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("unterminated string in expression: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == c) {
                        if (i < n && s.charAt(i) == c) {
                            sb.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                out.add(new Tok('S', sb.toString(), st));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("==")) {
                    out.add(new Tok('O', two, i));
                    i += 2;
                } else if ("+-*/%()=<>,".indexOf(c) >= 0) {
                    out.add(new Tok('O', String.valueOf(c), i));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected character '" + c + "' in expression: " + s);
                }
            }
        }
        out.add(new Tok('E', "<end>", n));
        return out;
    }

    // ---------------------------------------------------------------- parser

    private Tok peek() {
        return toks.get(pos);
    }

    private Tok peek(int k) {
        return toks.get(Math.min(pos + k, toks.size() - 1));
    }

    private boolean accept(String s) {
        if (peek().is(s)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw error("expected '" + s + "' but found '" + peek().s + "'");
        }
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " in expression: " + text);
    }

    private Node parseOr() {
        Node l = parseAnd();
        while (accept("or")) {
            Node a = l, b = parseAnd();
            l = r -> truthy(a.eval(r)) || truthy(b.eval(r));
        }
        return l;
    }

    private Node parseAnd() {
        Node l = parseNot();
        while (accept("and")) {
            Node a = l, b = parseNot();
            l = r -> truthy(a.eval(r)) && truthy(b.eval(r));
        }
        return l;
    }

    private Node parseNot() {
        if (accept("not")) {
            Node a = parseNot();
            return r -> !truthy(a.eval(r));
        }
        return parseCmp();
    }

    private Node parseCmp() {
        Node l = parseAdd();
        while (true) {
            Tok t = peek();
            if (t.type == 'O' && (t.s.equals("=") || t.s.equals("==") || t.s.equals("!=") || t.s.equals("<>")
                    || t.s.equals("<") || t.s.equals("<=") || t.s.equals(">") || t.s.equals(">="))) {
                pos++;
                Node a = l, b = parseAdd();
                String op = t.s;
                l = r -> cmp(op, a.eval(r), b.eval(r));
            } else if (t.is("is")) {
                pos++;
                boolean neg = accept("not");
                expect("null");
                Node a = l;
                l = r -> (a.eval(r) == null) != neg;
            } else if (t.is("in") || (t.is("not") && peek(1).is("in"))) {
                boolean neg = accept("not");
                expect("in");
                expect("(");
                List<Node> items = new ArrayList<>();
                do {
                    items.add(parseOr());
                } while (accept(","));
                expect(")");
                Node a = l;
                l = r -> {
                    Object v = a.eval(r);
                    if (v == null) {
                        return false;
                    }
                    boolean found = false;
                    for (Node it : items) {
                        Object w = it.eval(r);
                        if (w != null && compare(v, w) == 0) {
                            found = true;
                            break;
                        }
                    }
                    return found != neg;
                };
            } else {
                return l;
            }
        }
    }

    private Node parseAdd() {
        Node l = parseMul();
        while (peek().is("+") || peek().is("-")) {
            char op = toks.get(pos++).s.charAt(0);
            Node a = l, b = parseMul();
            l = r -> arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node parseMul() {
        Node l = parseUnary();
        while (peek().is("*") || peek().is("/") || peek().is("%")) {
            char op = toks.get(pos++).s.charAt(0);
            Node a = l, b = parseUnary();
            l = r -> arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node parseUnary() {
        if (accept("-")) {
            Node a = parseUnary();
            return r -> negate(a.eval(r));
        }
        if (accept("+")) {
            return parseUnary();
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        Tok t = toks.get(pos++);
        switch (t.type) {
            case 'N': {
                Object v = number(t.s);
                return r -> v;
            }
            case 'S': {
                String v = t.s;
                return r -> v;
            }
            case 'O':
                if (t.s.equals("(")) {
                    Node a = parseOr();
                    expect(")");
                    return a;
                }
                break;
            case 'I':
                if (t.is("null")) {
                    return r -> null;
                } else if (t.is("true")) {
                    return r -> Boolean.TRUE;
                } else if (t.is("false")) {
                    return r -> Boolean.FALSE;
                } else if (t.is("case")) {
                    return parseCase();
                } else if (peek().is("(")) {
                    pos++;
                    List<Node> args = new ArrayList<>();
                    if (!accept(")")) {
                        do {
                            args.add(parseOr());
                        } while (accept(","));
                        expect(")");
                    }
                    return function(t.s.toLowerCase(), args.toArray(new Node[0]));
                } else if (!isKeyword(t)) {
                    String name = t.s;
                    fields.add(name);
                    return r -> r.apply(name);
                }
                break;
            default:
                break;
        }
        throw error("unexpected '" + t.s + "'");
    }

    private Node parseCase() {
        Node operand = peek().is("when") ? null : parseOr();
        List<Node[]> whens = new ArrayList<>();
        while (accept("when")) {
            Node c = parseOr();
            expect("then");
            whens.add(new Node[] {c, parseOr()});
        }
        Node other = accept("else") ? parseOr() : r -> null;
        expect("end");
        if (whens.isEmpty()) {
            throw error("case without when");
        }
        return r -> {
            Object ov = operand == null ? null : operand.eval(r);
            for (Node[] w : whens) {
                Object c = w[0].eval(r);
                if (operand == null ? truthy(c) : (ov != null && c != null && compare(ov, c) == 0)) {
                    return w[1].eval(r);
                }
            }
            return other.eval(r);
        };
    }

    private Node function(String name, Node[] a) {
        switch (name) {
            case "concat":
                return r -> {
                    StringBuilder sb = new StringBuilder();
                    for (Node n : a) {
                        Object v = n.eval(r);
                        sb.append(v == null ? "" : str(v));
                    }
                    return sb.toString();
                };
            case "right":
                argCount(name, a, 2);
                return r -> {
                    Object v = a[0].eval(r), k = a[1].eval(r);
                    if (v == null || k == null) {
                        return null;
                    }
                    String s = str(v);
                    int len = ((Number) DataType.IntegerType.convertValue(k)).intValue();
                    return len >= s.length() ? s : s.substring(s.length() - Math.max(len, 0));
                };
            case "to_integer":
                argCount(name, a, 1);
                return r -> {
                    Object v = a[0].eval(r);
                    try {
                        return v == null ? null : DataType.IntegerType.convertValue(v);
                    } catch (RuntimeException e) {
                        return null;
                    }
                };
            default:
                throw error("unknown function " + name);
        }
    }

    private void argCount(String name, Node[] a, int n) {
        if (a.length != n) {
            throw error(name + " takes " + n + " arguments");
        }
    }

    // ---------------------------------------------------------------- values

    private static Object number(String s) {
        if (s.endsWith("L") || s.endsWith("l")) {
            return Long.valueOf(s.substring(0, s.length() - 1));
        }
        if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            try {
                long v = Long.parseLong(s);
                return v == (int) v ? (Object) (int) v : (Object) v;
            } catch (NumberFormatException tooLong) {
                // kept as a decimal below
            }
        }
        return new BigDecimal(s);
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static BigDecimal dec(Object v) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(v);
    }

    private static String str(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static Object negate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return -(Integer) v;
        }
        if (integral(v)) {
            return -((Number) v).longValue();
        }
        return dec(v).negate();
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            try {
                return dec(a).add(dec(b));
            } catch (RuntimeException e) {
                return str(a) + str(b);
            }
        }
        if (integral(a) && integral(b) && op != '/') {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            try {
                switch (op) {
                    case '+':
                        return Math.addExact(x, y);
                    case '-':
                        return Math.subtractExact(x, y);
                    case '*':
                        return Math.multiplyExact(x, y);
                    default:
                        return y == 0 ? null : x % y;
                }
            } catch (ArithmeticException overflow) {
                // falls through to BigDecimal arithmetic
            }
        }
        BigDecimal x = dec(a), y = dec(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '/':
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
            default:
                return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    private static boolean cmp(String op, Object a, Object b) {
        switch (op) {
            case "=":
            case "==":
                return a == null || b == null ? a == b : compare(a, b) == 0;
            case "!=":
            case "<>":
                return a == null || b == null ? a != b : compare(a, b) != 0;
            default:
                if (a == null || b == null) {
                    return false;
                }
                int c = compare(a, b);
                return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
        }
    }

    /** SQL-like truth value: Boolean, non-zero number, "true" or "1"; null is false. */
    public static boolean truthy(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return dec(v).signum() != 0;
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /**
     * Orders two values: null first; numbers of any class by value; dates by time; booleans; a number
     * or date against a string by converting the string; otherwise by text.
     */
    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return dec(a).compareTo(dec(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(truthy(a), truthy(b));
            }
            if (a instanceof Number || b instanceof Number) {
                return dec(a).compareTo(dec(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return ((Date) DataType.DateType.convertValue(a)).compareTo((Date) DataType.DateType.convertValue(b));
            }
        } catch (RuntimeException notConvertible) {
            // compared by text below
        }
        return str(a).compareTo(str(b));
    }
}
