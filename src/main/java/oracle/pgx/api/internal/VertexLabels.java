/*
 * Immutable holder of one vertex's labels, with its key, key type, graph name and base URI.
 */
package oracle.pgx.api.internal;

import java.net.URI;
import java.util.Set;

import oracle.pgx.common.types.IdType;

/**
 * The labels of one vertex.
 */
public class VertexLabels {

    private final String graphName;
    /**
     * The vertex key as an Object, read according to vertexKeyType.
     */
    private final Object vertex;
    private final IdType vertexKeyType;
    /**
     * Stored as passed, not copied, so later changes to the caller's set show through getLabels.
     */
    private final Set<String> labels;
    private final URI baseUri;

    public VertexLabels(String graphName, Object vertex, IdType vertexKeyType, Set<String> labels, URI baseUri) {
        this.graphName = graphName;
        this.vertex = vertex;
        this.vertexKeyType = vertexKeyType;
        this.labels = labels;
        this.baseUri = baseUri;
    }

    public String getGraphName() {
        return graphName;
    }

    public Object getVertex() {
        return vertex;
    }

    public IdType getVertexKeyType() {
        return vertexKeyType;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
