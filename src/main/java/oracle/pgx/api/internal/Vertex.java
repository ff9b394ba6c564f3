/*
 * Immutable reference to one vertex by key, graph name and base URI; unlike Edge's long id, the
 * key is an Object whose kind keyType gives.
 */
package oracle.pgx.api.internal;

import java.net.URI;

import oracle.pgx.common.types.IdType;

/**
 * A vertex of a graph, identified by its key.
 */
public class Vertex {

    private final String graphName;
    private final IdType keyType;
    /**
     * Nothing here checks that key fits keyType.
     */
    private final Object key;
    private final URI baseUri;

    public Vertex(String graphName, IdType keyType, Object key, URI baseUri) {
        this.graphName = graphName;
        this.keyType = keyType;
        this.key = key;
        this.baseUri = baseUri;
    }

    public String getGraphName() {
        return graphName;
    }

    public IdType getKeyType() {
        return keyType;
    }

    public Object getKey() {
        return key;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
