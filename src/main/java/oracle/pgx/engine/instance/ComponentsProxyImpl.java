/*
 * Exposes a computed partition of a graph's vertices into components through the ComponentsProxy
 * interface. Components are stored as one flat array of vertex indices, componentsArray, plus an
 * offsets array, beginComponents. Entry i of beginComponents is where component i starts, and the
 * last entry closes the final component. EmbeddedPartitionIterator walks consecutive offset pairs
 * and wraps each slice in a VertexCollectionWrap, while getComponentIdForNode reads the per-vertex
 * component id from compIds. Methods that read compIds first check that the session and the
 * property are still valid.
 */
package oracle.pgx.engine.instance;

import java.net.URI;
import java.util.Iterator;
import java.util.function.Function;

import oracle.pgx.api.ComponentCollection;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.VertexCollection;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.property.GmLongProperty;

public class ComponentsProxyImpl extends AbstractProxy implements ComponentsProxy {

    /**
     * Offsets into componentsArray with one more entry than there are components; for {0, 3, 5},
     * component 0 is componentsArray[0..3) and component 1 is componentsArray[3..5).
     */
    private final int[] beginComponents;
    private final int[] componentsArray;
    private final KeyConverter keyConv;
    private final String propertyName;
    /**
     * Per-vertex component id, indexed by the internal int vertex id that keyConv produces.
     */
    private final GmLongProperty compIds;
    private final String componentsNamespace;
    private final URI baseUri;

    /**
     * Constructor.
     *
     * @param session
     *        the session
     * @param keyConv
     *        the key converter
     * @param beginComponents
     *        array containing the starting position of each component in the {@code componentArray}
     * @param componentsArray
     *        array containing the vertex IDs of each component
     * @param propertyName
     *        the property name
     * @param compIds
     *        map from vertex IDs to component IDs
     * @param componentsNamespace
     *        the namespace for components
     * @param baseUri
     *        the base URI
     */
    public ComponentsProxyImpl(
            Session session,
            KeyConverter keyConv,
            int[] beginComponents,
            int[] componentsArray,
            String propertyName,
            GmLongProperty compIds,
            String componentsNamespace,
            URI baseUri
    ) {
        super(session);
        this.keyConv = keyConv;
        this.beginComponents = beginComponents;
        this.componentsArray = componentsArray;
        this.propertyName = propertyName;
        this.compIds = compIds;
        this.componentsNamespace = componentsNamespace;
        this.baseUri = baseUri;
    }

    @Override
    public String getPropertyName() throws ProxyException {
        return propertyName;
    }

    @Override
    public String getComponentNamespace() {
        return componentsNamespace;
    }

    @Override
    public <ID> Iterator<VertexCollection<ID>> getVertexCollectionIterator(
            PgxGraph graph, Function<ID, PgxVertex<ID>> vertexConstructor
    ) {
        // Each collection the iterator yields covers one offset range of the shared arrays passed
        // here.
        return new EmbeddedPartitionIterator<>(
            graph,
            componentsNamespace,
            beginComponents,
            keyConv,
            componentsArray,
            vertexConstructor
        );
    }

    @Override
    public long size() {
        // Called only for its checks, so the returned property is discarded. The count comes from
        // the offsets array; a length of 3 gives 2 components.
        validateAndGetCompIds();
        return beginComponents.length - 1;
    }

    @Override
    public long getComponentIdForNode(Object node) {
        GmLongProperty compIds = validateAndGetCompIds();
        // The deallocation check is repeated once the lock is held, because the property could
        // have been freed between validateAndGetCompIds returning and taking the lock.
        compIds.lock();
        try {
            validateNotDeallocated(compIds);
            // Translates the external vertex key into the internal int index used by compIds.
            int id = keyConv.key2IntId(node);
            return compIds.get(id);
        } finally {
            compIds.unlock();
        }
    }

    @Override
    public URI getBaseUri() {
        return baseUri;
    }

    /**
     * Checks that the session is still valid and the component IDs are neither garbage collected nor deallocated.
     *
     * @return the component IDs
     */
    synchronized GmLongProperty validateAndGetCompIds() {
        validateSession();
        validateNotGarbageCollected(compIds);
        validateNotDeallocated(compIds);
        return compIds;
    }

    /**
     * Read-only view of one component: the half-open slice [start, end) of componentsArray, whose
     * id is the component's position in beginComponents.
     */
    static class VertexCollectionWrap<ID> extends ComponentCollection<ID> {
        private final int start;
        private final int end;
        private KeyConverter keyConv;
        private final int[] componentsArray;
        private final Function<ID, PgxVertex<ID>> boxer;

        VertexCollectionWrap(
                int start,
                int end,
                PgxGraph graph,
                String collectionName,
                KeyConverter keyConv,
                int[] componentsArray,
                Function<ID, PgxVertex<ID>> boxer,
                long id
        ) {
            super(graph, collectionName, id);
            this.start = start;
            this.end = end;
            this.keyConv = keyConv;
            this.componentsArray = componentsArray;
            this.boxer = boxer;
        }

        @Override
        public boolean isMutable() {
            return false;
        }

        @Override
        public int size() {
            // Slice length; for start 3 and end 5 this is 2 vertices.
            return end - start;
        }

        @Override
        public Iterator<PgxVertex<ID>> iterator() {
            // Each call creates a fresh iterator over the same slice, and boxer is passed along to
            // build the PgxVertex objects.
            return new PgxVertexIterator<>(start, end, keyConv, componentsArray, boxer);
        }
    }
}
