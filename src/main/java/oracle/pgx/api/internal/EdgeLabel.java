/*
 * Immutable record of one edge's label, with the graph name, base URI and the key type of the
 * graph's vertices.
 */
package oracle.pgx.api.internal;

import java.net.URI;

import oracle.pgx.common.types.IdType;

/**
 * The label of one edge.
 */
public class EdgeLabel {

    private final String graphName;
    /**
     * The edge is a String here, not the long id that Edge uses, so a value from Edge.getId needs
     * converting to pass here.
     */
    private final String edge;
    private final IdType vertexKeyType;
    private final String label;
    private final URI baseUri;

    public EdgeLabel(String graphName, String edge, IdType vertexKeyType, String label, URI baseUri) {
        this.graphName = graphName;
        this.edge = edge;
        this.vertexKeyType = vertexKeyType;
        this.label = label;
        this.baseUri = baseUri;
    }

    public String getGraphName() {
        return graphName;
    }

    public String getEdge() {
        return edge;
    }

    public IdType getVertexKeyType() {
        return vertexKeyType;
    }

    public String getLabel() {
        return label;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
