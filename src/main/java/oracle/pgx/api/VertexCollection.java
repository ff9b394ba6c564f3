/*
 * Base for named vertex collections: graph and name are set once at construction, while
 * mutability, size and iteration are left to subclasses.
 */
package oracle.pgx.api;

/**
 * A named collection of vertices of a graph.
 */
public abstract class VertexCollection<ID> implements Iterable<PgxVertex<ID>> {

    private final PgxGraph graph;
    private final String name;

    protected VertexCollection(PgxGraph graph, String name) {
        this.graph = graph;
        this.name = name;
    }

    public PgxGraph getGraph() {
        return graph;
    }

    public String getName() {
        return name;
    }

    public abstract boolean isMutable();

    public abstract int size();
}
