/*
 * Read-only graph that reuses the loaded data of a PersistentGraph under its own name and owner.
 * The constructor points this graph at the same runtime graph. It then builds new table and
 * property wrappers for every vertex and edge table, and sets each one to the original runtime
 * object, so the graph data itself is not duplicated. Finally, any property still without an owner
 * is given this graph's owner. Configuration and the persistent graph are read from the delegate.
 */
package oracle.pgx.engine.instance;

import javax.annotation.Nullable;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;

public class GraphReference extends ShareableGraph {

    private final PersistentGraph delegate;

    protected GraphReference(String name, PersistentGraph graph, @Nullable Session owner) {
        super(name, owner, graph.getMetaData());
        delegate = graph;
        set(graph.get());
        graph.getVertexTables().forEach((cachedVertexTableName, oldCachedVertexTable) -> {
            GmVertexTableWithProperties oldNodeTableWithProperties = oldCachedVertexTable.get();
            // A new transient wrapper is made for each table, but it is set to the same runtime
            // vertex table as the original.
            CachedVertexTable newCachedVertexTable = new CachedVertexTable.TransientVertexTable(cachedVertexTableName,
                    this);

            newCachedVertexTable.set(oldNodeTableWithProperties);

            oldCachedVertexTable.getVertexProperties().forEach((cachedPropertyName, cachedProperty) -> {
                // Property wrappers are rebuilt with this graph as parent, keeping the original
                // name, entity type, type and dimension, and are set to the same loaded runtime
                // property.
                CachedProperty newCachedProperty = new CachedProperty.PersistentProperty(cachedPropertyName, this,
                                                                                         cachedProperty.getEntityType(), cachedProperty
                                                                                                 .getType(), cachedProperty.getDimension());
                newCachedProperty.set(cachedProperty.get());
                newCachedVertexTable.addProperty(newCachedProperty);
            });

            GmSetProperty<String> vertexLabels = oldNodeTableWithProperties.getVertexLabels();
            newCachedVertexTable.setVertexLabels(vertexLabels);

            // The label index is taken from the original table's loaded index.
            GmLabelIndex labelsIndex = oldCachedVertexTable.getVertexLabelsIndex().get();
            newCachedVertexTable.setVertexLabelsIndex(labelsIndex);

            addVertexTable(newCachedVertexTable);
        });
        graph.getEdgeTables().forEach((cachedEdgeTableName, oldCachedEdgeTable) -> {
            GmEdgeTableWithProperties oldEdgeTableWithProperties = oldCachedEdgeTable.get();
            // Source and destination vertex tables are taken from the original edge table as they
            // are, not looked up among the vertex wrappers built above.
            CachedEdgeTable
                    newCachedEdgeTable =
                    new CachedEdgeTable.TransientEdgeTable(oldCachedEdgeTable.getSourceVertexTable(),
                            oldCachedEdgeTable.getDestinationVertexTable(), cachedEdgeTableName, this);
            newCachedEdgeTable.set(oldEdgeTableWithProperties);

            oldCachedEdgeTable.getEdgeProperties().forEach((cachedPropertyName, cachedProperty) -> {
                CachedProperty newCachedProperty = new CachedProperty.PersistentProperty(cachedPropertyName, this,
                                                                                         cachedProperty.getEntityType(), cachedProperty
                                                                                                 .getType(), cachedProperty.getDimension());
                newCachedProperty.set(cachedProperty.get());
                newCachedEdgeTable.addProperty(newCachedProperty);
            });

            GmStringProperty edgeLabels = oldEdgeTableWithProperties.getEdgeLabel();
            newCachedEdgeTable.setEdgeLabel(edgeLabels);

            addEdgeTable(newCachedEdgeTable);
        });
        // Runs last because it walks the tables that the two loops above added.
        setPropertiesOwner();
    }

    public synchronized GraphConfig getConfig() {
        return delegate.getConfig();
    }

    @Override
    public PersistentGraph getPersistentGraph() {
        return delegate;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Properties that already have an owner keep it; only those with a null owner are assigned.
     */
    private void setPropertiesOwner() {
        for (CachedVertexTable vertexTable : getVertexTables().values()) {
            vertexTable.getVertexProperties().values().stream().filter(prop -> prop.getOwner() == null)
                       .forEach(prop -> prop.setOwner(getOwner()));
        }
        for (CachedEdgeTable edgeTable : getEdgeTables().values()) {
            edgeTable.getEdgeProperties().values().stream().filter(prop -> prop.getOwner() == null)
                     .forEach(prop -> prop.setOwner(getOwner()));
        }
    }

    @Override
    public String toString() {
        return "GraphReference(" + getName() + ", pointing To: " + getPersistentGraph().getName() + ")";
    }
}
