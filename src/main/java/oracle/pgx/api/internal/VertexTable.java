package oracle.pgx.api.internal;

/**
 * A vertex table of a graph result.
 */
public class VertexTable extends EntityTable {

    public VertexTable(String name, boolean readOnly) {
        super(name, readOnly);
    }
}
