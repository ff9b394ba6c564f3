/*
 * Filter that picks graph elements by a column of a stored PGQL result set instead of by an
 * expression.
 */
package oracle.pgx.api.filter;

/**
 * Keeps the vertices or edges held in one column of a PGQL result set.
 */
public class ResultSetFilter extends GraphFilter {

    private final String resultSetId;
    private final String columnName;

    public ResultSetFilter(FilterType type, String resultSetId, String columnName) {
        // Selection comes from the result set column, so the parent gets a null filter expression.
        super(type, null);
        this.resultSetId = resultSetId;
        this.columnName = columnName;
    }

    public String getResultSetId() {
        return resultSetId;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public boolean isResultSetFilter() {
        return true;
    }

    @Override
    public String toString() {
        return getType() + " filter on column " + columnName + " of result set " + resultSetId;
    }
}
