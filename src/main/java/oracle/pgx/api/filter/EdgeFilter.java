package oracle.pgx.api.filter;

/**
 * Keeps the edges for which the expression holds, e.g. {@code edge.weight > 2 && src.age < dst.age}.
 */
public class EdgeFilter extends GraphFilter {

    public EdgeFilter(String filterExpression) {
        super(FilterType.EDGE, filterExpression);
    }
}
