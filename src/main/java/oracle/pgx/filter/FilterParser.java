/*
 * Turns the text of a filter expression into a tree of LeafNode objects by recursive descent, with
 * one method per precedence level that calls the next tighter level for its operands. Every method
 * shares the cursor pos into text and consumes input only by moving it forward; accept and expect
 * skip whitespace and take a token, while peekToken only looks at it. parse runs the loosest level
 * and refuses any text left over. parseAndPrepare also prepares the tree against a PrepareContext,
 * adds the expression text to any IllegalArgumentException, and refuses a result that is not
 * boolean.
 */
package oracle.pgx.filter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.BinaryNode;
import oracle.pgx.filter.nodes.BinaryNode.Operator;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefFunctionNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UdfCallNode;
import oracle.pgx.filter.nodes.UnaryNode;
import oracle.pgx.filter.nodes.UntypedPropertyNode;

/**
 * Recursive-descent parser of filter expressions. Grammar, loosest binding first; keywords are
 * case-insensitive:
 *
 * <pre>
 * filter     := or EOF
 * or         := and (('||' | 'or') and)*
 * and        := not (('&amp;&amp;' | 'and') not)*
 * not        := ('!' | 'not') not | comparison
 * comparison := additive (('=' | '==' | '!=' | '&lt;&gt;' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') additive)?
 * additive   := term (('+' | '-') term)*
 * term       := unary (('*' | '/' | '%') unary)*
 * unary      := '-' unary | primary
 * primary    := number | string | 'true' | 'false' | 'null'
 *             | ('date' | 'time' | 'timestamp') string
 *             | '(' or ')'
 *             | ref ('.' name | '.' method '(' args ')')?
 *             | name ('.' name)* '(' args ')'          -- user-defined function [namespace.]name
 *             | constant                               -- __SRC_ID, __DST_ID when bound
 * ref        := 'vertex' (vertex filters) | 'edge' | 'src' | 'dst' (edge filters)
 * method     := 'id' | 'inDegree' | 'outDegree' | 'degree' | 'label' | 'labels' | 'hasLabel'
 * number     := digits ['.' digits] [('e'|'E') ['+'|'-'] digits] ['L' | 'F' | 'D']
 * string     := '...' or "..." with '\' escaping the next character
 * </pre>
 *
 * A plain integer is an int, or a long when it does not fit; a number with a fraction or exponent
 * is a double, or a float with the suffix F. A time or timestamp with an offset is one with a time
 * zone. A malformed expression is refused with the position (offset from 0) where it goes wrong.
 */
public final class FilterParser {

    /**
     * peekToken returns the first entry that matches, so each two-character symbol must come
     * before its one-character prefix; with "<" listed first, "a <= b" would read as "<" followed
     * by "=".
     */
    private static final String[] SYMBOLS = {
        "&&", "||", "==", "!=", "<>", "<=", ">=", "<", ">", "=", "!", "+", "-", "*", "/", "%", "(", ")", ",", "."
    };

    private final String text;
    private final FilterType filterType;
    /**
     * Names are matched case-sensitively and only after the keywords, so a constant named "vertex"
     * or "true" is never reached.
     */
    private final Map<String, Integer> vertexConstants;
    /**
     * Offset of the next unread character, shared by all parse methods; error messages report it
     * as the position.
     */
    private int pos;

    private FilterParser(String text, FilterType filterType, Map<String, Integer> vertexConstants) {
        this.text = text;
        this.filterType = filterType;
        this.vertexConstants = vertexConstants;
    }

    /**
     * Parses an expression into an unprepared tree.
     *
     * @param vertexConstants names that stand for fixed vertices (internal ids)
     */
    public static LeafNode parse(String text, FilterType filterType, Map<String, Integer> vertexConstants) {
        FilterParser parser = new FilterParser(text, filterType, vertexConstants);
        // The whole expression starts at the loosest level; a single pass over the text builds the
        // tree.
        LeafNode node = parser.or();
        parser.skipSpace();
        // Text left after a complete expression is refused at its first token; for example, in
        // "x.a = 1 )" the unmatched ")" is reported.
        if (parser.pos < text.length()) {
            throw parser.error("unexpected '" + parser.peekToken() + "'");
        }
        return node;
    }

    /**
     * Parses the expression of a filter and prepares it against the context; the result is a
     * boolean node.
     */
    public static LeafNode parseAndPrepare(GraphFilter filter, Map<String, Integer> vertexConstants,
            PrepareContext context) {
        // Result-set filters carry no expression text, so they are refused before any parsing.
        if (filter.isResultSetFilter() || filter.getFilterExpression() == null) {
            throw new IllegalArgumentException("filter has no expression: " + filter);
        }
        LeafNode prepared;
        try {
            prepared = parse(filter.getFilterExpression(), filter.getType(), vertexConstants).prepare(context);
        } catch (IllegalArgumentException e) {
            // Messages built by error() already start this way and include the text, so they pass
            // through unchanged; other failures, such as those from prepare, get wrapped with the
            // expression.
            if (e.getMessage().startsWith("invalid filter expression")) {
                throw e;
            }
            throw new IllegalArgumentException("invalid filter expression '" + filter.getFilterExpression() + "': "
                    + e.getMessage(), e);
        }
        // BOOLEAN passes, and so does a null type.
        if (prepared.getType() != ValueType.BOOLEAN && prepared.getType() != null) {
            throw new IllegalArgumentException("filter expression must be boolean, not " + prepared.getType() + ": "
                    + filter.getFilterExpression());
        }
        return prepared;
    }

    /**
     * Same as above with no named vertex constants.
     */
    public static LeafNode parseAndPrepare(GraphFilter filter, PrepareContext context) {
        return parseAndPrepare(filter, Collections.emptyMap(), context);
    }

    private LeafNode or() {
        LeafNode left = and();
        int at;
        // Because peekToken reads a whole name, "order" or "oracle" is never taken as the keyword
        // "or"; repeated operators fold to the left, so "a or b or c" becomes OR(OR(a, b), c).
        while ((at = accept("||", "or")) >= 0) {
            left = new BinaryNode(Operator.OR, left, and(), at);
        }
        return left;
    }

    private LeafNode and() {
        LeafNode left = not();
        int at;
        while ((at = accept("&&", "and")) >= 0) {
            left = new BinaryNode(Operator.AND, left, not(), at);
        }
        return left;
    }

    private LeafNode not() {
        int at = accept("!", "not");
        // Prefix recursion, so "not not x" nests two UnaryNodes; the flag true here and false in
        // unary() is what tells logical negation from arithmetic minus.
        return at >= 0 ? new UnaryNode(true, not(), at) : comparison();
    }

    /**
     * At most one comparison operator is taken, so "a < b < c" leaves "< c" unread and it is
     * refused by parse or by a closing expect.
     */
    private LeafNode comparison() {
        LeafNode left = additive();
        skipSpace();
        int at = pos;
        String token = peekToken();
        Operator operator;
        switch (token) {
            case "=":
            case "==":
                operator = Operator.EQ;
                break;
            case "!=":
            case "<>":
                operator = Operator.NE;
                break;
            case "<":
                operator = Operator.LT;
                break;
            case "<=":
                operator = Operator.LE;
                break;
            case ">":
                operator = Operator.GT;
                break;
            case ">=":
                operator = Operator.GE;
                break;
            // Any other token, including the empty one at the end of the text, means there is no
            // comparison.
            default:
                return left;
        }
        // The operator was only peeked, so the cursor is moved past it here.
        pos += token.length();
        return new BinaryNode(operator, left, additive(), at);
    }

    /**
     * Left-associative, so "5 - 2 - 1" builds SUB(SUB(5, 2), 1), which is 2; operands come from
     * term(), so "*" binds tighter than "+".
     */
    private LeafNode additive() {
        LeafNode left = term();
        int at;
        while (true) {
            if ((at = accept("+")) >= 0) {
                left = new BinaryNode(Operator.ADD, left, term(), at);
            } else if ((at = accept("-")) >= 0) {
                left = new BinaryNode(Operator.SUB, left, term(), at);
            } else {
                return left;
            }
        }
    }

    private LeafNode term() {
        LeafNode left = unary();
        int at;
        while (true) {
            if ((at = accept("*")) >= 0) {
                left = new BinaryNode(Operator.MUL, left, unary(), at);
            } else if ((at = accept("/")) >= 0) {
                left = new BinaryNode(Operator.DIV, left, unary(), at);
            } else if ((at = accept("%")) >= 0) {
                left = new BinaryNode(Operator.MOD, left, unary(), at);
            } else {
                return left;
            }
        }
    }

    private LeafNode unary() {
        int at = accept("-");
        // Minus binds tighter than "*", so "-a * b" is MUL(-a, b). A negative literal is a
        // negation of a positive one: "-2147483648" reads 2147483648, which exceeds
        // Integer.MAX_VALUE, so the value is a LONG.
        return at >= 0 ? new UnaryNode(false, unary(), at) : primary();
    }

    private LeafNode primary() {
        skipSpace();
        int start = pos;
        if (pos >= text.length()) {
            throw error("unexpected end of expression");
        }
        char c = text.charAt(pos);
        // A number must start with a digit; ".5" reaches the identifier check below and is
        // refused.
        if (Character.isDigit(c)) {
            return number();
        }
        if (c == '\'' || c == '"') {
            return new ConstantNode(string(), ValueType.STRING, start);
        }
        // Parentheses restart at the loosest level, so any expression may appear inside.
        if (accept("(") >= 0) {
            LeafNode inner = or();
            expect(")");
            return inner;
        }
        if (!isIdentifierStart(c)) {
            throw error("unexpected '" + peekToken() + "'");
        }
        String name = identifier();
        // Locale.ROOT makes "TRUE" or "Vertex" a keyword whatever the default locale.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "true":
                return new ConstantNode(true, ValueType.BOOLEAN, start);
            case "false":
                return new ConstantNode(false, ValueType.BOOLEAN, start);
            case "null":
                return new ConstantNode(null, null, start);
            case "date":
            case "time":
            case "timestamp":
                skipSpace();
                // These words form a literal only before a quote; otherwise the name falls
                // through, so "date(x)" becomes a call to a function named date.
                if (pos < text.length() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"')) {
                    return temporal(name.toLowerCase(Locale.ROOT), start);
                }
                break;
            case "vertex":
                return reference(RefType.VERTEX, start);
            case "edge":
                return reference(RefType.EDGE, start);
            case "src":
                return reference(RefType.SRC, start);
            case "dst":
                return reference(RefType.DST, start);
            default:
                break;
        }
        if (vertexConstants.containsKey(name)) {
            return new ConstantNode(vertexConstants.get(name), ValueType.VERTEX, start);
        }
        // Dotted parts are collected for a function call: "a.b.c(1)" gives namespace "a.b" and
        // name "c", and a name without a dot gives a null namespace.
        StringBuilder qualified = new StringBuilder(name);
        while (accept(".") >= 0) {
            qualified.append('.').append(identifier());
        }
        skipSpace();
        // A bare name that is not a keyword, a constant or a call is refused at its first
        // character.
        if (!peekToken().equals("(")) {
            throw error(start, "unknown name '" + qualified + "'");
        }
        int dot = qualified.lastIndexOf(".");
        String namespace = dot < 0 ? null : qualified.substring(0, dot);
        return new UdfCallNode(namespace, qualified.substring(dot + 1), arguments(), start);
    }

    private LeafNode reference(RefType refType, int start) {
        // A vertex filter accepts only vertex; any other filter type accepts edge, src and dst but
        // not vertex.
        boolean allowed = filterType == FilterType.VERTEX ? refType == RefType.VERTEX : refType != RefType.VERTEX;
        if (!allowed) {
            throw error(start, "'" + refType.name().toLowerCase() + "' cannot be used in a "
                    + filterType.name().toLowerCase() + " filter");
        }
        // Graph filters bind one element of each reference type, hence slot 0.
        RefNode ref = new RefNode(refType, 0, start);
        if (accept(".") < 0) {
            return ref;
        }
        skipSpace();
        int memberStart = pos;
        String member = identifier();
        // A member without parentheses is a property name, as in "vertex.age"; it is resolved only
        // when the tree is prepared.
        if (accept("(") < 0) {
            return new PropertyAccess(ref, new UntypedPropertyNode(member, memberStart), false, true);
        }
        RefFunctionNode.Function function;
        String label = null;
        // Method names are matched case-sensitively, unlike keywords, so "ID()" is an unknown
        // method; every method except hasLabel must be followed directly by ")".
        switch (member) {
            case "id":
                function = RefFunctionNode.Function.ID;
                break;
            case "inDegree":
                function = RefFunctionNode.Function.IN_DEGREE;
                break;
            case "outDegree":
                function = RefFunctionNode.Function.OUT_DEGREE;
                break;
            case "degree":
                function = RefFunctionNode.Function.DEGREE;
                break;
            case "label":
                function = RefFunctionNode.Function.LABEL;
                break;
            case "labels":
                function = RefFunctionNode.Function.LABELS;
                break;
            case "hasLabel":
                function = RefFunctionNode.Function.HAS_LABEL;
                skipSpace();
                // The label must be a quoted literal, not an expression.
                if (pos >= text.length() || (text.charAt(pos) != '\'' && text.charAt(pos) != '"')) {
                    throw error("expected a label in quotes");
                }
                label = string();
                break;
            default:
                throw error(memberStart, "unknown method '" + member + "'");
        }
        expect(")");
        return new RefFunctionNode(function, ref, label, memberStart);
    }

    /**
     * "f()" gives an empty list; each argument is a full expression, and a trailing comma as in
     * "f(a,)" fails because primary() meets ")".
     */
    private List<LeafNode> arguments() {
        expect("(");
        List<LeafNode> arguments = new ArrayList<>();
        if (accept(")") >= 0) {
            return arguments;
        }
        do {
            arguments.add(or());
        } while (accept(",") >= 0);
        expect(")");
        return arguments;
    }

    private LeafNode number() {
        int start = pos;
        boolean decimal = false;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        // A dot is part of the number only when a digit follows; otherwise it is left for the
        // caller.
        if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
            decimal = true;
            pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        // An exponent needs at least one digit, so "1e" and "1e+" are malformed.
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            decimal = true;
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            if (pos >= text.length() || !Character.isDigit(text.charAt(pos))) {
                throw error("malformed number");
            }
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        String digits = text.substring(start, pos);
        // The suffix is case-insensitive ("10l" is a long); a space stands for "no character" at
        // the end of the text.
        char suffix = pos < text.length() ? Character.toUpperCase(text.charAt(pos)) : ' ';
        if (suffix == 'L' || suffix == 'F' || suffix == 'D') {
            pos++;
        }
        // A letter right after the number, as in "12abc" or "1LL", is refused so that a number and
        // a name never run together.
        if (pos < text.length() && isIdentifierStart(text.charAt(pos))) {
            throw error("malformed number");
        }
        try {
            // F wins over integer digits: "3F" is the float 3.0.
            if (suffix == 'F') {
                return new ConstantNode(Float.parseFloat(digits), ValueType.FLOAT, start);
            }
            if (decimal || suffix == 'D') {
                return new ConstantNode(Double.parseDouble(digits), ValueType.DOUBLE, start);
            }
            // The digits carry no sign, so the value is never negative: "2147483647" is an
            // INTEGER, "2147483648" or "5L" is a LONG, and digits beyond the long range are
            // reported as out of range.
            long value = Long.parseLong(digits);
            if (suffix != 'L' && value <= Integer.MAX_VALUE) {
                return new ConstantNode((int) value, ValueType.INTEGER, start);
            }
            return new ConstantNode(value, ValueType.LONG, start);
        } catch (NumberFormatException e) {
            throw error(start, "number out of range");
        }
    }

    private LeafNode temporal(String kind, int start) {
        int literalStart = pos;
        // The quoted text is trimmed before it is parsed as an ISO value.
        String value = string().trim();
        try {
            switch (kind) {
                case "date":
                    return new ConstantNode(LocalDate.parse(value), ValueType.LOCAL_DATE, start);
                case "time":
                    // The offset sign is searched only after the first ':', so "10:15:30+01:00" is
                    // an OffsetTime and "10:15:30" is a LocalTime.
                    if (hasOffset(value, value.indexOf(':'))) {
                        return new ConstantNode(OffsetTime.parse(value), ValueType.TIME_WITH_TIMEZONE, start);
                    }
                    return new ConstantNode(LocalTime.parse(value), ValueType.TIME, start);
                default:
                    // A space between the date and the time becomes 'T', so both separators are
                    // accepted.
                    String iso = value.replace(' ', 'T');
                    // The search for an offset starts at 'T', so the hyphens in the date part are
                    // not taken for a negative offset.
                    if (hasOffset(iso, iso.indexOf('T'))) {
                        return new ConstantNode(OffsetDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                                ValueType.TIMESTAMP_WITH_TIMEZONE, start);
                    }
                    return new ConstantNode(LocalDateTime.parse(iso), ValueType.TIMESTAMP, start);
            }
        } catch (DateTimeParseException e) {
            // The error points at the opening quote of the literal.
            throw error(literalStart, "malformed " + kind + " '" + value + "'");
        }
    }

    /**
     * The value has an offset when it ends in Z or has '+' or '-' at or after timeStart; a
     * timeStart of -1 means there is no time part, so the result is false.
     */
    private static boolean hasOffset(String value, int timeStart) {
        return timeStart >= 0 && (value.endsWith("Z") || value.indexOf('+', timeStart) >= 0
                || value.indexOf('-', timeStart) >= 0);
    }

    /**
     * The caller must leave pos on the opening quote. A backslash keeps the next character
     * literally, so 'it\'s' gives it's and \n gives n; a backslash as the last character is kept
     * as it is.
     */
    private String string() {
        int start = pos;
        char quote = text.charAt(pos++);
        StringBuilder value = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
                pos++;
            }
            value.append(text.charAt(pos++));
        }
        if (pos >= text.length()) {
            // Reported at the opening quote, since the end of the text gives no useful position.
            throw error(start, "unterminated string");
        }
        pos++;
        return value.toString();
    }

    private String identifier() {
        skipSpace();
        int start = pos;
        // A name starts with a letter or '_' and continues with letters, digits or '_'.
        if (pos >= text.length() || !isIdentifierStart(text.charAt(pos))) {
            throw error("expected a name but found " + describe(peekToken()));
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    /**
     * Consumes the next token if it is one of the given symbols or keywords, returning its
     * position, or -1 leaving the input as it was.
     */
    private int accept(String... tokens) {
        skipSpace();
        String next = peekToken();
        for (String token : tokens) {
            // Tokens that start with a letter are keywords and match ignoring case; symbols must
            // match exactly.
            if (next.equals(token) || (Character.isLetter(token.charAt(0)) && next.equalsIgnoreCase(token))) {
                int at = pos;
                pos += next.length();
                return at;
            }
        }
        return -1;
    }

    private void expect(String token) {
        if (accept(token) < 0) {
            // The message names the token found, or the end of the expression.
            throw error("expected '" + token + "' but found " + describe(peekToken()));
        }
    }

    /**
     * The next token without consuming it: a symbol, a name or a single other character; empty at
     * the end.
     */
    private String peekToken() {
        if (pos >= text.length()) {
            return "";
        }
        for (String symbol : SYMBOLS) {
            if (text.startsWith(symbol, pos)) {
                return symbol;
            }
        }
        int end = pos;
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
            end++;
        }
        // Anything else is a single character, such as a quote or '@', so error messages can quote
        // it.
        return end > pos ? text.substring(pos, end) : text.substring(pos, pos + 1);
    }

    private static String describe(String token) {
        return token.isEmpty() ? "end of expression" : "'" + token + "'";
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        // Skipping whitespace first makes the position point at the offending token rather than at
        // the space before it.
        skipSpace();
        return error(pos, message);
    }

    private IllegalArgumentException error(int at, String message) {
        return new IllegalArgumentException(
                "invalid filter expression '" + text + "': " + message + " at position " + at);
    }
}
