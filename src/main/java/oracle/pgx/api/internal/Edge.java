/*
 * Immutable reference to one edge by its long id, with the graph name and base URI it goes with;
 * unlike EdgeChanges, it carries no properties or end points.
 */
package oracle.pgx.api.internal;

import java.net.URI;

/**
 * An edge of a graph, identified by its id.
 */
public class Edge {

    private final String graphName;
    private final long id;
    private final URI baseUri;

    public Edge(String graphName, long id, URI baseUri) {
        this.graphName = graphName;
        this.id = id;
        this.baseUri = baseUri;
    }

    public String getGraphName() {
        return graphName;
    }

    public long getId() {
        return id;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
