/*
 * Keeps a cached graph together with its optional owning session and the set of sessions that
 * point at it, and turns it into client-side Graph descriptions. A session may see the graph when
 * it is the owner or when the graph is published. createGraphResult copies selected metadata,
 * adding the loading config only for the owner. It then builds one vertex or edge table per cached
 * table, with its label and only the properties the requesting session may see. Subclasses can
 * override getPersistentGraph, isReadOnly and isAccessibleFrom.
 */
package oracle.pgx.engine.instance;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.internal.EdgeTable;
import oracle.pgx.api.internal.EntityTable;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.VertexTable;
import oracle.pgx.engine.Session;

public class ShareableGraph extends CachedGraph {

    /**
     * Null means no owner: no pointer is registered and baseUri stays null.
     */
    @Nullable
    private final Session owner;
    private final URI baseUri;

    /**
     * Sessions that reference this graph; as a set it ignores a session added twice, and add and
     * remove report whether it changed.
     */
    private final Set<Session> pointers = new HashSet<>();

    protected ShareableGraph(final String name, @Nullable final Session owner, final GraphMetaData metaData) {
        super(name, metaData);
        this.owner = owner;
        if (owner != null) {
            addPointer(owner);
            this.baseUri = owner.getBaseUri();
        } else {
            this.baseUri = null;
        }
    }

    /**
     * Builds the result as the owner sees it; with no owner, null is passed, which still passes
     * the access check because null equals null.
     */
    public Graph createGraphResult() {
        return createGraphResult(owner);
    }

    public Graph createGraphResult(Session current) {
        assert isAccessibleFrom(current);
        GraphMetaData metaData = new GraphMetaData();
        metaData.setNumVertices(getMetaData().getNumVertices());
        metaData.setNumEdges(getMetaData().getNumEdges());
        metaData.setMemoryMb(getMetaData().getMemoryMb());
        metaData.setDataSourceVersion(getMetaData().getDataSourceVersion());
        metaData.setCreationRequestTimestamp(getMetaData().getCreationRequestTimestamp());
        metaData.setCreationTimestamp(getMetaData().getCreationTimestamp());
        metaData.setVertexIdType(getMetaData().getVertexIdType());
        metaData.setEdgeIdType(getMetaData().getEdgeIdType());
        metaData.setDirected(getMetaData().isDirected());
        // The loading config is shared only with the owning session; other sessions get metadata
        // without it.
        if (Objects.equals(owner, current)) {
            metaData.setConfig(getMetaData().getConfig());
        }

        // The result is writable exactly when this graph is not read-only.
        Graph result = new Graph(getName(), metaData, !isReadOnly(), baseUri);

        final Map<String, VertexTable> vertexTables = new HashMap<>();
        final Map<String, EdgeTable> edgeTables = new HashMap<>();

        // Each factory registers its new table in the local map before properties are added; the
        // maps are handed to the result only after all tables are filled.
        final BiFunction<String, CachedEntityTable<?>, EntityTable> newVertexTable =
            (cachedTableName, cachedTable) -> newResultVertexTable(vertexTables, cachedTableName, cachedTable);
        getVertexTables().forEach((cachedTableName, cachedTable) -> createResultTable(current, newVertexTable,
            cachedTableName, cachedTable));
        vertexTables.forEach(result::addVertexTable);

        final BiFunction<String, CachedEntityTable<?>, EntityTable> newEdgeTable =
            (cachedTableName, cachedTable) -> newResultEdgeTable(edgeTables, cachedTableName, cachedTable);
        getEdgeTables().forEach((cachedTableName, cachedTable) -> createResultTable(current, newEdgeTable,
            cachedTableName, cachedTable));
        edgeTables.forEach(result::addEdgeTable);

        return result;
    }

    private void createResultTable(final Session current,
        final BiFunction<String, CachedEntityTable<?>, EntityTable> newTable, final String cachedTableName,
        final CachedEntityTable<?> cachedTable) {
        final EntityTable resultTable = newTable.apply(cachedTableName, cachedTable);
        // A label result is attached only when the cached label property holds a value.
        if (cachedTable.getLabels().get() != null) {
            resultTable.setLabel(cachedTable.getLabels().createPropertyResult(getName(), baseUri));
        }
        // Properties the session may not access are left out of the result table without any
        // error.
        cachedTable.getProperties().values().stream().filter(prop -> prop.isAccessibleFrom(current))
            .forEach(prop -> resultTable.addProperty(prop.getName(),
                prop.createPropertyResult(getName(), baseUri)));
    }

    private EntityTable newResultEdgeTable(final Map<String, EdgeTable> edgeTables, final String cachedTableName,
        final CachedEntityTable cachedTable) {
        // Edge tables must be CachedEdgeTable here, otherwise the cast throws ClassCastException;
        // the result refers to its endpoint vertex tables by name.
        final CachedEdgeTable cachedEdgeTable = (CachedEdgeTable)cachedTable;
        final EdgeTable resultEdgeTable = new EdgeTable(cachedTableName, cachedTable.isReadOnly());
        edgeTables.put(cachedTableName, resultEdgeTable);
        resultEdgeTable.setSourceVertexTableName(cachedEdgeTable.getSourceVertexTable().getName());
        resultEdgeTable.setDestinationVertexTableName(cachedEdgeTable.getDestinationVertexTable().getName());
        return resultEdgeTable;
    }

    private EntityTable newResultVertexTable(final Map<String, VertexTable> vertexTables, final String cachedTableName,
        final CachedEntityTable cachedTable) {
        final VertexTable resultVertexTable = new VertexTable(cachedTableName, cachedTable.isReadOnly());
        vertexTables.put(cachedTableName, resultVertexTable);
        return resultVertexTable;
    }

    public Session getOwner() {
        return owner;
    }

    public PersistentGraph getPersistentGraph() {
        // default: no backing `PersistentGraph`
        return null;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isAccessibleFrom(final Session session) {
        return Objects.equals(owner, session) || isPublished();
    }

    public final boolean addPointer(final Session session) {
        return pointers.add(session);
    }

    public final boolean removePointer(final Session session) {
        return pointers.remove(session);
    }

    public final int numPointers() {
        return pointers.size();
    }

    /**
     * True only when the graph is published and at least one session, the owner included, still
     * points at it.
     */
    public boolean isUsedPublished() {
        return (numPointers() > 0) && isPublished();
    }

    @Override
    public String toString() {
        return "ShareableGraph(" + getName() + ")";
    }
}
