package oracle.pgx.api.internal;

/**
 * An edge table of a graph result, naming the vertex tables its edges start and end in.
 */
public class EdgeTable extends EntityTable {

    private String sourceVertexTableName;
    private String destinationVertexTableName;

    public EdgeTable(String name, boolean readOnly) {
        super(name, readOnly);
    }

    public String getSourceVertexTableName() {
        return sourceVertexTableName;
    }

    public void setSourceVertexTableName(String sourceVertexTableName) {
        this.sourceVertexTableName = sourceVertexTableName;
    }

    public String getDestinationVertexTableName() {
        return destinationVertexTableName;
    }

    public void setDestinationVertexTableName(String destinationVertexTableName) {
        this.destinationVertexTableName = destinationVertexTableName;
    }
}
