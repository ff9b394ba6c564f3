/*
 * Turns query text into a GraphQuery in two passes: tokenize splits the whole text into a token
 * list that always ends with an END token, then recursive descent walks that list with the cursor
 * pos. The MATCH pattern is parsed before the SELECT list, so that names in the select expressions
 * resolve against pattern variables. To do this, query jumps forward to MATCH, parses the paths,
 * rewinds to the select list and finally resumes after the pattern. Vertex, edge and expression
 * parsing share the variables map and the anonymous counter, and every error carries the offending
 * line and a caret. Each instance is used once, by parse.
 */
package oracle.pgql.lang;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Operator;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;

/**
 * Tokenizer and recursive-descent parser of queries. Keywords are case-insensitive; names and
 * labels are not. Grammar:
 *
 * <pre>
 * query      := SELECT ('*' | element (',' element)*) [FROM] MATCH path (',' path)* [ON name]
 *               [WHERE exp] [ORDER BY exp [ASC|DESC] (',' exp [ASC|DESC])*] [LIMIT int] [OFFSET int]
 * element    := exp [AS name]
 * path       := vertex (edge vertex)*
 * vertex     := '(' [name] [labels] ')'
 * edge       := '-' '[' [name] [labels] ']' '-' ['>']  |  '&lt;' '-' '[' [name] [labels] ']' '-'
 *             | '-' '&gt;' | '&lt;' '-' | '-'
 * labels     := ':' label ('|' label)*         -- label is a name or a 'string'
 * exp        := and (OR and)*
 * and        := not (AND not)*
 * not        := NOT not | comparison
 * comparison := additive [('=' | '&lt;&gt;' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') additive]
 * additive   := term (('+' | '-') term)*
 * term       := unary (('*' | '/' | '%') unary)*
 * unary      := '-' unary | primary
 * primary    := int | decimal | 'string' | TRUE | FALSE | NULL | (DATE | TIME | TIMESTAMP) 'string'
 *             | '?' | '(' exp ')' | name '.' name | name
 *             | (ID | LABEL | LABELS | IN_DEGREE | OUT_DEGREE) '(' name ')' | HAS_LABEL '(' name ',' 'string' ')'
 * </pre>
 *
 * Names in expressions must be variables of the pattern; ORDER BY may also name a column alias.
 * A repeated vertex name is the same vertex; a name can be an edge only once.
 */
public final class PgqlParser {

    /**
     * Names in this set are rejected as variable, column and property names and as bare
     * expressions; DATE, TIME and TIMESTAMP are absent, so they remain usable as variable names
     * when no string follows.
     */
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList("SELECT", "FROM", "MATCH", "ON",
            "WHERE", "ORDER", "BY", "ASC", "DESC", "LIMIT", "OFFSET", "AS", "AND", "OR", "NOT", "TRUE", "FALSE", "NULL"));
    /**
     * The first entry that matches wins, so two-character symbols come first: "<=" must not split
     * into "<" and "=". Arrows are not symbols; "->" is read as "-" then ">", which also lets "x
     * <-1" parse as a comparison with a negated constant.
     */
    private static final String[] SYMBOLS = {"<=", ">=", "<>", "!=", "(", ")", "[", "]", ",", ".", ":", "|", "-", "<", ">",
        "=", "+", "*", "/", "%", "?"};

    private enum Kind { NAME, INTEGER, DECIMAL, STRING, SYMBOL, END }

    /**
     * start and end are character offsets into the query text, end exclusive; they place error
     * carets and cut out the source text of unnamed select columns.
     */
    private static final class Token {
        final Kind kind;
        final String text;
        final int start;
        final int end;

        Token(Kind kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private final String text;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * Index into tokens; next never moves past the final END token, so peek is always in range.
     */
    private int pos;
    /**
     * Holds both vertex and edge variables, including generated names for anonymous ones, so one
     * name cannot be both kinds.
     */
    private final Map<String, QueryVariable> variables = new HashMap<>();
    private final List<QueryVertex> vertices = new ArrayList<>();
    private final List<QueryEdge> edges = new ArrayList<>();
    /**
     * Stays null until ORDER BY is reached, so only ORDER BY expressions can refer to column
     * aliases.
     */
    private Map<String, ExpAsVar> aliases;
    /**
     * One counter serves vertices and edges, so generated names never collide: "()-[]->()" yields
     * __v1, then __v2 for the right vertex, then __e3 for the edge.
     */
    private int anonymousCount;
    /**
     * Numbers bind variables from 1 in the order they are parsed, which is their order in the
     * text, since SELECT, WHERE and ORDER BY are parsed left to right.
     */
    private int bindCount;

    private PgqlParser(String text) {
        this.text = text;
    }

    public static GraphQuery parse(String text) throws PgqlException {
        PgqlParser parser = new PgqlParser(text);
        parser.tokenize();
        return parser.query();
    }

    private GraphQuery query() throws PgqlException {
        expectKeyword("SELECT");
        // Remembered so the select list can be parsed after the pattern has defined the variables.
        int selectStart = pos;
        int match = findMatch();
        // Skips the MATCH keyword itself.
        pos = match + 1;
        do {
            path();
        } while (accept(","));
        String graphName = acceptKeyword("ON") ? name("a graph name") : null;
        int afterPattern = pos;

        // Rewinds to the select list; the pattern tokens are not parsed again.
        pos = selectStart;
        List<ExpAsVar> elements = accept("*") ? selectAll() : selectElements();
        acceptKeyword("FROM");
        // The select list must end exactly at MATCH, optionally after FROM; "SELECT a b MATCH (a)"
        // fails here at 'b'.
        if (pos != match) {
            throw error(peek(), "expected MATCH but found " + describe(peek()));
        }
        // Resumes after the pattern and ON clause, where WHERE may start.
        pos = afterPattern;
        QueryExpression where = acceptKeyword("WHERE") ? expression() : null;
        List<OrderByElem> orderBy = new ArrayList<>();
        if (acceptKeyword("ORDER")) {
            expectKeyword("BY");
            aliases = new HashMap<>();
            // putIfAbsent keeps the first element when two columns share a name; unnamed elements
            // take part under their source text.
            elements.forEach(e -> aliases.putIfAbsent(e.getName(), e));
            do {
                QueryExpression exp = expression();
                // DESC is checked first, so an explicit ASC is consumed only when DESC was absent.
                boolean ascending = !acceptKeyword("DESC");
                if (ascending) {
                    acceptKeyword("ASC");
                }
                orderBy.add(new OrderByElem(exp, ascending));
            } while (accept(","));
        }
        // -1 stands for no limit; offset defaults to 0.
        long limit = acceptKeyword("LIMIT") ? count() : -1;
        long offset = acceptKeyword("OFFSET") ? count() : 0;
        // Anything left over, such as a second comparison operator, is reported here as
        // unexpected.
        if (peek().kind != Kind.END) {
            throw error(peek(), "unexpected " + describe(peek()));
        }
        return new GraphQuery(new Projection(elements), graphName, vertices, edges, where, orderBy, limit, offset);
    }

    /** Index of the MATCH keyword (a name after '.' is a property, not the keyword). */
    private int findMatch() throws PgqlException {
        for (int i = pos; i < tokens.size(); i++) {
            // A keyword preceded by '.' is a property name, as in "x.match", and is skipped; i - 1
            // is in range because pos is past SELECT.
            if (isKeyword(tokens.get(i), "MATCH") && !tokens.get(i - 1).text.equals(".")) {
                return i;
            }
        }
        // Reported at the END token, so the caret points past the last character.
        throw error(tokens.get(tokens.size() - 1), "expected MATCH");
    }

    /**
     * Expands '*' to the named vertices, then the named edges, in pattern order; the offset is -1
     * because no text is behind them.
     */
    private List<ExpAsVar> selectAll() {
        List<ExpAsVar> elements = new ArrayList<>();
        for (QueryVertex vertex : vertices) {
            if (!vertex.isAnonymous()) {
                elements.add(new ExpAsVar(new QueryExpression.VarRef(vertex, -1), vertex.getName(), false));
            }
        }
        for (QueryEdge edge : edges) {
            if (!edge.isAnonymous()) {
                elements.add(new ExpAsVar(new QueryExpression.VarRef(edge, -1), edge.getName(), false));
            }
        }
        return elements;
    }

    private List<ExpAsVar> selectElements() throws PgqlException {
        List<ExpAsVar> elements = new ArrayList<>();
        do {
            int start = peek().start;
            QueryExpression exp = expression();
            if (acceptKeyword("AS")) {
                elements.add(new ExpAsVar(exp, name("a column name"), false));
            } else {
                // The column name is the exact source span from the first to the last consumed
                // token, spacing included: "SELECT a.name MATCH (a)" yields the column "a.name".
                elements.add(new ExpAsVar(exp, text.substring(start, tokens.get(pos - 1).end), true));
            }
        } while (accept(","));
        return elements;
    }

    private void path() throws PgqlException {
        QueryVertex left = vertex();
        // An edge can only begin with '-' or '<'; anything else ends the path.
        while (peek().text.equals("-") || peek().text.equals("<")) {
            int start = peek().start;
            boolean incoming = accept("<");
            expect("-");
            String name = null;
            Set<String> labels = null;
            if (accept("[")) {
                name = optionalName();
                labels = labels();
                expect("]");
                expect("-");
            }
            // After a leading '<' a trailing '>' is not consumed, so "<-[e]->" fails in vertex()
            // expecting '('.
            boolean outgoing = !incoming && accept(">");
            QueryVertex right = vertex();
            boolean anonymous = name == null;
            if (anonymous) {
                name = "__e" + ++anonymousCount;
            } else if (variables.containsKey(name)) {
                // Edge names must be new, even when the name was used by a vertex.
                throw error(start, "variable '" + name + "' is already defined; an edge variable can be used only once");
            }
            // For an incoming edge src and dst are swapped so src is always the tail: "(a)<-(b)"
            // gives an edge from b to a. The edge is directed when either arrow is present; a
            // plain '-' or '-[e]-' is undirected.
            QueryEdge edge = new QueryEdge(name, anonymous, incoming ? right : left, incoming ? left : right,
                    incoming || outgoing);
            if (labels != null) {
                edge.getLabelConstraints().add(labels);
            }
            variables.put(name, edge);
            edges.add(edge);
            // The right vertex starts the next hop, which chains "(a)-(b)-(c)" into two edges
            // sharing b.
            left = right;
        }
    }

    private QueryVertex vertex() throws PgqlException {
        Token start = peek();
        expect("(");
        String name = optionalName();
        Set<String> labels = labels();
        expect(")");
        QueryVertex vertex;
        if (name == null) {
            vertex = new QueryVertex("__v" + ++anonymousCount, true);
        } else if (variables.containsKey(name)) {
            if (!(variables.get(name) instanceof QueryVertex)) {
                throw error(start, "variable '" + name + "' is an edge, not a vertex");
            }
            // A repeated name returns the same vertex object, so "(a:X), (a:Y)" adds two label
            // sets to one vertex.
            vertex = (QueryVertex) variables.get(name);
        } else {
            vertex = new QueryVertex(name, false);
        }
        // putIfAbsent returns null only for a vertex not seen before, so vertices lists each
        // vertex once.
        if (variables.putIfAbsent(vertex.getName(), vertex) == null) {
            vertices.add(vertex);
        }
        if (labels != null) {
            vertex.getLabelConstraints().add(labels);
        }
        return vertex;
    }

    /**
     * Returns null when there is no ':'; alternatives separated by '|' form one set. A quoted
     * label may be a keyword or hold characters a name cannot.
     */
    private Set<String> labels() throws PgqlException {
        if (!accept(":")) {
            return null;
        }
        Set<String> labels = new LinkedHashSet<>();
        do {
            Token label = next();
            if (label.kind == Kind.STRING) {
                labels.add(unquote(label));
            } else if (label.kind == Kind.NAME) {
                labels.add(label.text);
            } else {
                throw error(label, "expected a label but found " + describe(label));
            }
        } while (accept("|"));
        return labels;
    }

    private String optionalName() throws PgqlException {
        // Only a NAME token counts; name() then rejects keywords, so "(ON)" fails with "expected a
        // variable name".
        return peek().kind == Kind.NAME ? name("a variable name") : null;
    }

    private long count() throws PgqlException {
        // Only an unsigned integer token is accepted, because '-' tokenizes as a separate symbol.
        Token token = next();
        if (token.kind != Kind.INTEGER) {
            throw error(token, "expected an integer but found " + describe(token));
        }
        try {
            return Long.parseLong(token.text);
        } catch (NumberFormatException e) {
            throw error(token, "integer out of range");
        }
    }

    // ---- expressions

    private QueryExpression expression() throws PgqlException {
        // Precedence grows from OR down to primary; each loop builds left-associative trees, so "a
        // OR b OR c" is ((a OR b) OR c).
        QueryExpression left = and();
        while (peekKeyword("OR")) {
            int at = next().start;
            left = new QueryExpression.Binary(Operator.OR, left, and(), at);
        }
        return left;
    }

    private QueryExpression and() throws PgqlException {
        QueryExpression left = not();
        while (peekKeyword("AND")) {
            int at = next().start;
            left = new QueryExpression.Binary(Operator.AND, left, not(), at);
        }
        return left;
    }

    private QueryExpression not() throws PgqlException {
        if (peekKeyword("NOT")) {
            int at = next().start;
            // Recursion allows stacked negations such as "NOT NOT x".
            return new QueryExpression.Unary(Operator.NOT, not(), at);
        }
        return comparison();
    }

    private QueryExpression comparison() throws PgqlException {
        // At most one comparison is taken; in "a < b < c" the second '<' is left for the caller.
        QueryExpression left = additive();
        Token token = peek();
        // Only SYMBOL tokens can be operators, so a string literal such as '=' is never mistaken
        // for one.
        Operator operator = token.kind != Kind.SYMBOL ? null : operator(token.text);
        if (operator == null) {
            return left;
        }
        // Consumes the operator token found by peek.
        pos++;
        return new QueryExpression.Binary(operator, left, additive(), token.start);
    }

    private static Operator operator(String symbol) {
        switch (symbol) {
            case "=":
                return Operator.EQ;
            case "<>":
            case "!=":
                return Operator.NE;
            case "<":
                return Operator.LT;
            case "<=":
                return Operator.LE;
            case ">":
                return Operator.GT;
            case ">=":
                return Operator.GE;
            default:
                return null;
        }
    }

    private QueryExpression additive() throws PgqlException {
        QueryExpression left = term();
        while (peek().text.equals("+") || peek().text.equals("-")) {
            Token token = next();
            left = new QueryExpression.Binary(token.text.equals("+") ? Operator.ADD : Operator.SUB, left, term(), token.start);
        }
        return left;
    }

    private QueryExpression term() throws PgqlException {
        QueryExpression left = unary();
        while (peek().kind == Kind.SYMBOL && "*/%".contains(peek().text)) {
            Token token = next();
            Operator operator = token.text.equals("*") ? Operator.MUL : token.text.equals("/") ? Operator.DIV : Operator.MOD;
            left = new QueryExpression.Binary(operator, left, unary(), token.start);
        }
        return left;
    }

    private QueryExpression unary() throws PgqlException {
        if (peek().text.equals("-") && peek().kind == Kind.SYMBOL) {
            int at = next().start;
            // Recursion allows "- -1"; negative literals are always MINUS applied to a positive
            // constant.
            return new QueryExpression.Unary(Operator.MINUS, unary(), at);
        }
        return primary();
    }

    private QueryExpression primary() throws PgqlException {
        Token token = next();
        switch (token.kind) {
            case INTEGER:
                long value;
                try {
                    value = Long.parseLong(token.text);
                } catch (NumberFormatException e) {
                    throw error(token, "integer out of range");
                }
                // A value that fits an int becomes Integer, a larger one Long: 400 gives Integer
                // and 3000000000 gives Long, while anything beyond the long range fails above.
                return new QueryExpression.Constant(value <= Integer.MAX_VALUE ? (Object) (int) value : (Object) value,
                        token.start);
            case DECIMAL:
                // The tokenizer demands digits on both sides of the point, so ".5" is not a
                // decimal.
                return new QueryExpression.Constant(Double.parseDouble(token.text), token.start);
            case STRING:
                return new QueryExpression.Constant(unquote(token), token.start);
            case SYMBOL:
                if (token.text.equals("?")) {
                    return new QueryExpression.BindVariable(++bindCount, token.start);
                }
                if (token.text.equals("(")) {
                    QueryExpression inner = expression();
                    expect(")");
                    // Parentheses only group; no node is created for them.
                    return inner;
                }
                break;
            case NAME:
                return named(token);
            default:
                break;
        }
        throw error(token, "expected an expression but found " + describe(token));
    }

    private QueryExpression named(Token token) throws PgqlException {
        // Keywords and literal words match case-insensitively; variable names are compared as
        // written.
        String upper = token.text.toUpperCase(Locale.ROOT);
        switch (upper) {
            case "TRUE":
            case "FALSE":
                return new QueryExpression.Constant(upper.equals("TRUE"), token.start);
            case "NULL":
                return new QueryExpression.Constant(null, token.start);
            case "DATE":
            case "TIME":
            case "TIMESTAMP":
                // DATE, TIME and TIMESTAMP act as literal prefixes only when a string follows;
                // otherwise they fall through as ordinary names.
                if (peek().kind == Kind.STRING) {
                    return temporal(upper, next());
                }
                break;
            default:
                break;
        }
        if (KEYWORDS.contains(upper)) {
            throw error(token, "expected an expression but found " + describe(token));
        }
        // A following '(' is checked before '.', so "f(" always means a function call.
        if (accept("(")) {
            return functionCall(token);
        }
        if (accept(".")) {
            String property = name("a property name");
            return new QueryExpression.PropertyAccess(variable(token), property, token.start);
        }
        QueryVariable variable = variables.get(token.text);
        // An alias is used only when no pattern variable has that name, so pattern variables
        // shadow column names. The alias yields the select element's own expression object.
        if (variable == null && aliases != null && aliases.containsKey(token.text)) {
            return aliases.get(token.text).getExp();
        }
        return new QueryExpression.VarRef(variable(token), token.start);
    }

    private QueryExpression functionCall(Token token) throws PgqlException {
        QueryExpression.Function function;
        try {
            // Function names map to the enum by upper-cased name; an unknown name is reported at
            // the name token.
            function = QueryExpression.Function.valueOf(token.text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw error(token, "unknown function '" + token.text + "'");
        }
        QueryVariable variable = variable(nameToken("a variable name"));
        String label = null;
        if (function == QueryExpression.Function.HAS_LABEL) {
            expect(",");
            Token labelToken = next();
            if (labelToken.kind != Kind.STRING) {
                throw error(labelToken, "expected a label in quotes but found " + describe(labelToken));
            }
            label = unquote(labelToken);
        }
        expect(")");
        return new QueryExpression.FunctionCall(function, variable, label, token.start);
    }

    private QueryExpression temporal(String kind, Token literal) throws PgqlException {
        // Surrounding spaces inside the quotes are ignored.
        String value = unquote(literal).trim();
        try {
            switch (kind) {
                case "DATE":
                    return new QueryExpression.Constant(LocalDate.parse(value), literal.start);
                case "TIME":
                    return new QueryExpression.Constant(LocalTime.parse(value), literal.start);
                default:
                    // Spaces are replaced by 'T', so both "date time" and ISO "dateTtime" forms of
                    // a timestamp parse.
                    return new QueryExpression.Constant(LocalDateTime.parse(value.replace(' ', 'T')), literal.start);
            }
        } catch (DateTimeParseException e) {
            throw error(literal, "malformed " + kind.toLowerCase(Locale.ROOT) + " '" + value + "'");
        }
    }

    private QueryVariable variable(Token token) throws PgqlException {
        QueryVariable variable = variables.get(token.text);
        if (variable == null) {
            throw error(token, "unresolved variable '" + token.text + "'");
        }
        return variable;
    }

    // ---- tokens

    private void tokenize() throws PgqlException {
        int i = 0;
        int n = text.length();
        while (true) {
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= n) {
                tokens.add(new Token(Kind.END, "", n, n));
                return;
            }
            int start = i;
            char c = text.charAt(i);
            // Names start with a letter or underscore and go on with letters, digits or
            // underscores; Character.isLetter also accepts non-ASCII letters.
            if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(Kind.NAME, text.substring(start, i), start, i));
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                Kind kind = Kind.INTEGER;
                // A '.' makes a decimal only when a digit follows, so "3." yields INTEGER 3 and
                // then the symbol ".".
                if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    kind = Kind.DECIMAL;
                    i++;
                    while (i < n && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(kind, text.substring(start, i), start, i));
            } else if (c == '\'') {
                i++;
                // A doubled quote inside a string is an escaped quote and is skipped two
                // characters at a time: 'it''s' stays one token.
                while (i < n && (text.charAt(i) != '\'' || (i + 1 < n && text.charAt(i + 1) == '\''))) {
                    i += text.charAt(i) == '\'' ? 2 : 1;
                }
                if (i >= n) {
                    // The text ended before a closing quote.
                    throw error(start, "unterminated string");
                }
                i++;
                // The token text keeps its outer quotes; unquote removes them.
                tokens.add(new Token(Kind.STRING, text.substring(start, i), start, i));
            } else {
                String symbol = null;
                // Tries SYMBOLS in order and keeps the first match.
                for (String s : SYMBOLS) {
                    if (text.startsWith(s, i)) {
                        symbol = s;
                        break;
                    }
                }
                if (symbol == null) {
                    throw error(start, "unexpected character '" + c + "'");
                }
                i += symbol.length();
                tokens.add(new Token(Kind.SYMBOL, symbol, start, i));
            }
        }
    }

    private static String unquote(Token token) {
        // Strips the outer quotes and collapses doubled quotes into one: 'it''s' becomes it's.
        return token.text.substring(1, token.text.length() - 1).replace("''", "'");
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        Token token = tokens.get(pos);
        // Never steps past END, so reading beyond the end keeps returning END and errors can name
        // the end of the query.
        if (token.kind != Kind.END) {
            pos++;
        }
        return token;
    }

    private boolean accept(String symbol) {
        // Matches only SYMBOL tokens, so a quoted ',' is not taken as a separator.
        if (peek().kind == Kind.SYMBOL && peek().text.equals(symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) throws PgqlException {
        if (!accept(symbol)) {
            throw error(peek(), "expected '" + symbol + "' but found " + describe(peek()));
        }
    }

    private static boolean isKeyword(Token token, String keyword) {
        return token.kind == Kind.NAME && token.text.equalsIgnoreCase(keyword);
    }

    private boolean peekKeyword(String keyword) {
        return isKeyword(peek(), keyword);
    }

    private boolean acceptKeyword(String keyword) {
        if (peekKeyword(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectKeyword(String keyword) throws PgqlException {
        if (!acceptKeyword(keyword)) {
            throw error(peek(), "expected " + keyword + " but found " + describe(peek()));
        }
    }

    private Token nameToken(String what) throws PgqlException {
        Token token = next();
        // Keywords are rejected in any letter case.
        if (token.kind != Kind.NAME || KEYWORDS.contains(token.text.toUpperCase(Locale.ROOT))) {
            throw error(token, "expected " + what + " but found " + describe(token));
        }
        return token;
    }

    private String name(String what) throws PgqlException {
        return nameToken(what).text;
    }

    private static String describe(Token token) {
        return token.kind == Kind.END ? "end of query" : "'" + token.text + "'";
    }

    private PgqlException error(Token token, String message) {
        return error(token.start, message);
    }

    /**
     * An error at the given offset, with the line of the query and a caret under the offset.
     */
    private PgqlException error(int offset, String message) {
        int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
        int lineEnd = text.indexOf('\n', offset);
        int line = (int) text.substring(0, lineStart).chars().filter(ch -> ch == '\n').count() + 1;
        int column = offset - lineStart + 1;
        // The quoted line and the caret line share a four-space indent, so column - 1 spaces put
        // the caret under the offending character.
        return new PgqlException("Error in line " + line + ", column " + column + ": " + message + "\n    "
                + text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd) + "\n    " + " ".repeat(column - 1) + "^");
    }
}
