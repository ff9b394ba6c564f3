package oracle.pgx.api;

/**
 * The vertices of one component of a partition, numbered by the component id.
 */
public abstract class ComponentCollection<ID> extends VertexCollection<ID> {

    private final long id;

    protected ComponentCollection(PgxGraph graph, String name, long id) {
        super(graph, name);
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
