package oracle.pgx.runtime;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Checks on parsed queries before they run.
 */
public final class QueryCompUtil {

    private QueryCompUtil() {
    }

    /** The number of {@code ?} placeholders of the query. */
    public static int getBindVariableCount(GraphQuery query) {
        int[] count = new int[1];
        new AbstractQueryExpressionVisitor() {
            @Override
            public void visit(QueryExpression.BindVariable bindVariable) {
                count[0] = Math.max(count[0], bindVariable.getIndex());
            }
        }.visit(query);
        return count[0];
    }

    /**
     * Refuses a query whose ON clause names another graph than the one it runs on.
     */
    public static void checkSameGraphNames(GraphQuery query, String graphName) {
        String inputGraphName = query.getInputGraphName();
        if (inputGraphName != null && !inputGraphName.equals(graphName)) {
            throw new IllegalArgumentException("the query is on graph " + inputGraphName + ", not on " + graphName);
        }
    }
}
