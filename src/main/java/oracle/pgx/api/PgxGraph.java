package oracle.pgx.api;

/**
 * A graph as seen by API clients.
 */
public interface PgxGraph {

    /**
     * What happens to the graph data when a session drops its graph.
     */
    enum Retention {
        /** Destroy the graph once no session or publication uses it any more. */
        DESTROY_IF_NOT_USED,
        /** Keep the graph in memory even when no session uses it. */
        KEEP_GRAPH
    }
}
