/*
 * Holds one ORDER BY key as an expression and its direction, false meaning descending; toString
 * always prints the direction, so an implicit ascending key renders with ASC.
 */
package oracle.pgql.lang.ir;

/**
 * One key of the ORDER BY clause.
 */
public class OrderByElem {

    private final QueryExpression exp;
    private final boolean ascending;

    public OrderByElem(QueryExpression exp, boolean ascending) {
        this.exp = exp;
        this.ascending = ascending;
    }

    public QueryExpression getExp() {
        return exp;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String toString() {
        return exp + (ascending ? " ASC" : " DESC");
    }
}
