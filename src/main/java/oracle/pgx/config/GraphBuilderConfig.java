package oracle.pgx.config;

/**
 * Settings for building a graph from changes: whether the given vertex and edge ids are kept.
 */
public final class GraphBuilderConfig {

    private final boolean retainVertexId;
    private final boolean retainEdgeId;

    public GraphBuilderConfig(boolean retainVertexId, boolean retainEdgeId) {
        this.retainVertexId = retainVertexId;
        this.retainEdgeId = retainEdgeId;
    }

    public boolean isRetainVertexId() {
        return retainVertexId;
    }

    public boolean isRetainEdgeId() {
        return retainEdgeId;
    }
}
