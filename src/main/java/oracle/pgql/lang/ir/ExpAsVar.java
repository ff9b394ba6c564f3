/*
 * Pairs a projected expression with its column name; anonymous marks a name taken from the source
 * text, and toString then prints only the expression.
 */
package oracle.pgql.lang.ir;

/**
 * A projected expression and the name of its column.
 */
public class ExpAsVar extends QueryVariable {

    private final QueryExpression exp;

    public ExpAsVar(QueryExpression exp, String name, boolean anonymous) {
        super(name, anonymous);
        this.exp = exp;
    }

    public QueryExpression getExp() {
        return exp;
    }

    @Override
    public String toString() {
        return isAnonymous() ? exp.toString() : exp + " AS " + getName();
    }
}
