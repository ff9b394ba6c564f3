package oracle.pgx.api.internal;

import java.net.URI;
import java.util.Iterator;
import java.util.function.Function;

import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.VertexCollection;

/**
 * A partition of the vertices of a graph into components.
 */
public interface ComponentsProxy {

    /**
     * @return the name of the vertex property holding each vertex's component id
     */
    String getPropertyName() throws ProxyException;

    String getComponentNamespace();

    /**
     * @return the components in order of their ids, each as a collection of vertices made by the given constructor
     */
    <ID> Iterator<VertexCollection<ID>> getVertexCollectionIterator(PgxGraph graph,
            Function<ID, PgxVertex<ID>> vertexConstructor);

    /**
     * @return the number of components
     */
    long size();

    long getComponentIdForNode(Object node);

    URI getBaseUri();
}
