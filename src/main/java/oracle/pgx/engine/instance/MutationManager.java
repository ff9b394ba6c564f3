/*
 * Turns graph-mutation requests from a session into new transient graphs. Frame-based creation
 * pins cached row tables and their properties, wraps them in new property maps and passes them to
 * the Mutator. The degree sort, undirect, heterogenize, transpose, simplify, bipartite, filter and
 * sparsify requests all go through the inner MutationWithProperties. It checks the target name,
 * builds a mutant view of the source graph with only the requested properties, runs the subclass's
 * Mutator call, stamps timing metadata and can replace the source graph. Change requests build up
 * a ChangeSet in the session cache, and a GraphUpdater later consumes it. Every path ends in
 * buildShareableGraph, which wraps the RawGraph in a ShareableGraph with transient tables and
 * properties.
 */
package oracle.pgx.engine.instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.beta.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.Properties;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.engine.NameGenerator;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.builder.GraphUpdater;
import oracle.pgx.engine.instance.builder.GraphUpdaterFactory;
import oracle.pgx.engine.persistence.RawGraph;
import oracle.pgx.engine.util.GraphMetaDataUtils;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.mutation.GraphFromTables;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manages all mutations that can be performed on graphs.
 */
public class MutationManager {
    private static final Logger LOG = LoggerFactory.getLogger(MutationManager.class);

    /**
     * Default value of what to do on add with an existing element.
     */
    public static final OnAddExistingElement DEFAULT_DOUBLE_ADD_POLICY = OnAddExistingElement.IGNORE;

    /**
     * Every lookup and pin in this class goes through this manager, which supplies cached graphs,
     * frames, collections and properties. It also receives global graphs and the drop of a graph
     * replaced in place.
     */
    private final InstanceManager instanceManager;
    /**
     * Performs the structural work of each mutation. This class only prepares the Mutator's inputs
     * and wraps the RawGraph it returns.
     */
    private final Mutator mutator;

    /**
     * Creates a new MutationManager.
     *
     * @param instanceManager the passed instance manager
     * @param mutator         the passed mutator
     */
    @Inject
    MutationManager(InstanceManager instanceManager, Mutator mutator) {
        this.instanceManager = instanceManager;
        this.mutator = mutator;
    }

    /**
     * Create a graph from the frame declaration.
     *
     * @param origin the context of a task
     * @param session the session to which the graph belongs
     * @param declaration the frame declaration from which to construct the graph
     * @return the newly created graph
     */
    public ShareableGraph createGraphFromFrames(
            TaskContext origin,
            Session session,
            GraphFrameDeclaration declaration
    ) {

        // A null name is allowed here and is passed unchanged to buildShareableGraph. Only a
        // non-null name is checked for a collision.
        String newGraphName = declaration.getGraphName();
        if (newGraphName != null) {
            // Global graphs are included in the lookup, so a name already used by a global graph
            // is rejected as well as one used in the session.
            boolean includeGlobalGraphs = true;
            if (instanceManager.getGraph(session, newGraphName, includeGlobalGraphs) != null) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("GRAPH_NAME_TAKEN", newGraphName));
            }
        }

        // Both maps are keyed by the declaration's table names. Edge entries refer back to vertex
        // tables through these same names.
        Map<String, GraphFromTables.VertexTableFromTable> vertexTables = new HashMap<>();
        Map<String, GraphFromTables.EdgeTableFromTable> edgeTables = new HashMap<>();

        // Each vertex frame is pinned by its frame uid before its table is wrapped. The wrapper is
        // stored under the declared table name, together with the column that serves as the vertex
        // key.
        declaration.getVertexFrames().forEach((tableName, tableDecl) -> {
            FrameMetaData frameMetaData = tableDecl.getFrameMetaData();
            String frameId = frameMetaData.getFrameUid();

            CachedEntityTable<?> cachedTable = instanceManager.pinFrame(session, frameId);
            GmEntityTableWithProperties<?> table = extractTable(session, frameId, cachedTable);
            vertexTables.put(tableName,
                new GraphFromTables.VertexTableFromTable(table, tableDecl.getKeyColumnName()));
        });

        // Edge frames are pinned and wrapped the same way. Their source and destination tables are
        // given only as names, and the Mutator resolves those names against the vertexTables keys.
        declaration.getEdgeFrames().forEach((tableName, tableDecl) -> {
            String sourceVertexTable = tableDecl.getSourceVertexTableName();
            String sourceVertexKeyColumnName = tableDecl.getSourceVertexKeyColumnName();
            String destinationVertexTable = tableDecl.getDestinationVertexTableName();
            String destinationVertexKeyColumnName = tableDecl.getDestinationVertexKeyColumnName();

            FrameMetaData frameMetaData = tableDecl.getFrameMetaData();
            String frameId = frameMetaData.getFrameUid();

            CachedEntityTable<?> cachedTable = instanceManager.pinFrame(session, frameId);
            GmEntityTableWithProperties<?> table = extractTable(session, frameId, cachedTable);
            edgeTables.put(tableName,
                new GraphFromTables.EdgeTableFromTable(table, sourceVertexTable, sourceVertexKeyColumnName,
                                destinationVertexTable, destinationVertexKeyColumnName)
            );
        });

        // startMs is taken just before the Mutator call and endMs after empower. The recorded
        // creation window therefore covers building and post-processing, but not the frame pinning
        // above.
        long startMs = System.currentTimeMillis();
        RawGraph rawGraph = mutator.createGraphFromFrames(origin, vertexTables, edgeTables);
        // The flags map to label histogram and degree caches, as in mutate(). Here the histogram
        // is skipped and degree caches are requested, while the default mutation path passes true
        // for both.
        rawGraph.empower(false, true);
        long endMs = System.currentTimeMillis();

        rawGraph.getMetaData().setCreationRequestTimestamp(startMs);
        rawGraph.getMetaData().setCreationTimestamp(endMs);

        // The ShareableGraph takes the declared name, which may still be null when the declaration
        // gave none.
        return buildShareableGraph(session, rawGraph, newGraphName);
    }

    /**
     * Used for both vertex and edge frames. Only CachedRowTable instances are accepted, and any
     * other cached table type raises IllegalStateException. The underlying row table is reused.
     * The properties are pinned again into a new PropertyMap that goes into a new
     * GmRowTableWithProperties, so the cached wrapper's own property map is never handed to the
     * Mutator.
     */
    private GmEntityTableWithProperties<?> extractTable(Session session, String frameId,
                                                        CachedEntityTable<?> cachedTable) {
        if (!(cachedTable instanceof CachedRowTable)) {
            throw new IllegalStateException("only supports row tables");
        }

        GmRowTableWithProperties rowTableWithProperties = ((CachedRowTable) cachedTable).get();
        GmRowTable rowTable = rowTableWithProperties.getRowTable();
        PropertyMap propertyMap = collectCachedFrameProps(session, frameId, cachedTable);
        return new GmRowTableWithProperties(rowTable, propertyMap, false);
    }

    /**
     * Walks every property of the cached table and pins it through the instance manager by frame
     * id and property name. The returned map holds each pinned GmProperty under the cached
     * property's name, and every property of the frame is included, not a chosen subset.
     */
    private PropertyMap collectCachedFrameProps(Session session, String frameId, CachedEntityTable<?> cachedTable) {
        PropertyMap propertyMap = new PropertyMap();

        cachedTable.getProperties().forEach((propName, cachedProp) -> {
            CachedProperty prop = instanceManager.pinFrameProperty(session, frameId, cachedProp.getName());
            propertyMap.put(cachedProp.getName(), prop.get());
        });

        return propertyMap;
    }

    /**
     * Sort a graph based on vertex degrees.
     *
     * @param session The session to which the graph belongs
     * @param graphName The graph that should be sorted
     * @param nodePropNames The node property names
     * @param edgePropNames The edge property names
     * @param ascending Flag indicating whether to sort rows in ascending order
     * @param inPlace Flag indicating whether the resulting graph should replace the input graph
     * @param newGraphName The optional name of the new graph to create
     * @return the new sorted transient graph
     */
    public ShareableGraph sortByDegree(
            TaskContext origin,
            Session session,
            String graphName,
            Collection<String> nodePropNames,
            Collection<String> edgePropNames,
            boolean ascending,
            boolean useOutDegree,
            boolean inPlace,
            String newGraphName
    ) {
        // sortByDegree passes its caller's inPlace flag to both MutationWithProperties and the
        // Mutator. With inPlace true and no new name, the result is registered under graphName
        // after the source is dropped.
        LOG.debug("Sort graph {} by degree", graphName);

        // The anonymous subclass captures origin, ascending, useOutDegree and inPlace. The
        // constructor runs first and validates the name and resolves the property lists. mutate()
        // then builds the restricted mutant graph and calls run with it.
        return new MutationWithProperties(session, graphName, nodePropNames, edgePropNames, inPlace, newGraphName) {
            @Override
            RawGraph run(GmGraphWithProperties graphWP) {
                GmGraph graph = graphWP.getGraph();
                PropertyMap vertexProps = graphWP.getVertexPropertiesWithNames(); // names added at creation of
                // GmGraphWithProperties
                PropertyMap edgeProps = graphWP.getEdgePropertiesWithNames();
                // Labels come from the mutant graph. Its tables are built with the source tables'
                // label properties, so labels are passed on whatever the kept-property lists
                // contain.
                GmSetProperty<String> vertexLabels = graphWP.getVertexLabels();
                GmStringProperty edgeLabel = graphWP.getEdgeLabel();
                // inPlace also goes to the Mutator itself, in addition to the replacement of the
                // source graph that mutate() performs after run returns.
                return mutator.sortByDegree(origin, graph, vertexProps, edgeProps, vertexLabels, edgeLabel,
                        ascending, useOutDegree, inPlace);
            }
        }.mutate();
    }

    /**
     * Converts a graph into an undirected one.
     *
     * @param session The session to which the graph belongs
     * @param graphName The graph that should be undirected
     * @param mutationStrategy Chosen mutation strategy specifying which properties to keep
     * @return the new undirected transient graph
     */
    public ShareableGraph createUndirectedGraph(
            TaskContext origin,
            Session session,
            String graphName,
            MutationStrategy mutationStrategy
    ) {
        LOG.debug("Undirect graph {}", graphName);

        // Every constructor input comes from the strategy, so its property names, in-place flag
        // and new name decide which properties the mutant graph holds and whether the source is
        // replaced. The same strategy is then passed to the Mutator.
        return new MutationWithProperties(session, graphName, mutationStrategy.getVertexPropNames(),
                mutationStrategy.getEdgePropNames(), mutationStrategy.isInPlace(), mutationStrategy.getNewGraphName())
        {
            @Override
            RawGraph run(GmGraphWithProperties graphWP) {
                GmGraph graph = graphWP.getGraph();
                PropertyMap vertexProps = graphWP.getVertexPropertiesWithNames();
                PropertyMap edgeProps = graphWP.getEdgePropertiesWithNames();
                GmSetProperty<String> vertexLabels = graphWP.getVertexLabels();
                GmStringProperty edgeLabel = graphWP.getEdgeLabel();
                return mutator.createUndirectedGraph(origin, graph, vertexProps, edgeProps, vertexLabels, edgeLabel,
                        mutationStrategy);
            }
        }.mutate();
    }

    /**
     * Converts a homogeneous graph into a heterogeneous one.
     *
     * @param origin the context of a task
     * @param session The session to which the graph belongs
     * @param graphName The graph that should be made heterogeneous
     * @param heterogenizeStrategy The strategy to mutate the graph (encompasses property names to keep
     *                             and the graph name for the new graph).
     * @return the new heterogeneous transient graph
     */
    public ShareableGraph createHeterogeneousGraph(
            TaskContext origin,
            Session session,
            String graphName,
            HeterogenizeStrategy heterogenizeStrategy
    ) {
        LOG.debug("Heterogenize graph {}", graphName);

        // Only this request uses the eight-argument constructor. The strategy can therefore turn
        // off the label histogram and degree caches that the other mutations always generate
        // through the short constructor.
        return new MutationWithProperties(session, graphName, heterogenizeStrategy.getVertexPropNames(),
                heterogenizeStrategy.getEdgePropNames(), heterogenizeStrategy.isInPlace(),
                heterogenizeStrategy.isGenerateLabelHistogram(),
                heterogenizeStrategy.getDegreeCachesGenerationFlag(),
                heterogenizeStrategy.getNewGraphName())
        {
            @Override
            RawGraph run(GmGraphWithProperties graphWP) {
                // Unlike the other run methods, this one passes the whole mutant graph instead of
                // its GmGraph, property maps and labels taken separately. fixPropertyNames returns
                // early if the result is heterogeneous.
                return mutator.createHeterogeneousGraph(origin, graphWP, heterogenizeStrategy);
            }
        }.mutate();
    }

    /**
     * Converts a graph into a transposed one.
     *
     * @param session The session to which the graph belongs
     * @param graphName The graph to transpose
     * @param mutationStrategy Chosen mutation strategy specifying which properties to keep
     * @return the new transposed transient graph
     */
    public ShareableGraph createTransposedGraph(
            TaskContext origin,
            Session session,
            String graphName,
            MutationStrategy mutationStrategy
    ) {
        LOG.debug("Transpose graph {}", graphName);

        // The strategy supplies the kept properties, the in-place flag and the new name, and the
        // same strategy object is later passed to createTransposedGraph.
        return new MutationWithProperties(session, graphName, mutationStrategy.getVertexPropNames(),
                    mutationStrategy.getEdgePropNames(), mutationStrategy.isInPlace(),
                    mutationStrategy.getNewGraphName())
        {
            @Override
            RawGraph run(GmGraphWithProperties graphWP) {
                GmGraph graph = graphWP.getGraph();
                PropertyMap vertexProps = graphWP.getVertexPropertiesWithNames();
                PropertyMap edgeProps = graphWP.getEdgePropertiesWithNames();
                GmSetProperty<String> vertexLabels = graphWP.getVertexLabels();
                GmStringProperty edgeLabel = graphWP.getEdgeLabel();
                return mutator.createTransposedGraph(origin, graph, vertexProps, edgeProps, vertexLabels, edgeLabel,
                        mutationStrategy);
            }
        }.mutate();
    }

    /**
     * Simplifies a graph by deleting and keeping edges
     *
     * @param session The session to which the graph belongs
     * @param graphName The graph to simplify
     * @param mutationStrategy Chosen mutation strategy specifying which properties to keep
     * @return the new simplified transient graph
     */
    public ShareableGraph simplifyGraph(
            TaskContext origin,
            Session session,
            String graphName,
            MutationStrategy mutationStrategy
    ) {
        LOG.debug("Simplify graph {}", graphName);
        // Follows the same path as the undirect and transpose requests. The strategy decides which
        // properties the mutant graph exposes and whether the result replaces graphName.
        return new MutationWithProperties(session, graphName, mutationStrategy.getVertexPropNames(),
                    mutationStrategy.getEdgePropNames(), mutationStrategy.isInPlace(),
                    mutationStrategy.getNewGraphName())
        {
            @Override RawGraph run(GmGraphWithProperties graphWP) {
                GmGraph graph = graphWP.getGraph();
                PropertyMap vertexProps = graphWP.getVertexPropertiesWithNames();
                PropertyMap edgeProps = graphWP.getEdgePropertiesWithNames();
                GmSetProperty<String> vertexLabels = graphWP.getVertexLabels();
                GmStringProperty edgeLabel = graphWP.getEdgeLabel();
                return mutator.simplifyGraph(origin, graph, vertexProps, edgeProps, vertexLabels, edgeLabel,
                        mutationStrategy);
            }
        }.mutate();
    }

    /**
     * Creates a new bipartite graph from left node set of a bipartite graph.
     *
     * @param origin the context of a task
     * @param session The session to which the graph belongs
     * @param graphName The referenced bipartite graph
     * @param nodePropNames for copy to new bipartite graph
     * @param edgePropNames for copy to new bipartite graph
     * @param nodeSetName The name of the node set containing the left node side of the referenced bipartite graph
     * @param newGraphName The name of the new graph
     * @return the new bipartite graph
     */
    public ShareableGraph createBipartiteSubgraphFromLeftSet(
            TaskContext origin,
            Session session,
            String graphName,
            Collection<String> nodePropNames,
            Collection<String> edgePropNames,
            String nodeSetName,
            String newGraphName
    ) {
        LOG.debug("Create bipartite subgraph from left set {} on graph {}", nodeSetName, graphName);

        // The node set is pinned before the mutation object is created. The collection stays
        // pinned while run reads it through nodeSet.get().
        CachedCollection nodeSet = instanceManager.pinCollection(session, nodeSetName);

        // inPlace is fixed to false, so the source graph is kept. A null newGraphName gets a
        // generated unique name in the constructor.
        return new MutationWithProperties(session, graphName, nodePropNames, edgePropNames, false, newGraphName) {
            @Override
            RawGraph run(GmGraphWithProperties graphWP) {
                GmGraph graph = graphWP.getGraph();
                PropertyMap vertexProps = graphWP.getVertexPropertiesWithNames();
                PropertyMap edgeProps = graphWP.getEdgePropertiesWithNames();
                GmSetProperty<String> vertexLabels = graphWP.getVertexLabels();
                GmStringProperty edgeLabel = graphWP.getEdgeLabel();
                return mutator.createBipartiteSubgraphFromLeftSet(
                        origin,
                        graph,
                        vertexProps,
                        edgeProps,
                        vertexLabels,
                        edgeLabel,
                        nodeSet.get()
                );
            }
        }.mutate();
    }

    /**
     * Create a subgraph with a given filter expression and node/edge properties to copy
     *
     * @param origin the context of a task
     * @param session The session to which the graph belongs
     * @param graphName The name of the referenced graph
     * @param nodePropNames for copy to new subgraph
     * @param edgePropNames for copy to new subgraph
     * @param graphFilter The filter expression on which the subgraph construction is based
     * @param newGraphName The name of the new referenced subgraph
     * @return the new subgraph
     */
    public ShareableGraph createSubgraphFromFilter(
            TaskContext origin,
            Session session,
            String graphName,
            Collection<String> nodePropNames,
            Collection<String> edgePropNames,
            GraphFilter graphFilter,
            String newGraphName
    ) {
        LOG.debug("Create subgraph from graph {} using filter expression '{}'", graphName, graphFilter);

        // Every node and edge property of the source graph is pinned here, not only the ones
        // listed for copying. The expression-filter path receives these full lists alongside the
        // restricted property maps.
        List<CachedProperty> cachedNodeProps = new ArrayList<>();
        List<CachedProperty> cachedEdgeProps = new ArrayList<>();
        cachedNodeProps.addAll(instanceManager.pinAllNodeProperties(session, graphName));
        cachedEdgeProps.addAll(instanceManager.pinAllEdgeProperties(session, graphName));

        return new MutationWithProperties(session, graphName, nodePropNames, edgePropNames, false, newGraphName) {
            @Override
            RawGraph run(GmGraphWithProperties graphWP) {
                GmGraph graph = graphWP.getGraph();
                PropertyMap vertexProps = graphWP.getVertexPropertiesWithNames();
                PropertyMap edgeProps = graphWP.getEdgePropertiesWithNames();
                GmSetProperty<String> vertexLabels = graphWP.getVertexLabels();
                GmStringProperty edgeLabel = graphWP.getEdgeLabel();

                // A result-set filter is first turned into a SET collection allocated for the
                // session. The Mutator then builds the subgraph from that collection and does not
                // evaluate an expression.
                if (graphFilter.isResultSetFilter()) {
                    GmCollection resultSetCollection =
                            Allocator.allocateCollectionFromResultSetFilter(graphFilter, session, CollectionType.SET);

                    return mutator.createSubgraphFromResultSetFilter(
                            origin,
                            graph,
                            vertexProps,
                            edgeProps,
                            vertexLabels,
                            edgeLabel,
                            graphFilter,
                            resultSetCollection
                    );
                } else {
                    // For expression filters the Mutator receives the fully pinned property lists
                    // and the instance manager's UDF manager, next to the restricted maps that
                    // decide what the subgraph keeps.
                    return mutator.createSubgraphFromFilter(
                            origin,
                            graph,
                            vertexProps,
                            edgeProps,
                            vertexLabels,
                            edgeLabel,
                            graphFilter,
                            cachedNodeProps,
                            cachedEdgeProps,
                            instanceManager.getUdfManager()
                    );
                }
            }
        }.mutate();
    }

    /**
     * Creates a sparse subgraph from a graph with nodal keep counts and edgal similarity ranks for an original graph.
     *
     * @param origin the context of a task
     * @param session The session to which the graph belongs
     * @param graphName The name of the referenced graph
     * @param nodePropNames for copy to new subgraph
     * @param edgePropNames for copy to new subgraph
     * @param keepCountName The values of nodal keep counts to decide on which nodal sets to drop
     * @param simRankName The values of edgal similarity ranks to decide on which edges are more relevant
     * @param newGraphName The name of the new referenced sparse subgraph
     * @return the sparse subgraph
     */
    public ShareableGraph createSparsifiedSubgraph(
            TaskContext origin,
            Session session,
            String graphName,
            Collection<String> nodePropNames,
            Collection<String> edgePropNames,
            String keepCountName,
            String simRankName,
            String newGraphName
    ) {
        LOG.debug("Create sparse subgraph from graph {}", graphName);

        GmProperty<?> keepCount = instanceManager.pinNodeProperty(session, graphName, keepCountName).get();
        GmProperty<?> simRank = instanceManager.pinEdgeProperty(session, graphName, simRankName).get();
        // Unlike the filter path, node and edge properties are collected into one combined list
        // for the Mutator.
        List<CachedProperty> cachedProps = new ArrayList<>();
        cachedProps.addAll(instanceManager.pinAllNodeProperties(session, graphName));
        cachedProps.addAll(instanceManager.pinAllEdgeProperties(session, graphName));

        return new MutationWithProperties(session, graphName, nodePropNames, edgePropNames, false, newGraphName) {
            @Override
            RawGraph run(GmGraphWithProperties graphWP) {
                GmGraph graph = graphWP.getGraph();
                PropertyMap vertexProps = graphWP.getVertexPropertiesWithNames();
                PropertyMap edgeProps = graphWP.getEdgePropertiesWithNames();
                GmSetProperty<String> vertexLabels = graphWP.getVertexLabels();
                GmStringProperty edgeLabel = graphWP.getEdgeLabel();
                // keepCount and simRank were pinned before the mutation object was built. They
                // stay loaded during run even when they are not among the properties copied to the
                // new graph.
                return mutator.createSparseSubgraph(
                        origin,
                        graph,
                        vertexProps,
                        edgeProps,
                        vertexLabels,
                        edgeLabel,
                        keepCount,
                        simRank,
                        cachedProps,
                        true
                );
            }
        }.mutate();
    }

    /**
     * Creates a graph from a change set.
     *
     * @param origin the context of a task
     * @param session the session
     * @param graphName the name of the graph to update
     * @param vertexIdType type of node vertex Ids
     * @param vertexPropertyTypes the type of the vertex properties
     * @param edgePropertyTypes the type of edge properties
     * @param changeSetName the name of the change set to use
     * @param newGraphName the name of the created graph
     * @param config the graph builder config to use
     *
     * @return the created graph, i.e (copy on write) updated version of the given graph
     */
    public GraphsHolder createGraphFromChanges(
            TaskContext origin,
            Session session,
            String graphName,
            IdType vertexIdType,
            Map<String, PropertyType> vertexPropertyTypes,
            Map<String, PropertyType> edgePropertyTypes,
            String changeSetName,
            String newGraphName,
            GraphBuilderConfig config
    ) {
        LOG.debug("Creating graph from changes with config {}", config);

        // The change set is removed from the cache, not just read, so each named change set can
        // feed only one build. A second call with the same name finds null and fails the
        // requireNonNull check.
        ChangeSet changeSet = session.getCache().removeChangeSet(changeSetName);
        ErrorMessages.requireNonNull(changeSet, "changeSet");
        // The updater is created against the named base graph with the declared id type, property
        // types and builder config. It also records the start and end timestamps that are copied
        // into the metadata below.
        GraphUpdater graphUpdater =
                GraphUpdaterFactory.createGraphUpdater(
                        origin,
                        instanceManager,
                        session,
                        graphName,
                        vertexIdType,
                        vertexPropertyTypes,
                        edgePropertyTypes,
                        config
                );
        // Only the interval between the two splits is logged, and that interval surrounds the
        // buildGraph call.
        StopWatch stopWatch = StopWatch.startSummaryWatch("GraphFromChanges");
        stopWatch.split("createChangeSet");
        GmGraphWithProperties graphFromChangeSet = graphUpdater.buildGraph(changeSet);
        stopWatch.split("createGraph");
        stopWatch.logDifferenceBetween("createChangeSet", "createGraph", "created new graph in {} ms");

        // The metadata is derived from the built graph itself. The creation window comes from the
        // updater's timestamps, not from a clock read in this method.
        GraphMetaData metaData = GraphMetaDataUtils.createFromGraphWithProperties(graphFromChangeSet);
        metaData.setCreationRequestTimestamp(graphUpdater.getStartTimeStamp());
        metaData.setCreationTimestamp(graphUpdater.getEndTimeStamp());
        RawGraph rawGraph = new RawGraph(graphFromChangeSet, metaData);
        // Unlike frame creation, a graph built from changes always gets a name, falling back to a
        // generated unique one.
        if (newGraphName == null) {
            newGraphName = NameGenerator.getUniqueName("anonymous_graph");
        }

        ShareableGraph newGraph = buildShareableGraph(session, rawGraph, newGraphName);
        // The holder returns the updater together with both forms of the new graph, so the caller
        // can still use the updater after the build.
        return new GraphsHolder(graphUpdater, newGraph, rawGraph);
    }

    /**
     * A simple holder for the graphUpdater and the newly created graph.
     */
    public class GraphsHolder {

        /**
         * These fields are set only in the private constructor and have no setters, so a holder
         * keeps the values it was created with.
         */
        private GraphUpdater graphUpdater;
        private ShareableGraph shareableGraph;
        private RawGraph rawGraph;

        private GraphsHolder(GraphUpdater graphUpdater, ShareableGraph shareableGraph, RawGraph rawGraph) {
            this.graphUpdater = graphUpdater;
            this.shareableGraph = shareableGraph;
            this.rawGraph = rawGraph;
        }

        /**
         * Returns the graph updater.
         *
         * @return the graph updater
         */
        public GraphUpdater getGraphUpdater() {
            return graphUpdater;
        }

        /**
         * Returns the newly created shareable graph.
         *
         * @return the shareable graph
         */
        public ShareableGraph getShareableGraph() {
            return shareableGraph;
        }

        /**
         * Returns the newly created raw graph.
         *
         * @return the raw graph
         */
        public RawGraph getRawGraph() {
            return rawGraph;
        }

    }

    /**
     * Add a graph to the global graph scope.
     *
     * @param session the session
     * @param shareableGraph the global graph to add
     * @return the graph result
     */
    public Graph addGlobalGraph(Session session, ShareableGraph shareableGraph) {
        // The graph is registered globally under its own name. The returned result is created for
        // the given session.
        instanceManager.addGlobalGraph(shareableGraph.getName(), shareableGraph);
        return shareableGraph.createGraphResult(session);
    }

    /**
     * @param session the session to which the graph belongs
     * @param changeSetName the name of the change set to be created
     * @param vertexChanges the vertex changes to be added to the change set
     * @param edgeChanges the edge changes to be added to the change set
     * @param graphName the name of the graph to which the changes should be applied
     * @param addExistingVertexPolicy what to do upon adding a vertex that already exists
     * @param addExistingEdgePolicy what to do upon adding an edge that already exists
     * @param <VID> the vertex id type of the id of the vertices in the changes (integer or string)
     */
    public <VID> void addChanges(
            Session session,
            String changeSetName,
            List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges,
            List<ChangeTrackingMap.ChangeSetEntry<Long, EdgeChanges>> edgeChanges,
            String graphName,
            OnAddExistingElement addExistingVertexPolicy,
            OnAddExistingElement addExistingEdgePolicy,
            IdGenerationStrategy vertexIdGenerationStrategy,
            IdGenerationStrategy edgeIdGenerationStrategy
    ) {
        // A null policy falls back to the default and is logged at info level. The vertex and edge
        // policies are resolved independently, so one can be defaulted while the other is
        // explicit.
        if (addExistingVertexPolicy == null) {
            LOG.info("Using default double add vertex policy: {}", DEFAULT_DOUBLE_ADD_POLICY);
            addExistingVertexPolicy = DEFAULT_DOUBLE_ADD_POLICY;
        }
        if (addExistingEdgePolicy == null) {
            LOG.info("Using default double add edge policy: {}", DEFAULT_DOUBLE_ADD_POLICY);
            addExistingEdgePolicy = DEFAULT_DOUBLE_ADD_POLICY;
        }
        SessionCache cache = session.getCache();
        // Repeated calls with the same name add to one change set. The first call creates it,
        // sized from that call's vertex and edge change counts, and registers it in the session
        // cache.
        ChangeSet changeSet = cache.getChangeSet(changeSetName);
        if (changeSet == null) {
            changeSet = new ChangeSet(vertexChanges.size(), edgeChanges.size());
            cache.addChangeSet(changeSetName, changeSet);
        }

        // graph stays null when no graph name is given, and the converter then receives null. With
        // a name, getGraph(...).get() reads the named graph's current GmGraph.
        GmGraph graph = null;
        if (graphName != null) {
            graph = instanceManager.getGraph(session, graphName).get().getGraph();
        }

        try {
            // A new ChangesConverter is created per call, so nothing carries over between calls
            // except what was written into the cached ChangeSet.
            new ChangesConverter().addChanges(
                    changeSet, graph, vertexChanges, edgeChanges, addExistingVertexPolicy, addExistingEdgePolicy,
                    vertexIdGenerationStrategy, edgeIdGenerationStrategy
            );
        } catch (RuntimeException e) {
            // errors on add change set compromise the whole change set
            cache.removeChangeSet(changeSetName);
            // The change set is removed before the exception is rethrown. A later addChanges with
            // the same name therefore starts a new, empty change set.
            throw e;
        }
    }

    /**
     * Template for one graph mutation. The constructor validates the target name and fixes the
     * property lists. Subclasses implement run to call the Mutator. mutate() prepares the
     * restricted input graph, post-processes the result and optionally replaces the source.
     * startMs and endMs are instance fields written during mutate().
     */
    private abstract class MutationWithProperties {
        private final Session session;
        private final String graphName;
        private final List<String> vertexPropNames;
        private final List<String> edgePropNames;
        private final boolean inPlace;
        private final boolean generateLabelHistogram;
        private final boolean generateDegreeCaches;
        private final String newGraphName;
        /**
         * Written by mutate() around run and empower, then copied into the result's metadata as
         * request and creation timestamps.
         */
        private long startMs;
        private long endMs;

        /**
         * Short form used by every mutation except heterogenization. It always requests both the
         * label histogram and degree caches.
         */
        MutationWithProperties(
                Session session,
                String graphName,
                Collection<String> vertexPropNames,
                Collection<String> edgePropNames,
                boolean inPlace,
                String newGraphName
        ) {
            this(session, graphName, vertexPropNames, edgePropNames, inPlace, true, true, newGraphName);
        }

        MutationWithProperties(
                Session session,
                String graphName,
                Collection<String> vertexPropNames,
                Collection<String> edgePropNames,
                boolean inPlace,
                boolean generateLabelHistogram,
                boolean generateDegreeCaches,
                String newGraphName
        ) {

            // An out-of-place mutation without a name gets a generated unique name. An in-place
            // one keeps null here, and mutate() later substitutes graphName.
            if (!inPlace && newGraphName == null) {
                newGraphName = NameGenerator.getUniqueName("sub-graph");
            }

            // new graph name may still be null for in-place mutations
            boolean includeGlobalGraphs = true;
            // The check runs in the constructor, before mutate() pins anything, so a taken name
            // fails without touching the source graph.
            if (newGraphName != null && instanceManager.getGraph(session, newGraphName, includeGlobalGraphs) != null) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("GRAPH_NAME_TAKEN", newGraphName));
            }

            this.newGraphName = newGraphName;
            this.session = session;
            this.graphName = graphName;
            // The comparison is by identity with Properties.ALL. Only that exact object is
            // expanded into the session-accessible names, while any other collection is taken as a
            // literal list of names.
            if (vertexPropNames == Properties.ALL) {
                // make sure only accessible properties are provided
                CachedGraph graph = instanceManager.getGraph(session, graphName);
                // Names are merged over all vertex tables into a set, so a property present in
                // several tables appears once. collectCachedProps later pins each name in every
                // vertex table.
                Set<String> accessiblePropNames = new HashSet<>();
                graph.getVertexTables().forEach((tableName, cachedTable) -> {
                    cachedTable.getPropertiesAccessibleBySession(session).forEach(accessibleCachedProperty -> {
                        accessiblePropNames.add(accessibleCachedProperty.getName());
                    });
                });
                vertexPropNames = new ArrayList<>(accessiblePropNames);
            }
            assert vertexPropNames != null;
            // The names are copied into a new list, so later changes to the caller's collection do
            // not affect this mutation.
            this.vertexPropNames = new ArrayList<>(vertexPropNames);
            // Edge property names are expanded the same way, over all edge tables and only for
            // properties the session can access.
            if (edgePropNames == Properties.ALL) {
                // make sure only accessible properties are provided
                CachedGraph graph = instanceManager.getGraph(session, graphName);
                Set<String> accessiblePropNames = new HashSet<>();
                graph.getEdgeTables().forEach((tableName, cachedTable) -> {
                    cachedTable.getPropertiesAccessibleBySession(session).forEach(accessibleCachedProperty -> {
                        accessiblePropNames.add(accessibleCachedProperty.getName());
                    });
                });
                edgePropNames = new ArrayList<>(accessiblePropNames);
            }
            assert edgePropNames != null;
            this.edgePropNames = new ArrayList<>(edgePropNames);
            this.inPlace = inPlace;
            this.generateLabelHistogram = generateLabelHistogram;
            this.generateDegreeCaches = generateDegreeCaches;
        }

        /**
         * Receives the mutant graph built by mutate(), whose tables hold only the requested
         * properties, and must return the new RawGraph. It runs before empower, timestamping and
         * property-name correction.
         */
        abstract RawGraph run(GmGraphWithProperties graphWP);

        /**
         * Corrects the property names of the result graph in case it is homogeneous.
         * The control flow for the property names sets the property names for each entity table, however, only
         * the main vertex table and edge table are matched with the respective property in the resulting graph.
         *
         * @param mutantGraph initial graph with property names
         * @param resultGraph resulting graph from the mutation with correct property names
         */
        private void fixPropertyNames(GmGraphWithProperties mutantGraph, GmGraphWithProperties resultGraph) {
            if (resultGraph.isHeterogeneous()) {
                return;
            }
            // A homogeneous graph has exactly one vertex table and one edge table on both sides,
            // which is what allows the main tables to be paired directly.
            assert (resultGraph.getVertexTablesWithNames().size() == 1);
            assert (mutantGraph.getVertexTablesWithNames().size() == 1);
            fixTablePropertyNames(resultGraph.getMainVertexTable(), mutantGraph.getMainVertexTable());
            assert (resultGraph.getEdgeTablesWithNames().size() == 1);
            assert (mutantGraph.getEdgeTablesWithNames().size() == 1);
            fixTablePropertyNames(resultGraph.getMainEdgeTable(), mutantGraph.getMainEdgeTable());
        }

        /**
         * Pairs names and properties by position: the i-th key of the mutant table's map names the
         * i-th value of the result table's map. For example, mutant keys [a, b] and result values
         * [x, y] give {a: x, b: y}, following the iteration order of the two maps. The loop runs
         * over the result's property count and reads the mutant name list at each index.
         */
        private void fixTablePropertyNames(GmEntityTableWithProperties resultTable, GmEntityTableWithProperties mutantTable) {
            List<String> correctPropNames = new ArrayList<>(mutantTable.getPropertiesWithNames().keySet());
            List<GmProperty<?>> properties = new ArrayList<>(resultTable.getPropertiesWithNames().values());
            Map<String,  GmProperty<?>> correctedPropertiesWithNames = new HashMap<>();
            for (int i = 0; i < properties.size(); i++) {
                correctedPropertiesWithNames.put(correctPropNames.get(i), properties.get(i));
            }
            // The whole map is replaced, so afterwards the result properties are reachable only
            // under the mutant table's names.
            resultTable.setPropertiesWithNames(correctedPropertiesWithNames);
        }

        ShareableGraph mutate() {
            ShareableGraph graph = instanceManager.getGraph(session, graphName);
            // In-place requests are refused for read-only and published graphs before any property
            // is pinned or any table built.
            if (inPlace && graph.isReadOnly()) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("NO_INPLACE_MUTATION_ON_READONLY_GRAPHS")
                );
            }
            if (inPlace && graph.isPublished()) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("NO_INPLACE_MUTATION_ON_PUBLISHED_GRAPHS")
                );
            }
            // The source graph's array factory is reused, so the mutant graph allocates with the
            // same factory as the original.
            GmGraphWithProperties originalGraphWithProperties = graph.get();
            GmGraph originalGraph = originalGraphWithProperties.getGraph();
            DataStructureFactory dataStructureFactory = originalGraph.getArrayFactory();

            //get cached graph, create mutable graph
            Map<String, GmVertexTableWithProperties> mutantVertexTables = new HashMap<>();
            // Mutant tables are keyed by the source table names, so the mutant graph keeps the
            // same table naming as the original.
            Map<String, GmEdgeTableWithProperties> mutantEdgeTables = new HashMap<>();
            // Maps each original vertex wrapper to its mutant copy, so the edge loop can point
            // mutant edge tables at mutant source and destination tables.
            Map<GmVertexTableWithProperties, GmVertexTableWithProperties> oldVertexTablesToMutantVertexTables =
                new HashMap<>();

            // Vertex tables must be processed before edge tables, because the edge loop looks up
            // their mutant copies in oldVertexTablesToMutantVertexTables.
            graph.getVertexTables().forEach((tableName, cachedVertexTable) -> {

                GmVertexTableWithProperties vertexTableWithProperties = cachedVertexTable.get();
                GmVertexTable vertexTable = vertexTableWithProperties.getVertexTable();

                // Every vertex table receives the same requested names, pinned separately for each
                // table.
                PropertyMap vertexProp = collectCachedProps(tableName, EntityType.VERTEX, vertexPropNames);

                // The mutant table shares the original vertex table and its label property but
                // gets a new property map limited to the kept names.
                GmVertexTableWithProperties mutantVertexTable =
                        new GmVertexTableWithProperties(vertexTable, vertexProp,
                                vertexTableWithProperties.getVertexLabels(), false);
                mutantVertexTables.put(tableName, mutantVertexTable);

                oldVertexTablesToMutantVertexTables.put(vertexTableWithProperties, mutantVertexTable);
                LOG.debug("Update " + tableName + " " + vertexProp.size() + " vertex props after mutation: {}",
                        vertexProp.keySet());
            });

            graph.getEdgeTables().forEach((tableName, cachedEdgeTable) -> {
                GmEdgeTableWithProperties edgeTableWithProperties = cachedEdgeTable.get();
                GmEdgeTable edgeTable = edgeTableWithProperties.getEdgeTable();

                PropertyMap edgeProp = collectCachedProps(tableName, EntityType.EDGE, edgePropNames);

                // The source and destination are looked up by the original edge table's endpoint
                // wrappers, so the mutant edge table links to the mutant vertex tables built
                // above.
                GmVertexTableWithProperties sourceTable =
                        oldVertexTablesToMutantVertexTables.get(edgeTableWithProperties.getSourceTable());
                GmVertexTableWithProperties destinationTable =
                        oldVertexTablesToMutantVertexTables.get(edgeTableWithProperties.getDestinationTable());

                // Like the vertex copy, this shares the edge table and edge label and replaces
                // only the property map.
                GmEdgeTableWithProperties mutantEdgeTable =
                        new GmEdgeTableWithProperties(sourceTable, destinationTable, edgeTable, edgeProp,
                                edgeTableWithProperties.getEdgeLabel(), false);
                mutantEdgeTables.put(tableName, mutantEdgeTable);

                LOG.debug("Update " + tableName + " " + edgeProp.size() + " edge props after mutation: {}",
                        edgeProp.keySet());
            });

            // The mutant graph shares the original GmGraph. Only the table wrappers and their
            // property maps are new.
            GmGraphWithProperties mutantGraphWithProperties =
                    new GmGraphWithProperties(dataStructureFactory, originalGraph, mutantVertexTables,
                            mutantEdgeTables, false);

            // The timing covers run and empower only, not the table preparation above.
            startMs = System.currentTimeMillis();
            RawGraph rawGraph = run(mutantGraphWithProperties);
            // empower runs on the Mutator's result with the flags chosen at construction: both
            // true for the short constructor, and strategy-controlled for heterogenization.
            rawGraph.empower(generateLabelHistogram, generateDegreeCaches);
            endMs = System.currentTimeMillis();
            rawGraph.getMetaData().setCreationRequestTimestamp(startMs);
            rawGraph.getMetaData().setCreationTimestamp(endMs);
            GmGraphWithProperties rawGraphWithProperties = rawGraph.getGraphWithProperties();
            // Runs after run and empower, and compares against the mutant graph, whose keys are
            // the requested property names.
            fixPropertyNames(mutantGraphWithProperties, rawGraphWithProperties);

            String name = newGraphName;
            // In-place replacement reuses the source name. The cached graph's content is cleared
            // and the graph is dropped with DESTROY_IF_NOT_USED retention. Properties outside the
            // kept lists and the vertex label indexes are then closed, and the new graph is built
            // under the same name.
            if (inPlace) {
                name = graphName;
                graph.set(null);
                instanceManager.dropGraph(session, graphName, false, false, PgxGraph.Retention.DESTROY_IF_NOT_USED);
                // Runs after set(null) and dropGraph, but still reads the property and table lists
                // from the same ShareableGraph object held in graph.
                deallocateProperties(graph);
                graph.getVertexTables().forEach((tableName, cachedVertexTable) -> {
                    // Drop vertex label indexes.

                    GmLabelIndex labelIndex = cachedVertexTable.getVertexLabelsIndex().get();
                    AutoCloseableHelper.closeAll(labelIndex);
                });

            }

            // For out-of-place mutations name is newGraphName, which is always non-null here
            // because the constructor generated one when it was missing.
            return buildShareableGraph(session, rawGraph, name);

        }

        /**
         * Pins each requested name through the instance manager for one table of the source graph,
         * with the given entity type. The resulting map, presized to the number of names, stores
         * each pinned property under its requested name.
         */
        private PropertyMap collectCachedProps(String tableName, EntityType tableType,
                                               List<String> propNames) {
            PropertyMap properties = new PropertyMap(propNames.size());

            propNames.forEach(propName -> {
                CachedProperty cachedProp = instanceManager
                    .pinProperty(session, graphName, tableName, propName, tableType);

                properties.put(propName, cachedProp.get());
            });

            return properties;
        }

        private void deallocateProperties(ShareableGraph graph) {
            // Kept-name lists are turned into sets, so each source property's membership test is a
            // hash lookup.
            deallocateDroppedProperties(graph.getVertexProperties(), new HashSet<>(vertexPropNames));
            deallocateDroppedProperties(graph.getEdgeProperties(), new HashSet<>(edgePropNames));
        }

        private void deallocateDroppedProperties(
                Collection<CachedProperty> sourceProperties,
                Set<String> keptProperties
        ) {
            // Only properties whose names are absent from the kept set are closed. For example,
            // with source properties a, b and c and kept names {a}, b and c are loaded through
            // Loadable.get and closed together, and a stays open.
            List<GmProperty> droppedProperties = sourceProperties.stream()
                    .filter(cachedProperty -> !keptProperties.contains(cachedProperty.getName()))
                    .map(Loadable::get)
                    .collect(Collectors.toList());
            AutoCloseableHelper.closeAll(droppedProperties);
        }
    }

    /**
     * Creates the ShareableGraph with the raw graph's metadata, then has RawGraph.buildCachedGraph
     * fill it with transient vertex tables, edge tables and properties. The property factory
     * lambda captures the session, so each transient property is created with that session. The
     * two trailing false flags are passed through unchanged.
     */
    private ShareableGraph buildShareableGraph(Session session, RawGraph rawGraph, String name) {
        ShareableGraph newGraph = new ShareableGraph(name, session, rawGraph.getMetaData());
        RawGraph.buildCachedGraph(
            rawGraph,
            newGraph,
            CachedVertexTable.TransientVertexTable::new,
            CachedEdgeTable.TransientEdgeTable::new,
            (propertyName, graph, entityType, type, dimension) -> new CachedProperty.TransientProperty(
                    propertyName,
                    graph,
                    entityType,
                    type,
                    dimension,
                    session
            ),
            false,
            false
        );
        return newGraph;
    }

}
