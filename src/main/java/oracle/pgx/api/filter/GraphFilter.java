package oracle.pgx.api.filter;

import java.util.Objects;

/**
 * A filter over the vertices or the edges of a graph, given as an expression text (see
 * {@link VertexFilter} and {@link EdgeFilter}) or as a column of a PGQL result set
 * ({@link ResultSetFilter}).
 */
public abstract class GraphFilter {

    private final FilterType type;
    private final String filterExpression;

    protected GraphFilter(FilterType type, String filterExpression) {
        this.type = Objects.requireNonNull(type, "type");
        this.filterExpression = filterExpression;
    }

    public FilterType getType() {
        return type;
    }

    /**
     * The expression text, or null for a result-set filter.
     */
    public String getFilterExpression() {
        return filterExpression;
    }

    public boolean isResultSetFilter() {
        return false;
    }

    @Override
    public String toString() {
        return type + " filter: " + filterExpression;
    }
}
