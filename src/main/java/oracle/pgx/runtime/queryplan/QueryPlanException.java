package oracle.pgx.runtime.queryplan;

/**
 * A query for which no plan can be made.
 */
public class QueryPlanException extends Exception {

    public QueryPlanException(String message) {
        super(message);
    }
}
