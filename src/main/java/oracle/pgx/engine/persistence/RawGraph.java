package oracle.pgx.engine.persistence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ConversionHelper;
import oracle.pgx.common.util.function.PentaFunction;
import oracle.pgx.common.util.function.QuadFunction;
import oracle.pgx.engine.instance.CachedEdgeTable;
import oracle.pgx.engine.instance.CachedEntityTable;
import oracle.pgx.engine.instance.CachedGraph;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.CachedVertexTable;
import oracle.pgx.engine.util.GraphMetaDataUtils;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.property.index.impl.labelhistogram.LabelHistogramGenerator;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a {@link GmGraphWithProperties} together with its metadata, vertex label indices and label histogram.
 * The {@link #empower} API generates the additional data structures.
 *
 */
public final class RawGraph {
    private static final Logger LOG = LoggerFactory.getLogger(RawGraph.class);

    private final GmGraphWithProperties graphWithProperties;
    private final Map<GmVertexTableWithProperties, GmLabelIndex> vertexLabelsIndex = new HashMap<>();
    private LabelHistogram labelHistogram = null;

    /**
     * Metadata is being used at various places to keep track of some statistical data, like the memory consumption.
     * Therefore, whenever the containing graph is mutated (added/removed properties mostly), it is needed to update this accordingly.
     */
    private final GraphMetaData metaData;

    /**
     * Creates an instance of this class while also constructing a default and populated {@link GraphMetaData} instance based on the given graph.
     * @param graphWithProperties a graph to encapsulate
     */
    public RawGraph(GmGraphWithProperties graphWithProperties) {
        this.graphWithProperties = graphWithProperties;
        // Heterogeneous graphs have no single vertex or edge key type, so both id types are left
        // null in the metadata instead of taking the graph's key types.
        boolean heterogeneousGraph = graphWithProperties.isHeterogeneous();
        GraphMetaData metaData = new GraphMetaData();
        GmGraph graph = graphWithProperties.getGraph();
        // Memory is stored in whole megabytes; the cast truncates, so a graph of, say, 1.9 MB is
        // recorded as 1.
        metaData.setMemoryMb((long) ConversionHelper.toMB(graphWithProperties.getSizeInBytes()));
        metaData.setNumEdges(graph.numEdges());
        metaData.setNumVertices(graph.numVertices());
        metaData.setVertexIdType(heterogeneousGraph ? null : graph.getVertexKeyType());
        metaData.setEdgeIdType(heterogeneousGraph ? null : graph.getEdgeKeyType());
        metaData.setDirected(graph.isDirected());
        this.metaData = metaData;
    }

    /**
     * Initializes the {@link RawGraph} with a given {@link GmGraphWithProperties} and in-memory {@link GraphMetaData}.
     * If you have created a {@link GmGraphWithProperties} during runtime {@link MutationResult} contains a factory method to create a {@link GmGraphWithProperties} instance.
     * Use {@link #RawGraph(MutationResult)} in order to initialize an {@link RawGraph}.
     * @see #RawGraph(MutationResult)
     * @param graphWithProperties a graph to encapsulate
     * @param metaData an existing {@link GraphMetaData} instance matching the given graph
     */
    public RawGraph(final GmGraphWithProperties graphWithProperties, final GraphMetaData metaData) {
        this.graphWithProperties = graphWithProperties;
        // Unlike the single-argument constructor, this one validates the graph, and it trusts the
        // caller that the given metadata matches it.
        this.graphWithProperties.validate();
        this.metaData = metaData;
    }

    /**
     * Creates a {@link RawGraph} for a given {@link MutationResult}.
     * The underlying {@link GmGraphWithProperties} of the mutation result is validated via {@link GmGraphWithProperties#validate()}.
     * @param mutationResult mutation result to create a {@link RawGraph} for
     */
    public RawGraph(final MutationResult mutationResult) {
        this.graphWithProperties = mutationResult.toGmGraphWithProperties();
        this.graphWithProperties.validate();
        // Metadata is derived from the graph only after validation, so it is never built for a
        // graph that fails validation.
        this.metaData = GraphMetaDataUtils.createFromGraphWithProperties(this.graphWithProperties);
    }

    /**
     * Empowers this graph with the default strategy, which includes genereation of vertex labels index and edge degree caches, but not label histogram.
     * @see #empower(boolean, boolean)
     */
    public void empower() {
        // Without the histogram, but with degree caches.
        empower(false, true);
    }

    /**
     * Empowers this graph to allow GM to work at its fullest, which includes genereation of vertex labels index and edge degree caches.
     * This is a resource intensive operation.
     * <p>
     * Thereafter resources such as label histogram and caches inside the given {@link GmGraphWithProperties} are usable,
     * and the in-memory size of this graph is re-estimated.
     *
     * @param labelHistogramNeeded whether to generate label histogram. This might take significant time to generate!
     * @param genDegreeCache       whether to generate caches. This might take significant time to generate!
     */
    public void empower(boolean labelHistogramNeeded, boolean genDegreeCache) {
        // The graph's own structures are built first; the vertex labels index and the histogram
        // below read from the empowered graph.
        graphWithProperties.empower(true, true, genDegreeCache);
        // The label index is rebuilt on every call, because genVertexLabelsIndex clears the map
        // before filling it.
        genVertexLabelsIndex(this.getGraph().getArrayFactory());

        if (labelHistogramNeeded) {
            LOG.debug("generating label histogram...");
            LabelHistogram labelHistogram = LabelHistogramGenerator.generate(graphWithProperties);
            setLabelHistogram(labelHistogram);
        }
        // Runs last so that the estimate includes everything generated above.
        recalculateMemoryConsumption();
        LOG.debug("empowered graph, est. memory (MB) = {}", getMetaData().getMemoryMb());
    }

    /**
     * Utility to build Cached Graph from given RawGraph
     * @param rawGraph RawGraph used to build Cached graph
     * @param newGraph Cached graph object to build
     * @param vertexTableCreator Vertex table creator, for each new vertex table, a Cached vertex table will be built
     * @param edgeTableCreator Edge table creator, for each new edge table, a Cached edge table will be built
     * @param propertyCreator Property creator, for each new property, a Cached property will be built
     * @param skipVertexLoading if true will skip all properties from vertices
     * @param skipEdgeLoading if true will skip all properties from edges
     */
    static public <G extends CachedGraph, V extends CachedVertexTable, E extends CachedEdgeTable> void buildCachedGraph(
            RawGraph rawGraph, G newGraph,
            BiFunction<String, G, V> vertexTableCreator,
            QuadFunction<V, V, String, G, E> edgeTableCreator,
            PentaFunction<String, G, EntityType, PropertyType, Integer, CachedProperty> propertyCreator,
            boolean skipVertexLoading, boolean skipEdgeLoading
    ){
        GmGraphWithProperties rawGraphWithProperties = rawGraph.getGraphWithProperties();
        // The cached graph is bound to the raw graph object itself, so both share the same
        // underlying data.
        newGraph.set(rawGraphWithProperties);
        Map<GmVertexTableWithProperties, GmLabelIndex> vertexLabelIndexMap = rawGraph.getVertexLabelsIndexMap();
        // Maps each raw vertex table to its cached counterpart so the edge tables below can find
        // their source and destination tables; vertex tables must therefore all be processed
        // before any edge table.
        Map<GmVertexTableWithProperties, V> gmVertexTablesToCachedVertexTables = new HashMap<>();
        rawGraphWithProperties.getVertexTablesWithNames().forEach(
            (vertexTableName, vertexTable) -> {
                V cachedVertexTable = vertexTableCreator.apply(vertexTableName, newGraph);
                cachedVertexTable.set(vertexTable);
                newGraph.addVertexTable(cachedVertexTable);
                addPropertiesAndLabels(newGraph, vertexTable, skipVertexLoading, EntityType.VERTEX, propertyCreator, cachedVertexTable, vertexTable.getPropertiesWithNames());
                // Tables that have no vertex labels property get no index entry, so null is set
                // here for them.
                cachedVertexTable.setVertexLabelsIndex(vertexLabelIndexMap.get(vertexTable));
                gmVertexTablesToCachedVertexTables.put(vertexTable, cachedVertexTable);
            }
        );
        rawGraphWithProperties.getEdgeTablesWithNames().forEach(
            (edgeTableName, edgeTable) -> {
                GmVertexTableWithProperties sourceVertexTable = edgeTable.getSourceTable();
                GmVertexTableWithProperties destinationVertexTable = edgeTable.getDestinationTable();
                // Returns null if the edge table points at a vertex table not listed in
                // getVertexTablesWithNames.
                V cachedSourceVertexTable = gmVertexTablesToCachedVertexTables.get(sourceVertexTable);
                V cachedDestinationVertexTable = gmVertexTablesToCachedVertexTables.get(destinationVertexTable);

                E cachedEdgeTable = edgeTableCreator.apply(cachedSourceVertexTable, cachedDestinationVertexTable, edgeTableName, newGraph);
                cachedEdgeTable.set(edgeTable);
                newGraph.addEdgeTable(cachedEdgeTable);
                addPropertiesAndLabels(newGraph, edgeTable, skipEdgeLoading, EntityType.EDGE, propertyCreator, cachedEdgeTable, edgeTable.getPropertiesWithNames());
            }
        );
        // May be null when empower ran without the label histogram.
        newGraph.setLabelHistogram(rawGraph.getLabelHistogram());
    }

    private static <G extends CachedGraph> void addPropertiesAndLabels(G newGraph, EntityTableWithProperties table, boolean skipLoading, EntityType entityType, PentaFunction<String, G, EntityType, PropertyType, Integer, CachedProperty> propertyCreator, CachedEntityTable<?> cachedTable, Map<String, GmProperty<?>> properties) {
        // When loading is skipped, no properties are added, but labels are still set on the table.
        if (!skipLoading) {
            properties.forEach((propertyName, property) -> {
                PropertyType type = property.getType();
                int dimension = property.getDimension();
                LOG.debug("Adding property {}", propertyName);
                CachedProperty prop = propertyCreator.apply(propertyName, newGraph, entityType, type, dimension);
                prop.set(property);
                cachedTable.addProperty(prop);
            }
            );
        }
        // Labels are copied whether or not properties were loaded.
        cachedTable.setLabels(table.getLabels());
    }

    /**
     * Utility to retrieve the encapsulated {@link GmGraphWithProperties}.
     * Modifying the returned instance will change this {@link RawGraph}.
     *
     * @return the encapsulated {@link GmGraphWithProperties}
     */
    public GmGraphWithProperties getGraphWithProperties() {
        return this.graphWithProperties;
    }

    /**
     * Returns the underlying {@link GmGraph}.
     *
     * @return the underlying {@link GmGraph}
     */
    public GmGraph getGraph() {
        return graphWithProperties.getGraph();
    }

    /**
     * Returns all vertex tables that are contained within this graph.
     *
     * @return all vertex tables that are contained within this graph
     */
    public List<GmVertexTableWithProperties> getVertexTables() {
        return graphWithProperties.getVertexTables();
    }

    /**
     * Returns all edge tables that are contained within this graph.
     *
     * @return all edge tables that are contained within this graph
     */
    public List<GmEdgeTableWithProperties> getEdgeTables() {
        return graphWithProperties.getEdgeTables();
    }

    /**
     * Returns the "vertex label" indices of this graph, per vertex table.
     * @return the "vertex label" indices of this graph, per vertex table
     */
    public Map<GmVertexTableWithProperties, GmLabelIndex> getVertexLabelsIndexMap() {
        return vertexLabelsIndex;
    }

    /**
     * Returns a list of vertex properties for this graph.
     * Single table only!
     *
     * @return a list of vertex properties for this graph
     */
    public List<GmProperty<?>> getVertexProps() {
        // The single-table accessors below throw for multi-table graphs and do not fall back to
        // the first table.
        graphWithProperties.throwIfMultiTable();
        return graphWithProperties.getVertexProps();
    }

    /**
     * Returns the list of edge properties for this graph.
     * Single table only!
     *
     * @return the list of edge properties for this graph
     */
    public List<GmProperty<?>> getEdgeProps() {
        graphWithProperties.throwIfMultiTable();
        return graphWithProperties.getEdgeProps();
    }

    /**
     * Returns the edge label property for this graph, may be null.
     * Single table only!
     *
     * @return the edge label property for this graph, may be null
     */
    public GmStringProperty getEdgeLabel() {
        graphWithProperties.throwIfMultiTable();
        return graphWithProperties.getEdgeLabel();
    }

    /**
     * Returns the vertex labels (single property that is a {@link GmSetProperty} of strings) for this graph, may be null.
     * Single table only!
     *
     * @return the vertex labels for this graph, may be null
     */
    public GmSetProperty<String> getVertexLabels() {
        graphWithProperties.throwIfMultiTable();
        return graphWithProperties.getVertexLabels();
    }

    /**
     * Returns the label histogram for this graph, may be null.
     *
     * @return the label histogram for this graph, may be null
     */
    public LabelHistogram getLabelHistogram() {
        return labelHistogram;
    }

    /**
     * Sets the label histogram for this graph.
     *
     * @param labelHistogram new label histogram
     */
    public void setLabelHistogram(LabelHistogram labelHistogram) {
        this.labelHistogram = labelHistogram;
    }

    /**
     * Returns the metadata of this graph.
     *
     * @return the metadata of this graph
     */
    public GraphMetaData getMetaData() {
        return metaData;
    }

    /**
     * Generates the vertex labels index.
     *
     * @param dataStructureFactory factory to create internal data structures
     * @see #getVertexLabelsIndex()
     */
    public void genVertexLabelsIndex(DataStructureFactory dataStructureFactory) {
        // Clearing first drops entries for tables that no longer exist or whose labels were
        // removed.
        vertexLabelsIndex.clear();

        for (final GmVertexTableWithProperties vertexTable : getVertexTables()) {
            final GmSetProperty<String> vertexLabels = vertexTable.getVertexLabels();
            // A vertex table without a labels property gets no entry, so lookups for it return
            // null.
            if (vertexLabels != null) {
                vertexLabelsIndex.put(
                        vertexTable,
                        GmLabelIndex.createFromProperty(vertexLabels, dataStructureFactory)
                );
            }
        }
    }

    /**
     * Returns the vertex labels index. If the index was not yet created, <code>null</code> will be returned.
     * Single table only!
     *
     * @return the vertex labels index. If the index was not yet created, <code>null</code> will be returned
     * @see #genVertexLabelsIndex(oracle.pgx.runtime.util.arrays.DataStructureFactory)
     */
    public GmLabelIndex getVertexLabelsIndex() {
        graphWithProperties.throwIfMultiTable();
        List<GmVertexTableWithProperties> vertexTables = getVertexTables();
        // With no vertex tables there is nothing to look up, so null is returned as for a missing
        // index.
        return vertexTables.isEmpty() ? null : vertexLabelsIndex.get(vertexTables.get(0));
    }

    /**
     * Recalculates the memory consumption of this graph.
     *
     * @see GraphMetaData#getMemoryMb()
     */
    public void recalculateMemoryConsumption() {
        // Call after any change that adds or removes properties, so the metadata memory figure
        // stays current.
        final long estBytes = graphWithProperties.getSizeInBytes();
        metaData.setMemoryMb((long) ConversionHelper.toMB(estBytes));
    }
}
