package oracle.pgx.api.filter;

/**
 * Keeps the vertices for which the expression holds, e.g. {@code vertex.inDegree() = 0}.
 */
public class VertexFilter extends GraphFilter {

    public VertexFilter(String filterExpression) {
        super(FilterType.VERTEX, filterExpression);
    }
}
