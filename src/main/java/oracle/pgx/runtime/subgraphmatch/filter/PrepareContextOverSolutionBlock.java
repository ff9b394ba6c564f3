/*
 * Answers the expression preparer's lookups of tables, property types, properties and labels from
 * the shared match context; the solution block passed in is not kept. Every property lookup goes
 * through descriptor, which picks the vertex or edge tables via tables and reads their globalized
 * descriptor map. An unknown name, or an entity type other than vertex or edge, throws
 * IllegalArgumentException. Properties and labels spanning several tables become views whose get
 * calls read, which maps a graph-wide id to its table and to the id's row within it.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmObjectProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchTablesContext;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Resolves the property names and labels of a query's expressions for a solution block. The
 * blocks of this matcher are globalized (a slot may hold an element of any table), so properties
 * and labels are looked up across all tables: with one table its property is read directly, with
 * several a view reads each id from the property of the id's table (null where that table lacks it).
 */
public class PrepareContextOverSolutionBlock extends PrepareContext {

    private final SubgraphMatchContext subgraphMatchContext;

    public PrepareContextOverSolutionBlock(SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock) {
        super(subgraphMatchContext.getUdfManager(), true);
        this.subgraphMatchContext = subgraphMatchContext;
    }

    private DataStructureFactory viewFactory() {
        // Views over several tables are allocated with the data structure factory of the task that
        // started the query.
        return subgraphMatchContext.getOrigin().getDataStructureFactory();
    }

    private GmGraph graph() {
        return subgraphMatchContext.getGraph();
    }

    @Override
    public GmEdgeTable getEdgeTable(int edgeTableIndex) {
        // The index is a position in the graph's own table list, fetched from the graph on every
        // call.
        return graph().getEdgeTables().get(edgeTableIndex);
    }

    @Override
    public GmVertexTable getVertexTable(int vertexTableIndex) {
        return graph().getVertexTables().get(vertexTableIndex);
    }

    private SubgraphMatchTablesContext<?> tables(EntityType entityType) {
        switch (entityType) {
            case VERTEX:
                return subgraphMatchContext.getVertexTablesContext();
            case EDGE:
                return subgraphMatchContext.getEdgeTablesContext();
            default:
                throw new IllegalArgumentException("a query has no " + entityType + " properties");
        }
    }

    private GlobalPropertyDescriptor descriptor(String propertyName, EntityType entityType) {
        GlobalPropertyDescriptor descriptor = tables(entityType).globalizedTablesPropertyDescriptors.get(propertyName);
        // A name that no table defines has no globalized descriptor and fails here, so callers
        // never receive a null descriptor.
        if (descriptor == null) {
            throw new IllegalArgumentException("no " + entityType.name().toLowerCase() + " property " + propertyName);
        }
        return descriptor;
    }

    @Override
    public PropertyType getTypeInfo(String propertyName, EntityType entityType) {
        GlobalPropertyDescriptor descriptor = descriptor(propertyName, entityType);
        // A null type means the tables disagree on this property's type, so no single type can be
        // reported; the message lists the types found.
        if (descriptor.getType() == null) {
            throw new IllegalArgumentException("property " + propertyName + " has different types in different tables: "
                    + descriptor.getTypes());
        }
        return descriptor.getType();
    }

    @Override
    public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
        GlobalPropertyDescriptor descriptor = descriptor(propertyName, entityType);
        List<GmProperty<?>> perTable = Arrays.asList(descriptor.getProperties());
        // With a single table its property is returned as is, so reads skip the per-id table
        // lookup done by read.
        if (perTable.size() == 1) {
            return perTable.get(0);
        }
        // With several tables a view of size zero is returned whose get delegates to read, so ids
        // from a table lacking the property yield null.
        return new GmObjectProperty<Object>(viewFactory(), descriptor.getType(), 0) {
            @Override
            public Object get(long idx) {
                return read(entityType, perTable, idx);
            }
        };
    }

    @Override
    public boolean isDenseProperty(String propertyName, EntityType entityType) {
        // Dense exactly when the globalized descriptor is not nullable.
        return !descriptor(propertyName, entityType).isNullable();
    }

    @Override
    public VertexKeyMapping getVertexKeyMapping() {
        return graph().getVertexKeyMapping();
    }

    @Override
    public boolean isGraphDirected() {
        return graph().isDirected();
    }

    @Override
    public GmStringProperty getEdgeLabel() {
        List<GmStringProperty> perTable = subgraphMatchContext.getEdgeTablesContext().tablesLabels;
        // When no edge table has a label property the graph has no edge labels, reported as null.
        if (perTable.stream().allMatch(Objects::isNull)) {
            return null;
        }
        if (perTable.size() == 1) {
            return perTable.get(0);
        }
        // Several tables: a view reads each edge's label from its own table's label property, null
        // where that table has none.
        return new GmStringProperty(viewFactory(), 0) {
            @Override
            public String get(long idx) {
                return (String) read(EntityType.EDGE, perTable, idx);
            }
        };
    }

    @Override
    public GmSetProperty<String> getVertexLabels() {
        List<? extends GmSetProperty<String>> perTable = subgraphMatchContext.getVertexTablesContext().tablesLabels;
        if (perTable.stream().allMatch(Objects::isNull)) {
            return null;
        }
        if (perTable.size() == 1) {
            return perTable.get(0);
        }
        return new GmSetProperty<String>(viewFactory(), PropertyType.RO_STRING_SET, 0) {
            @Override
            @SuppressWarnings("unchecked")
            public Set<String> get(long idx) {
                Set<String> labels = (Set<String>) read(EntityType.VERTEX, perTable, idx);
                // A vertex whose table has no label property gets an empty set instead of null.
                return labels == null ? Set.of() : labels;
            }
        };
    }

    /**
     * The value of the vertex or edge with the given graph id, from the property of its table.
     */
    private Object read(EntityType entityType, List<? extends GmProperty<?>> perTable, long id) {
        GmGraph graph = graph();
        if (entityType == EntityType.VERTEX) {
            // Vertex ids are graph-wide ints: getVertexTable finds the table, tableIndexMap gives
            // its position in perTable, and the id minus the table's start id is the row; for
            // example, id 105 in a table starting at 100 reads row 5.
            GmVertexTable table = graph.getVertexTable((int) id);
            GmProperty<?> property = perTable.get(subgraphMatchContext.getVertexTablesContext().tableIndexMap.get(table));
            return property == null ? null : property.GET(id - table.getStartId());
        }
        // Edges find their table and row through getEdgeTable and getEdgeIndexInTable instead of
        // subtracting a start id.
        GmEdgeTable table = graph.getEdgeTable(id);
        GmProperty<?> property = perTable.get(subgraphMatchContext.getEdgeTablesContext().tableIndexMap.get(table));
        return property == null ? null : property.GET(graph.getEdgeIndexInTable(id));
    }
}
