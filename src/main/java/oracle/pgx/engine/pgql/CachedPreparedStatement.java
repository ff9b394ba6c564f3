/*
 * Holds a parsed PGQL query plus the cached result sets that callers add and remove explicitly.
 */
package oracle.pgx.engine.pgql;

import java.util.HashSet;
import java.util.Set;

import oracle.pgql.lang.ir.GraphQuery;

public class CachedPreparedStatement {
    private final GraphQuery query;

    private Set<CachedPgqlResultSet> resultSets;

    public CachedPreparedStatement(GraphQuery query) {
        this.query = query;
        resultSets = new HashSet<>();
    }

    public GraphQuery getQuery() {
        return query;
    }

    public Set<CachedPgqlResultSet> getResultSets() {
        return resultSets;
    }

    public void addResultSet(CachedPgqlResultSet resultSet) {
        resultSets.add(resultSet);
    }

    /**
     * Returns true only if this exact result-set object was present, since CachedPgqlResultSet
     * keeps Object's identity-based equals and hashCode.
     */
    public boolean removeResultSet(CachedPgqlResultSet resultSet) {
        return resultSets.remove(resultSet);
    }
}
