package oracle.pgx.loaders.location;

/**
 * Where the files of a graph are: a vertex file (null for an edge list) and an edge file of the
 * delimited text format, with their field separator. Both files start with a header line.
 */
public final class GraphLocation {

    private final String vertexUri;
    private final String edgeUri;
    private final String separator;

    public GraphLocation(String vertexUri, String edgeUri, String separator) {
        this.vertexUri = vertexUri;
        this.edgeUri = edgeUri;
        this.separator = separator;
    }

    public GraphLocation(String vertexUri, String edgeUri) {
        this(vertexUri, edgeUri, ",");
    }

    public String getVertexUri() {
        return vertexUri;
    }

    public String getEdgeUri() {
        return edgeUri;
    }

    public String getSeparator() {
        return separator;
    }
}
