package oracle.pgx.engine.instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVect;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.EdgeLabel;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.Properties;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.VertexLabels;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.common.Either;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.Self;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.Type;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.NameValidator;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.RdfGraphConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.engine.NameGenerator;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.mllib.DeepWalkServerModel;
import oracle.pgx.engine.mllib.MlServerModel;
import oracle.pgx.engine.mllib.Pg2vecServerModel;
import oracle.pgx.engine.persistence.PersistenceManager;
import oracle.pgx.engine.persistence.RawGraph;
import oracle.pgx.engine.refresh.ScheduledAutoRefreshTasks;
import oracle.pgx.engine.util.FrameMetaDataUtils;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager for graphs, collections and properties.
 *
 */
public final class InstanceManager {

    private static final Logger LOG = LoggerFactory.getLogger(InstanceManager.class);
    private static final String NULL_NAME = "(null)";

    private final Allocator alloc;
    private final Deallocator dealloc;
    private final double threshold;
    private final Map<String, PersistentGraph> persistentGraphs; // maps name to persistent graph
    private final Map<String, ShareableGraph> graphs; // maps name to local or persistent graph
    private final Set<CachedEntityTable<?>> frames;
    private final Map<GraphConfig, LinkedList<PersistentGraph>> snapshots; // graph versions
    private final Map<GraphConfig, ScheduledAutoRefreshTasks> updateTasks;
    private final PgxConfig pgxConfig;
    private final UdfManager udfManager;

    /**
     * Constructor.
     *
     * @param alloc
     *            allocator to create resources
     * @param dealloc
     *            deallocator to free resources
     * @param pgxConfig
     *            config needed to know the threshold of memory usage that triggers cleanup
     * @param udfManager
     *            contains and get user defined functions from a source
     */
    @Inject
    public InstanceManager(Allocator alloc, Deallocator dealloc, PgxConfig pgxConfig, UdfManager udfManager) {
        this.frames = new HashSet<>();
        this.alloc = alloc;
        this.dealloc = dealloc;
        this.pgxConfig = pgxConfig;
        this.threshold = pgxConfig.getReleaseMemoryThreshold();
        this.udfManager = udfManager;
        this.persistentGraphs = new HashMap<>();
        this.snapshots = new HashMap<>();
        this.updateTasks = new HashMap<>();
        this.graphs = new HashMap<>();
    }

    /**
     * Returns the number of cached graphs in the instance manager.
     *
     * @return The number of cached graphs
     */
    public int cacheSize() {
        return persistentGraphs.size();
    }

    /**
     * Frees all the resources allocated by the instance manager (such as memory for graphs). This must be called to
     * prevent memory leak when the engine stops.
     */
    public void cleanup() {
        // Freeing must not run inside a fork-join task, since deallocation may run parallel work
        // of its own.
        assert !ForkJoinTask.inForkJoinPool();
        for (LinkedList<PersistentGraph> graphs : this.snapshots.values()) {
            for (PersistentGraph graph : graphs) {
                // Snapshots are freed through their lists, and graphs through the name map. A
                // persistent graph reachable both ways could be freed twice.
                freeCachedGraph(graph, true);
            }
        }
        for (ShareableGraph graph : this.graphs.values()) {
            freeCachedGraph(graph, true);
        }

        // Frames still registered at shutdown are freed here, because their sessions never
        // released them.
        this.frames.forEach(this::deallocFrame);

        this.persistentGraphs.clear();
        this.snapshots.clear();
        this.graphs.clear();
    }


    public UdfManager getUdfManager() {
        return udfManager;
    }


    /**
     * Create a new ML model in a session
     *
     * @param session
     *            session to create the ML model in
     * @param modelMetadata
     *            model metadata
     * @return A {@link Pg2vecModelMetadata} representing the created ML model
     */
    public Pg2vecModelMetadata createPg2VecModel(Session session, Pg2vecModelMetadata modelMetadata) {
        SessionCache sessionCache = session.getCache();
        // Model names only need to be unique among this session's models.
        String modelName = NameGenerator.getName("pg2vecModel", sessionCache.getMlModels()::containsKey);
        Pg2vecModelMetadata newMetaData = new Pg2vecModelMetadata(modelName, modelMetadata);
        Pg2vecServerModel serverModel = new Pg2vecServerModel(session, this, newMetaData);
        sessionCache.addPg2vecModel(modelName, serverModel);
        return newMetaData;
    }

    /**
     * Creates a new DeepWalk model in the given session
     *
     * @param session
     *            session to create the model in
     * @param modelMetadata
     *            model metadata
     * @return A {@link DeepWalkModelMetadata} representing the created model
     */
    public DeepWalkModelMetadata createDeepWalkModel(Session session, DeepWalkModelMetadata modelMetadata) {
        SessionCache sessionCache = session.getCache();
        String modelName = NameGenerator.getName("deepwalkModel", sessionCache.getMlModels()::containsKey);
        DeepWalkModelMetadata newMetaData = new DeepWalkModelMetadata(modelName, modelMetadata);
        DeepWalkServerModel serverModel = new DeepWalkServerModel(session, this, newMetaData);
        sessionCache.addDeepWalkModel(modelName, serverModel);
        return newMetaData;
    }

    /**
     * Get {@link MlServerModel} matching the criteria.
     *
     * @param session
     *            session containing the model
     * @param modelId
     *            model id
     * @return Matching {@link MlServerModel}.
     * @throws IllegalStateException
     *             if model doesn't exist
     */
    public MlServerModel getMlServerModel(Session session, String modelId) {
        final MlServerModel mlServerModel = session.getCache().getMlModelByName(modelId);
        // A missing model is reported as an illegal state, not as NotFoundException.
        if (mlServerModel == null) {
            throw new IllegalStateException(ErrorMessages.getMessage("ML_MODEL_NOT_FOUND", modelId));
        }
        return mlServerModel;
    }

    /**
     * Destroy model matching the criteria.
     *
     * @param session
     *            session which contains the model
     * @param modelId
     *            model id
     */
    public void destroyMlModel(Session session, String modelId) {
        final SessionCache sessionCache = session.getCache();
        sessionCache.removeMlModel(modelId);
    }

    public Deque<PersistentGraph> getSnapshots(GraphConfig cfg) {
        assert Server.inSync();
        Deque<PersistentGraph> snapshots = this.snapshots.get(cfg);
        if (snapshots == null) {
            // A missing config yields a new empty list that is not stored. Changes made to it by a
            // caller are lost, unlike changes to a stored list.
            return new LinkedList<>();
        } else {
            return snapshots;
        }
    }

    /**
     * Returns a boolean indicating whether there is room for more snapshots with "graph" as base graph.
     * <p>
     * This is determined by looking at the maximum snapshot count, which can be configured by the user.
     *
     * @param graph
     *            Graph to check if new snapshot of it can be added.
     * @return true if more snapshots can be created.
     */
    public boolean isMoreSnapshotsAllowed(PersistentGraph graph) {
        assert Server.inSync();

        int maxCount = pgxConfig.getMaxSnapshotCount();
        // Zero or a negative limit disables the check entirely.
        if (maxCount <= 0) {
            // configuration value of 0 or less means: unlimited snapshots allowed.
            return true;
        }
        int currentSnapshotCount = this.getSnapshots(graph.getConfig()).size();

        // With a limit of one, an existing snapshot still counts as allowed, because a new version
        // then replaces properties in place rather than adding a snapshot.
        if (maxCount == 1 && currentSnapshotCount == 1) {
            // maxSnapshotCount = 1 can be treated as "update properties in place".
            return true;
        }
        return currentSnapshotCount < maxCount;
    }

    /**
     * Takes a rawGraph and creates a new snapshot from it (This has to be an in-memory graph!).
     *
     * @param rawGraph
     *            rawGraph that will be the base of a new snapshot
     * @param pinned
     *            boolean indicating whether this snapshot can be destroyed during swap in
     * @return The persistent graph instance that was cached
     * @throws IllegalArgumentException
     *             if maximum number of snapshots has already been reached
     */
    public PersistentGraph addPersistentGraph(RawGraph rawGraph, boolean pinned) {
        assert Server.inSync();
        final GmGraph gmGraph = rawGraph.getGraph();
        if (gmGraph != null) {
            // Cached persistent graphs must be semi-sorted and keep reverse edges, since later
            // operations assume both.
            assert gmGraph.isSemiSorted();
            assert gmGraph.isReverseEdge();
        }

        GraphMetaData metaData = rawGraph.getMetaData();
        final GraphConfig graphConfig = metaData.getConfig();
        assert (graphConfig != null);

        // check number of properties loaded into the in-memory graph (not done for RDF graphs)
        if (!(graphConfig instanceof RdfGraphConfig)) {
            if (!graphConfig.skipVertexLoading()) {
                if (graphConfig instanceof RelationalGraphConfig) {
                    RelationalGraphConfig relationalGraphConfig = (RelationalGraphConfig) graphConfig;
                    GmGraphWithProperties graphWithProperties = rawGraph.getGraphWithProperties();
                    for (GraphTableConfig tableConfig : relationalGraphConfig.getVertexTables()) {
                        GmVertexTableWithProperties tableWithProperties =
                                graphWithProperties.getVertexTablesWithNames()
                                        .get(tableConfig.getName());
                        assert (tableConfig.numProperties() == tableWithProperties.getProperties().size());
                    }
                } else {
                    assert (graphConfig.numNodeProperties() == rawGraph.getVertexProps().size());
                }
            }
            if (!graphConfig.skipEdgeLoading()) {
                if (graphConfig instanceof RelationalGraphConfig) {
                    RelationalGraphConfig relationalGraphConfig = (RelationalGraphConfig) graphConfig;
                    GmGraphWithProperties graphWithProperties = rawGraph.getGraphWithProperties();
                    for (GraphTableConfig tableConfig : relationalGraphConfig.getEdgeTables()) {
                        GmEdgeTableWithProperties tableWithProperties = graphWithProperties.getEdgeTablesWithNames()
                                .get(tableConfig.getName());
                        assert (tableConfig.numProperties() == tableWithProperties.getProperties().size());
                    }
                } else {
                    assert (graphConfig.numEdgeProperties() == rawGraph.getEdgeProps().size());
                }
            }
        }

        // check snapshot limit
        LinkedList<PersistentGraph> snapshots = this.snapshots.get(graphConfig);
        if (snapshots != null) {
            int maxSnapshots = pgxConfig.getMaxSnapshotCount();
            // A limit of zero or less means unlimited. When the limit is already reached, the raw
            // graph is freed before throwing, because nothing else would take ownership of its
            // memory.
            if (maxSnapshots > 0 && snapshots.size() >= maxSnapshots) {
                // The raw graph's memory is released here since no cached graph will ever wrap it.
                freeRawGraph(rawGraph);
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("MAX_SNAPSHOTS_EXCEEDED", maxSnapshots));
            }
        } else {
            snapshots = new LinkedList<>();
            this.snapshots.put(graphConfig, snapshots);
        }

        // The base name joins the config name and the creation timestamp. NameGenerator appends a
        // suffix only if another snapshot already uses that name, such as two loads with the same
        // timestamp.
        String name = graphConfig.getName() + "-" + metaData.getCreationTimestamp();
        String uniqueName = NameGenerator.getName(name, this.persistentGraphs::containsKey);
        assert !persistentGraphs.containsKey(uniqueName);
        PersistentGraph graph = new PersistentGraph(uniqueName, pinned, snapshots, metaData);
        // The graph is registered in persistentGraphs and appended to the end of its snapshot list
        // before the cached tables are built. Appending keeps the newest snapshot last, which
        // pickVictim relies on.
        persistentGraphs.put(graph.getName(), graph);
        snapshots.add(graph);
        LOG.debug("add persistent graph " + graph.getName());

        // Tables and properties are wrapped with the persistent variants, which makes the loaded
        // properties read-only for sessions. The skip flags must match the config, or empty tables
        // would be built for data that was never loaded.
        RawGraph.buildCachedGraph(rawGraph, graph, CachedVertexTable.PersistentVertexTable::new,
                CachedEdgeTable.PersistentEdgeTable::new, CachedProperty.PersistentProperty::new,
                graphConfig.skipVertexLoading(), graphConfig.skipEdgeLoading());
        return graph;
    }

    public List<PersistentGraph> getInPlaceUpdatingPersistentGraphs(Session session, String[] graphNames) {
        // Names that do not resolve make getGraph throw, so one bad name fails the whole call.
        // Graphs without a persistent backing are filtered out rather than rejected.
        return Stream.of(graphNames)
                .map(graphName -> getGraph(session, graphName))
                .map(ShareableGraph::getPersistentGraph)
                .filter(Objects::nonNull)
                .filter(graph -> graph.getConfig().getLoading().isUpdatePropertiesInPlace())
                .collect(Collectors.toList());
    }

    /**
     * <p/>
     * Checkout version graph for a session graph.
     *
     * @param session
     *            session from where we want to check out the graph
     * @param graphName
     *            name of graph to be checked out (must be private!)
     * @param creationTs
     *            epoch timestamp of version to be checked out
     * @return the new session graph
     * @throws NotFoundException
     *             if there is no version with the given timestamp
     */
    public ShareableGraph checkout(Session session, String graphName, long creationTs) {
        assert Server.inSync();

        ShareableGraph graph = this.getGraph(session, graphName);
        PersistentGraph persistentGraph = graph.getPersistentGraph();
        // A private graph has exactly one version, its own. The only valid checkout is one that
        // names that version's timestamp.
        if (persistentGraph == null) {
            // this is a private graph --> just confirm that the creation timestamp matches the query and return this
            // session graph
            LOG.debug("checking out a private graph -> there is only one snapshot");
            if (graph.getMetaData().getCreationTimestamp() == creationTs) {
                return graph;
            } else {
                throw new NotFoundException(ErrorMessages.getMessage("CANNOT_FIND_SNAPSHOT", graphName));
            }
        }

        // Checking out replaces the name's binding. A published graph is shared with other
        // sessions, so its binding must not be swapped.
        if (graph.isPublished()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("NO_CHECKOUT_ON_PUBLISHED_GRAPHS"));
        }

        for (PersistentGraph snapshot : getSnapshots(persistentGraph.getConfig())) {
            if (snapshot.getMetaData().getCreationTimestamp() == creationTs) {
                // found snapshot with timestamp
                LOG.debug("update pointer: let {} point to snapshot {} (pointed to snapshot {} before)", graphName,
                        snapshot.getName(), persistentGraph.getName());
                // The old binding is dropped first, with properties freed, so the same name can be
                // registered again by addProxyGraph. Otherwise addGlobalGraph would throw
                // GRAPH_NAME_TAKEN.
                this.dropGraph(session, graphName, false, true, PgxGraph.Retention.DESTROY_IF_NOT_USED);
                ShareableGraph proxyGraph = this.addProxyGraph(session, snapshot, graphName);
                assert proxyGraph.getName().equals(graphName);

                return proxyGraph;
            }
        }

        throw new NotFoundException(ErrorMessages.getMessage("CANNOT_FIND_SNAPSHOT", graphName));
    }

    public GraphMetaData getSnapshot(Session session, String graphName, long creationTs) {
        assert Server.inSync();

        ShareableGraph graph = this.getGraph(session, graphName);
        // This expects a graph backed by a persistent snapshot. A private graph returns null here
        // and fails on the next line.
        PersistentGraph persistentGraph = graph.getPersistentGraph();

        for (PersistentGraph snapshot : getSnapshots(persistentGraph.getConfig())) {
            if (snapshot.getMetaData().getCreationTimestamp() == creationTs) {
                // found snapshot with timestamp
                return snapshot.getMetaData();
            }
        }

        throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_FIND_SNAPSHOT", graphName));
    }

    /**
     * Frees the resources of a raw graph.
     *
     * @param rawGraph
     *            Raw graph to be freed.
     */
    private void freeRawGraph(RawGraph rawGraph) {
        // Label indexes are freed separately, because they are not part of the
        // graph-with-properties structure.
        dealloc.freeGraphWithProperties(rawGraph.getGraphWithProperties());
        rawGraph.getVertexLabelsIndexMap().values().forEach(dealloc::freeLabelIndex);
    }

    /**
     * Add a new graph with given name to the session. If name is not given we extract it from the persistent graph.
     *
     * @param session
     *            We will associate the graph to this session instance
     * @param graph
     *            persistent graph to create new private graph from
     * @param name
     *            name of the new graph. If null, a unique name is derived from the base graph reference name of the
     *            persistent graph
     * @return a new graph reference with given name in session, pointing to an existing persistent graph.
     * @throws IllegalArgumentException
     *             if the name is already taken
     */
    public ShareableGraph addProxyGraph(@Nullable Session session, PersistentGraph graph, String name) {

        // no given name --> use the original base name of the PersistentGraph
        if (name == null) {
            assert graph.getBaseGraphReferenceName() != null;
            // The generated name only has to be free in the global graph map. Graph names are
            // global across sessions, not per session.
            name = NameGenerator.getName(graph.getBaseGraphReferenceName(), newName -> graphs.get(newName) != null);
        }

        GraphReference graphReference = new GraphReference(name, graph, session);

        // Registration comes before addPointer. If the name is taken, addGlobalGraph throws and
        // the snapshot's pointer count is left untouched.
        this.addGlobalGraph(name, graphReference);
        graph.addPointer(session);
        LOG.debug("add graph {} (points to snapshot {})", name, graph.getName());

        return graphReference;
    }

    /**
     * Returns the graph stored in the session.
     *
     * @param session
     *            session instance with cached graphs
     * @param graphName
     *            name of graph to be found in graph cache
     * @return graph instance
     * @throws NotFoundException
     *             if no graph with the given name could be found
     */
    public ShareableGraph getGraph(Session session, String graphName) {
        return getGraph(session, graphName, false);
    }

    /**
     * Returns the graph stored in the session, if it exists, otherwise an exception is thrown, unless ignoreNotFound is
     * set to true in which case null is returned.
     *
     * @param session
     *            session instance with cached graphs
     * @param graphName
     *            name of graph to be found in graph cache
     * @param ignoreNotFound
     *            if set to true, does not throw an exception if not found, returns null instead when the graph was not
     *            found
     * @return graph instance, or null if not found and ignoreNotFound is set to true
     * @throws NotFoundException
     *             if no graph with the given name could be found and ignoreNotFound is set to false
     */
    public ShareableGraph getGraph(Session session, String graphName, boolean ignoreNotFound) {
        // A null name is reported with the "(null)" placeholder and never looked up, since HashMap
        // would accept null as a key.
        if (graphName == null) {
            throw graphNotFound(session, InstanceManager.NULL_NAME);
        }
        ShareableGraph graph = this.graphs.get(graphName);

        if (graph == null) {
            if (ignoreNotFound) {
                return null;
            }
            throw graphNotFound(session, graphName);
        }

        // A graph that exists but is not accessible from this session is reported exactly like a
        // missing one. This keeps other sessions' graphs from showing through in error messages.
        if (!graph.isAccessibleFrom(session)) {
            if (ignoreNotFound) {
                return null;
            }
            throw graphNotFound(session, graphName);
        }
        return graph;
    }

    public ShareableGraph pinGraph(Session session, String graphName) {
        ShareableGraph graph = getGraph(session, graphName);
        // Pinning assumes the graph is already loaded, and the assertion only guards this when
        // assertions are enabled.
        assert graph.isLoaded();
        return graph;
    }

    /**
     * Returns the persistent graph with the given name (cache).
     *
     * @param graphName
     *            name of graph to be found in graph cache
     * @return graph instance, or null of not found
     */
    public PersistentGraph getPersistentGraph(String graphName) {
        return persistentGraphs.get(graphName);
    }

    public Collection<PersistentGraph> getPersistentGraphs() {
        return persistentGraphs.values();
    }

    /**
     * Removes a graph from the session.
     * <p/>
     * Normally, this also frees up the resources allocated by the given graph if they aren't used anywhere else.
     * However, if {@code retention == PgxGraph.Retention.KEEP_GRAPH} or the graph is still used as a published graph,
     * only the session private properties are freed and the graph stays registered.
     *
     * @param session
     *            we will remove the graph from the session cache
     * @param graphName
     *            name of graph to be removed
     * @param ignoreNotFound
     *            if set to true, does not throw an exception if not found
     * @param freeProperties
     *            whether the properties should be freed. If only metadata is cached, set to false.
     * @param retention
     *            Action to perform when graph is unpublished
     * @throws NotFoundException
     *             if no graph with the given name could be found
     */
    public void dropGraph(
            Session session,
            String graphName,
            boolean ignoreNotFound,
            boolean freeProperties,
            PgxGraph.Retention retention) {
        ShareableGraph graph = getGraph(session, graphName, ignoreNotFound);

        if (graph == null) {
            if (ignoreNotFound) {
                return;
            }
            throw new NotFoundException(
                    ErrorMessages.getMessage("GRAPH_NOT_FOUND", graphName, session.getId()));
        }

        // KEEP_GRAPH is only meaningful for published graphs. A private graph kept without any
        // pointers could never be reached again.
        if (!graph.isPublished() && retention == PgxGraph.Retention.KEEP_GRAPH) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_KEEP_PRIVATE_GRAPH", graphName));
        }

        // decrement reference count for graph
        graph.removePointer(session);

        // A kept or still-shared graph stays registered, and only the properties this session owns
        // are released.
        if ((retention == PgxGraph.Retention.KEEP_GRAPH) || graph.isUsedPublished()) {
            // Free all session private properties from this graph
            if (freeProperties) {
                freeSessionPrivateResources(graph, session);
            }
        } else {
            LOG.debug("dropping graph {}", graphName);
            PersistentGraph persistentGraph = graph.getPersistentGraph();
            if (persistentGraph != null) {
                // The pointer is removed for the graph's owner, so the snapshot's count falls to
                // match addProxyGraph. The snapshot itself is freed later, by memoryCleanup.
                boolean removed = persistentGraph.removePointer(graph.getOwner());
                LOG.debug("Graph {} is persistent ({}): only removing pointer and cleaning transient properties and local reachability cache",
                        graph.getName(), persistentGraph.getName());
                if (freeProperties) {
                    freeTransientResources(graph);
                }
                assert removed;

            } else {
                freeCachedGraph(graph, freeProperties);
            }

            // Unregistering happens only on the full-drop path, so a kept graph stays reachable
            // under its name.
            graphs.remove(graphName);
        }
    }

    private void freeSessionPrivateResources(CachedGraph graph, Session session) {
        freeSessionPrivateResources(graph.getVertexTables().values(), session);
        freeSessionPrivateResources(graph.getEdgeTables().values(), session);
    }

    private void freeSessionPrivateResources(
            Collection<? extends CachedEntityTable<?>> tables, Session session) {
        for (CachedEntityTable<?> table : tables) {

            // The properties to free are collected into a list before removeProperty runs, because
            // removing from the table while streaming its own property map would modify the map
            // being iterated.
            table.getProperties().values().stream()
                    .filter(Loadable::isLoaded)
                    .filter(AbstractCachedProperty::isSessionPrivate)
                    .filter(p -> p.isOwnedBy(session))
                    .peek(cachedProperty -> dealloc.freeProperty(cachedProperty.get()))
                    .collect(Collectors.toList()).forEach(table::removeProperty);

        }
    }

    private void freeCachedGraph(CachedGraph graph, boolean freeProperties) {
        LOG.debug("freeing cached graph: {}", graph.getName());
        // The reachability cache is closed even when the graph itself is not loaded, since it may
        // hold resources independently.
        graph.getReachabilityGraphCache().close();

        if (graph.isLoaded()) {
            dealloc.freeGraphWithProperties(graph.get());
        }

        // With freeProperties false, only the graph structure is released. This covers callers
        // that cached metadata only, whose property objects must stay.
        if (!freeProperties) {
            return;
        }

        for (CachedVertexTable nodeTable : graph.getVertexTables().values()) {
            CachedLabelIndex vertexLabelsIndex = nodeTable.getVertexLabelsIndex();
            if (vertexLabelsIndex != null && vertexLabelsIndex.isLoaded()) {
                LOG.debug("freeing vertex label index");
                dealloc.freeLabelIndex(vertexLabelsIndex.get());
            }
            freeCachedTableResources(nodeTable);
        }
        graph.getEdgeTables().values().forEach(this::freeCachedTableResources);
    }

    private void freeCachedTableResources(CachedEntityTable<?> table) {
        LOG.debug("freeing table: {}", table.getName());
        table.getProperties().values().stream()
                .filter(Loadable::isLoaded)
                .forEach(cachedProperty -> {
                    LOG.debug("freeing property: {}", cachedProperty.getName());
                    dealloc.freeProperty(cachedProperty.get());
                });

        CachedLabels labels = table.getLabels();
        if (labels != null && labels.isLoaded()) {
            LOG.debug("freeing labels");
            dealloc.freeLabels(labels.get());
        }
    }

    CachedEntityTable<?> getTable(CachedGraph graph, String tableName, EntityType entityType) {
        switch (entityType) {
            case VERTEX:
                return graph.getVertexTableByName(tableName);
            case EDGE:
                return graph.getEdgeTableByName(tableName);
            default:
                throw new UnsupportedOperationException(
                        ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
        }
    }

    public CachedEntityTable<?> pinTable(ShareableGraph graph, String tableName, EntityType entityType) {
        return pinTable(getTable(graph, tableName, entityType));
    }

    public CachedEntityTable<?> pinTable(CachedEntityTable<?> table) {
        // Tables are never loaded lazily here. Pinning only asserts that the table is loaded.
        assert table.isLoaded();
        return table;
    }

    /**
     * Register a frame so that it can be acted on via RPC services.
     *
     * @param session
     *            the session to which the frame is to be registered.
     * @param tableName
     *            the name of the frame
     * @param table
     *            the frame
     * @return the {@link FrameMetaData}
     */
    public FrameMetaData registerFrame(Session session,
            String tableName,
            CachedEntityTable<?> table) {
        // Only transient row tables can be frames. deallocFrame relies on this when it casts and
        // frees their storage.
        if (!(table instanceof CachedRowTable.TransientRowTable)) {
            throw new IllegalStateException("tables other than transient row tables cannot be registered as frames");
        }

        // create a unique id for the frame within the session
        final SessionCache sessionCache = session.getCache();
        // Frame ids only need to be unique within the session cache. The same table name in two
        // sessions gets independent ids.
        String tableUid = NameGenerator.getName(tableName, sessionCache.getFrames()::containsKey);
        sessionCache.addFrame(tableUid, table);
        // The manager-wide set lets cleanup free frames that no session released before shutdown.
        frames.add(table);
        return FrameMetaDataUtils.createFromTableWithProperties(session.getBaseUri(), tableUid, table);
    }

    public CachedEntityTable<?> removeFrame(Session session, String tableUid) {
        // A missing id yields null here. deallocFrame and Set.remove both accept null, so
        // releasing an unknown frame does nothing.
        CachedEntityTable<?> frame = session.getCache().removeFrame(tableUid);
        frames.remove(frame);
        return frame;
    }

    public void releaseFrame(Session session, String tableUid) {
        deallocFrame(removeFrame(session, tableUid));
    }

    /**
     * Ensures that, following its being 'closed', a table is free of all its allocated resources.
     *
     * @param table
     *            the frame to be freed.
     */
    private void deallocFrame(CachedEntityTable<?> table) {
        // only frames without a parent graph own their resources
        if ((table != null) && (table.getParent() == null)) {
            if (!(table instanceof CachedRowTable.TransientRowTable)) {
                throw new IllegalStateException("all row tables should be transient");
            }
            // The table storage is freed first, then the property and label storage it carried.
            dealloc.freeTable(table.get());
            freeCachedTableResources(table);
        }
    }

    public CachedEntityTable<?> getFrame(Session session, String tableUid) {
        return session.getCache().getFrame(tableUid);
    }

    public CachedEntityTable<?> pinFrame(Session session, String tableUid) {
        CachedEntityTable<?> table = getFrame(session, tableUid);
        assert table.isLoaded();
        return table;
    }

    public CachedProperty pinFrameProperty(Session session, String frameUid, String propertyName) {
        CachedEntityTable<?> entityTable = pinFrame(session, frameUid);
        CachedProperty prop = getProperty(session, frameUid, entityTable, propertyName,
                entityTable.getEntityType(), true);
        // A missing property returns null, not an exception, because throwIfMissing is true only
        // for the lookup itself.
        if (prop != null) {
            return pinProperty(entityTable, prop);
        }

        return null;
    }

    /**
     * Get {@link CachedScalar} instance with given scalar name.
     *
     * @throws NotFoundException
     *             if no scalar is found in graph with the given name.
     */
    public CachedScalar getScalar(Session session, String scalarName) {
        CachedScalar scalar = session.getCache().getScalar(scalarName);
        if (scalar == null) {
            throw new NotFoundException(
                    ErrorMessages.getMessage("SCALAR_NOT_FOUND", scalarName, session.getId()));
        }
        return scalar;
    }

    public Self addScalar(Session session, String graphName, PropertyType type, int dimension, String name) {
        // Generated names are unique on their own, but an explicit name is still checked against
        // the session below.
        if (name == null) {
            name = NameGenerator.getUniqueName("scalar", type.name().toLowerCase());
        }

        if (session.getCache().getScalar(name) != null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("SCALAR_NAME_TAKEN", name, session.getId()));
        }
        CachedScalar scalar =
                new CachedScalar(name, graphName, type, dimension);

        // a dimension of 0 means a plain scalar, a positive dimension a vector scalar
        if (dimension == 0) {
            scalar.set(alloc.allocateScalar(type));
        } else if (dimension > 0) {
            scalar.set(alloc.allocateVectorScalar(type, dimension));
        }

        session.getCache().addScalar(name, scalar);

        return new Self(scalar.getName());
    }

    /**
     * Get {@link CachedScalar} instance with given scalar name and ensure it gets pinned into memory.
     *
     * @throws NotFoundException
     *             if no scalar is found in graph with the given name.
     */
    public CachedScalar pinScalar(Session session, String scalarName) {
        CachedScalar scalar = getScalar(session, scalarName);
        assert scalar.isLoaded();
        return scalar;
    }

    public <V> void setScalarValue(Session session, String scalarName, V value) {
        CachedScalar scalar = getScalar(session, scalarName);

        PropertyType type = scalar.getType();
        validateValueType(session, scalar.getGraphName(), type, scalar.getDimension(), value);

        GmGraph gmGraph = null;
        // Vertex and edge scalars store ids that must be converted with the graph's key converter,
        // so the graph is pinned. Other types pass a null graph.
        if (type.isNodeOrEdge()) {
            CachedGraph graph = this.pinGraph(session, scalar.getGraphName());
            gmGraph = graph.get().getGraph();
        }

        alloc.setScalarValue(gmGraph, (oracle.pgx.common.Mutable) scalar.get(), type, value);
    }

    public <V> ScalarValue<V> getScalarValue(Session session, String scalarName) {
        CachedScalar scalar = getScalar(session, scalarName);

        GmGraph gmGraph = null;
        if (scalar.getType().isNodeOrEdge()) {
            CachedGraph graph = this.pinGraph(session, scalar.getGraphName());
            gmGraph = graph.get().getGraph();
        }

        @SuppressWarnings("unchecked")
        V value = (V) alloc.getScalarValue(gmGraph, scalar.get(), scalar.getType());
        IdType valueKeytype = Allocator.getValueKeyType(gmGraph, scalar.getType());

        // A vector scalar is any scalar with a positive dimension.
        boolean isVector = false;
        if (scalar.getDimension() > 0) {
            isVector = true;
        }
        return new ScalarValue<V>(scalarName, scalar.getType(), valueKeytype, value, isVector, session.getBaseUri());
    }


    public void destroyScalar(Session session, String scalarName, boolean ignoreNotFound) {
        CachedScalar scalar = session.getCache().removeScalar(scalarName);
        if (scalar == null && !ignoreNotFound) {
            throw new NotFoundException(
                    ErrorMessages.getMessage("SCALAR_NOT_FOUND", scalarName, session.getId()));
        }

        // Only scalars that report needing deallocation are freed. Removal from the session cache
        // happens either way.
        if (scalar != null && scalar.needsDeallocation()) {
            dealloc.freeVectorScalar(scalar.get());
        }
    }

    /**
     * Adds a property to all tables of the given entity type and returns the instance of the first table.
     *
     * @throws IllegalStateException
     *             if the graph has no tables of the given entity type.
     */
    public CachedProperty addProperty(Session session, String graphName, EntityType entityType, PropertyType type,
            int vectorDimension, String propertyName, boolean hardName) {

        ShareableGraph graph = getGraph(session, graphName);
        Collection<CachedEntityTable<?>> tables = graph.getTables(entityType).values();
        // A property has to go into at least one table so that a first table's instance can be
        // returned. A graph with no tables of this kind is rejected.
        if (tables.size() == 0) {
            throw new IllegalStateException(ErrorMessages.getMessage("CANNOT_ADD_PROP_TO_EMPTY_GRAPH", propertyName,
                    graphName));
        }

        String uniquePropertyName = addPropertyInTables(session, graphName, tables, entityType, type, vectorDimension,
                propertyName, hardName);

        // On a multi-table graph only the first table's instance is returned. With hardName false,
        // the other tables may even hold it under a different unique name.
        CachedEntityTable firstTable = tables.iterator().next();
        return getProperty(session, graphName, firstTable, uniquePropertyName, entityType, true);
    }

    /**
     * Adds a property in given set of tables and returns its unique name in the graph.
     *
     * @param session
     *            session in which to create the property
     * @param graphName
     *            name of the graph in which the tables where to create the property exist
     * @param tables
     *            set of tables where to create the property
     * @param type
     *            property type
     * @param propertyName
     *            prefix of property names
     * @param hardName
     *            if false, we ensure that the property is unique in all given tables
     *
     * @return added property name
     */
    public String addPropertyInTables(Session session, String graphName, Collection<CachedEntityTable<?>> tables,
            EntityType entityType, PropertyType type, int vectorDimension, String propertyName, boolean hardName) {

        LOG.debug("add property [name = {}, hard = {}]", propertyName, hardName);
        ShareableGraph graph = getGraph(session, graphName);
        // When hardName is false, the name is made unique across every target table at once, so
        // the same property gets one name graph-wide.
        String uniquePropertyName = getUniquePropertyName(entityType, type, propertyName, hardName,
                name -> tables.stream().anyMatch(table -> graph.lookupProperty(name, entityType, table.getName())
                        != null));

        tables.forEach(table -> addCachedProperty(session, entityType, type, vectorDimension, uniquePropertyName,
                hardName, graph, table));
        return uniquePropertyName;
    }

    private CachedProperty addCachedProperty(Session session, EntityType entityType, PropertyType type,
            int vectorDimension, String propertyName, boolean hardName, ShareableGraph graph,
            CachedEntityTable<?> table) {
        // The name is checked again per table. With hardName true an existing name is kept as
        // given, and the table decides what happens on a clash.
        String uniquePropertyName = getUniquePropertyName(entityType, type, propertyName, hardName,
                name -> graph.lookupProperty(name, entityType, table.getName()) != null);
        CachedProperty prop = new CachedProperty.TransientProperty(uniquePropertyName, graph, entityType, type,
                vectorDimension, session);
        table.addProperty(prop);
        LOG.debug("added {} property named {} to graph {} in table {}", entityType, uniquePropertyName, graph.getName(),
                table.getName());
        return prop;
    }

    private String getUniquePropertyName(EntityType entityType, PropertyType type, String propertyName,
                                         boolean hardName, Predicate<String> nameValidator) {
        // A null name is always generated, whatever hardName says. An explicit name is kept only
        // when hardName is true, otherwise it is suffixed until the validator finds no clash.
        if (propertyName == null) {
            propertyName = NameGenerator.getUniqueName(entityType.name().toLowerCase(), "prop",
                    type.name().toLowerCase());
        } else if (!hardName) {
            propertyName = NameGenerator.getName(propertyName, nameValidator);
        }
        // Validation runs on every name, including generated ones, so invalid user-supplied names
        // are rejected before any table is changed.
        NameValidator.validate(propertyName);
        return propertyName;
    }

    /**
     * Get property with given property name and make a copy of it with given name. Throws an exception if no
     * property is found with the given name.
     *
     * @param session
     *            session in which we clone the property
     * @param graphName
     *            name of the graph in which the property where to clone exists
     * @param sourceName
     *            source cached property name
     * @param targetName
     *            clone's name
     */
    public CachedProperty cloneProperty(Session session, String graphName,
            String sourceName, EntityType entityType, String targetName) {
        CachedProperty source = pinProperty(session, graphName, sourceName, entityType);
        // The target takes the source's type and dimension, so the allocator can copy storage cell
        // by cell.
        targetName = addProperty(session, graphName, source.getEntityType(), source.getType(),
                source.getDimension(), targetName, true).getName();
        CachedProperty target = pinProperty(session, graphName, targetName, entityType);
        assert target.getType() == source.getType();
        alloc.cloneProperty(source.get(), target.get());
        return target;
    }

    /**
     * Get property with given property name and fill the property with given {@code value}. Throws an exception if no
     * property is found with the given name. The type of {@code value} needs to match the property type. In the case of
     * a double property, {@code value} is expected to be a {@link Double}. In the case of a long property, {@code
     * value} is expected to be a {@link Long}.
     *
     * @param session
     *            session in which we fill the property
     * @param graphName
     *            name of the graph in which the property where to fill exists
     * @param propertyName
     *            target cached property name
     * @param value
     *            double or long value (wrapped in corresponding wrapper type)
     * @param entityType
     *            type of the fill property (vertex/edge)
     */
    public <V> void fillProperty(Session session, String graphName,
            String propertyName, V value, EntityType entityType) {
        CachedProperty prop = pinProperty(session, graphName, propertyName, entityType);
        PropertyType type = prop.getType();

        // Read-only means the property belongs to a loaded snapshot. Published means other
        // sessions may see it. Both must stay unchanged.
        if (prop.isReadOnly()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_UPDATE_PERSISTENT_PROPERTY"));
        }

        if (prop.isPublished()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_UPDATE_PUBLISHED_PROPERTY"));
        }
        ShareableGraph graph = this.pinGraph(session, graphName);
        // The value's class must exactly match the property type. A vector property needs a
        // PgxVect of the same element type.
        validateValueType(session, graphName, type, prop.getDimension(), value);
        alloc.fillProperty(graph.get().getGraph(), (GmProperty) prop.get(), prop.getType(), value);
    }

    /**
     * Get vector property with given property name, expand it into separate properties, one per each vector
     * element (with names property_0, property_1, ... property_n) and return them.
     *
     *
     * @param session
     *            session in which we expand the property
     * @param graphName
     *            name of the graph in which the property where to expand exists
     * @param propertyName
     *            the property to expand
     *
     * @param entityType
     *            type of the expand property (vertex/edge)
     * @param namePrefix
     *            the prefix of output property names
     *
     * @return list containing the property instances per each element of the input property
     */
    public List<CachedProperty> expandProperty(Session session, String graphName,
            String propertyName, EntityType entityType, String namePrefix) {
        CachedProperty source = pinProperty(session, graphName, propertyName, entityType);
        // Each element property is created as a scalar property (dimension 0) of the source's
        // element type.
        return this.expandProperty(source, namePrefix, name -> {
            CachedProperty prop = addProperty(session, graphName, source.getEntityType(), source.getType(), 0, name,
                    true);
            return pinProperty(session, graphName, prop.getName(), prop.getEntityType());
        });
    }

    public List<CachedProperty> expandProperty(CachedProperty source, String namePrefix,
            Function<String, CachedProperty> propertyAdderAndPinner) {
        int dimension = source.getDimension();
        // Only vector properties can be expanded. Dimension 0 would produce no outputs.
        if (dimension == 0) {
            throw new IllegalStateException(ErrorMessages.getMessage("CANNOT_EXPAND_SCALAR_PROPERTY"));
        }
        List<CachedProperty> props = new ArrayList<>(dimension);
        GmProperty[] flattenedProperties = new GmProperty[dimension];
        String prefix = namePrefix;
        if (prefix == null) {
            prefix = source.getName();
        }
        for (int i = 0; i < dimension; i++) {
            // Names are prefix_0 through prefix_(dimension - 1). Example: a 3-dimensional "emb"
            // becomes emb_0, emb_1, emb_2. The suffixes must not collide, because hardName is
            // passed as true.
            String name = prefix + "_" + i;

            CachedProperty prop = propertyAdderAndPinner.apply(name);
            flattenedProperties[i] = prop.get();
            props.add(prop);
        }

        // All target properties are created and pinned before the copy, so the flatten call writes
        // into allocated storage.
        alloc.flattenVectorProperty((GmProperty) source.get(), flattenedProperties);
        return props;
    }

    /**
     * Combine the properties with the given names into a new vector property and return it. Throws an exception if
     * no property is found with one of the given names or if the properties have different types.
     *
     *
     * @param session
     *            session in which we combine the property
     * @param graphName
     *            name of the graph in which the property where to combine exists
     * @param entityType
     *            type of the fill property (vertex/edge)
     * @param propertyNames
     *            list of property names to be combined
     * @param name
     *            name of the new combined property
     *
     * @return the combined vector property
     */
    public CachedProperty combineProperty(Session session, String graphName,
            EntityType entityType, List<String> propertyNames, String name) {

        // All inputs must share one type before the vector is created. A mismatch then fails
        // without leaving a half-built property behind.
        canBeCombined(session, graphName, entityType, propertyNames);
        // An empty name list makes get(0) throw, so at least one property is required.
        CachedProperty sampleProp = pinProperty(session, graphName, propertyNames.get(0), entityType);
        CachedProperty prop = addProperty(session, graphName, sampleProp.getEntityType(),
                sampleProp.getType(), propertyNames.size(), name, true);
        prop = pinProperty(session, graphName, prop.getName(), prop.getEntityType());
        for (int propId = 0; propId < propertyNames.size(); propId++) {
            CachedProperty visitedProp = pinProperty(session, graphName, propertyNames.get(propId), entityType);
            // Input i is written to vector slot i, so the order of propertyNames sets the element
            // order.
            alloc.copyScalarToVector(visitedProp.get(), propId, prop.get());
        }
        return prop;
    }

    private void canBeCombined(Session session, String graphName, EntityType entityType, List<String> propList) {

        PropertyType type = null;
        for (int propId = 0; propId < propList.size(); propId++) {
            CachedProperty prop = pinProperty(session, graphName, propList.get(propId), entityType);
            if (type == null) {
                type = prop.getType();
            } else {
                PropertyType nextType = prop.getType();
                if (type != nextType) {
                    throw new IllegalStateException(
                            ErrorMessages.getMessage("CANNOT_COMBINE_DIFF_PROPERTY_TYPES", type, nextType));
                }
            }
        }
    }

    /**
     * Fill property with given property name with the map contents. The type of {@code source} map elements need to
     * match the property type. For example, for a double property, each element of the map is expected to be a
     * {@link Double}.
     *
     * @param session
     *            session in which we fill the property
     * @param graphName
     *            name of the graph in which the property where to fill exists
     * @param propertyName
     *            target cached property name
     * @param source
     *            map to fill property's values (the map keys are assumed to be node values)
     * @param entityType
     *            type of the fill property (vertex/edge)
     */
    @SuppressWarnings({ "SuspiciousMethodCalls", "unchecked" })
    public <V> void setProperty(Session session, String graphName,
            String propertyName, Map<Object, V> source, EntityType entityType) {
        CachedProperty prop = pinProperty(session, graphName, propertyName, entityType);
        PropertyType type = prop.getType();
        if (prop.isReadOnly()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_UPDATE_PERSISTENT_PROPERTY"));
        }
        if (prop.isPublished()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_UPDATE_PUBLISHED_PROPERTY"));
        }

        // A null map is treated as empty and still passes through the allocator.
        if (source == null) {
            source = Collections.emptyMap();
        }

        // validate the type using any non-null value of the map
        source.values().stream()
                .filter(Objects::nonNull)
                .findAny()
                .ifPresent(value -> validateValueType(session, graphName, type, prop.getDimension(), value));

        ShareableGraph graph = this.pinGraph(session, graphName);
        // Map keys are resolved against the single vertex or edge table, so graphs with several
        // tables are rejected.
        graph.throwIfMultiTable();
        alloc.setProperty(graph.get().getGraph(), (GmProperty) prop.get(), prop.getEntityType(), prop.getType(), source);
    }

    /**
     * Rename a property.
     *
     * @throws IllegalArgumentException
     *             if the new name is null
     * @throws IllegalArgumentException
     *             if the property is read-only or published
     */
    public void renameProperty(Session session, String graphName, String propertyName,
            EntityType entityType, String newName) {
        // Renaming goes through the graph, so every table's index uses the new name.
        ShareableGraph graph = pinGraph(session, graphName);
        CachedProperty prop = graph.lookupProperty(propertyName, entityType);
        renameProperty(session, prop, propertyName, entityType, newName, graph::renameProperty,
                () -> propertyNotFound(graphName, propertyName, entityType));
    }

    public void renameProperty(Session session, CachedProperty prop, String propertyName,
            EntityType entityType, String newName, BiConsumer<CachedProperty, String> renamer,
            Supplier<RuntimeException> notFoundExceptionSupplier) {
        if (prop == null) {
            throw notFoundExceptionSupplier.get();
        }
        // Renaming to the same name returns before any checks, so even a read-only or published
        // property accepts it silently.
        if (propertyName.equals(newName)) {
            return;
        }
        if (prop.isReadOnly()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_UPDATE_PERSISTENT_PROPERTY"));
        }
        if (prop.isPublished()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_UPDATE_PUBLISHED_PROPERTY"));
        }

        // The null check comes after the equality test, which already handles a null newName
        // because equals returns false.
        if (newName == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("ARGUMENT_CANNOT_BE_NULL"));
        }
        NameValidator.validate(newName);

        LOG.debug("rename {} property '{}' to '{}'", entityType, propertyName, newName);

        renamer.accept(prop, newName);
        // The renamer is expected to update the name in place on the same property object.
        assert prop.getName().equals(newName);
    }

    /**
     * Get all node properties from the main vertex table of the given graph that are accessible by the session.
     *
     * @param session
     *            session in which we search for node properties
     * @param graphName
     *            name of the graph from which node properties are expected to be found
     *
     * @return collection of cached properties
     */
    public Collection<CachedProperty> pinAllNodeProperties(Session session, String graphName) {
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        // Only the main vertex table is used, which is why multi-table graphs are rejected above.
        return pinAllProperties(session, graph.getMainVertexTable());
    }

    /**
     * Get all edge properties from the main edge table of the given graph that are accessible by the session.
     *
     * @param session
     *            session in which we search for edge properties
     * @param graphName
     *            name of the graph from which edge properties are expected to be found
     *
     * @return collection of cached properties
     */
    public Collection<CachedProperty> pinAllEdgeProperties(Session session, String graphName) {
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        return pinAllProperties(session, graph.getMainEdgeTable());
    }

    public Collection<CachedProperty> pinAllProperties(Session session, CachedEntityTable<?> table) {
        return table.getPropertiesAccessibleBySession(session)
                .map(property -> pinProperty(table, property))
                .collect(Collectors.toList());
    }

    /**
     * Fill a property object that stores the start-offsets of the edge-chunks in a semi-sorted graph, based on which a
     * property of edges is sorted.
     *
     *
     * @param origin
     *            origin thread to allocate thread-local memory chunks
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param edgePropName
     *            property name
     * @param edgeIndexPropName
     *            property object name
     */
    public void getSemiSortedEdgePropertyIndex(TaskContext origin, Session session,
            String graphName, String edgePropName, String edgeIndexPropName) {

        // The first property holds the values that decide edge order. The second receives the
        // chunk start offsets.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        GmProperty<?> property = pinProperty(session, graphName, edgePropName, EntityType.EDGE).get();
        @SuppressWarnings({ "unchecked", "rawtypes" })
        GmProperty<?> index = pinProperty(session, graphName, edgeIndexPropName, EntityType.EDGE).get();
        GmGraph gmGraph = this.pinGraph(session, graphName).get().getGraph();

        alloc.createSemiSortedPropertyIndex(origin.getDataStructureFactory(), gmGraph, property, index);
    }

    /**
     * Checks that "given" type, can be inferred from the expected property type, similarly to what Java does with
     * generic types and Liskov substitution.
     *
     * @param given
     *            Expected value to compare with the property type
     * @param expectedType
     *            Expected property type to compare with the given value
     * @return True if the two types are compatible, i.e. the property of expectedType can be set with a value of type
     *         "given"
     */
    private boolean typeCheck(Object given, PropertyType expectedType, IdType nodeKeyType, IdType edgeKeyType) {
        // For vertex and edge properties the expected type depends on the ID type of the vertices and edges (long/int)
        // Moreover an edge id can be int/long but actually be stored internally as a long
        switch (expectedType) {
            case EDGE:
                return typeCheck(given, edgeKeyType);
            case VERTEX:
                return typeCheck(given, nodeKeyType);
            default:
                return typeCheck(given, expectedType);
        }
    }

    /**
     * @return True if the class of "given" matches exactly the class of the expected type
     */
    private boolean typeCheck(Object given, Type expectedType) {
        assert expectedType != null;
        if (given != null) {
            return given.getClass() == expectedType.getTypeClass();
        }
        // A null value passes every type check. Whether null is accepted is left to the allocator.
        return true;
    }

    /**
     * Destroy property with given property name in given graph. Throws an exception if no property is found with the
     * given name.
     *
     * @param session
     *            session in which we search for the node property
     * @param graphName
     *            name of the graph from which the property where to destroy exists
     * @param propertyName
     *            source cached property name
     * @param ignoreNotFound
     *            if set to true, does not throw an exception if not found
     */
    public boolean destroyProperty(Session session, String graphName, String propertyName,
            EntityType entityType, boolean ignoreNotFound) {
        ShareableGraph graph = pinGraph(session, graphName);

        Map<CachedEntityTable<?>, CachedProperty> foundProps = graph.lookupPropertiesByName(propertyName, entityType);
        // With ignoreNotFound, a name that matches nothing reports success (true), not "nothing
        // destroyed".
        if (foundProps.size() == 0) {
            if (ignoreNotFound) {
                return true;
            }
            throw propertyNotFound(graphName, propertyName, entityType);
        }

        // free the property in every table it was found in
        boolean destroyedSomething = false;
        for (Map.Entry<CachedEntityTable<?>, CachedProperty> toDestroy : foundProps.entrySet()) {
            CachedEntityTable<?> table = toDestroy.getKey();
            CachedProperty propToDestroy = toDestroy.getValue();
            // Each table's match is freed and removed on its own. One failed free keeps that
            // table's entry while the others are still processed.
            if (destroyCachedProperty(graphName, propertyName, entityType, () -> propToDestroy, table::removeProperty,
                    ignoreNotFound)) {
                destroyedSomething = true;
            }
        }

        return destroyedSomething;
    }

    /**
     * Destroy property in table. Throws an exception if no property is found with the given name.
     */
    public boolean destroyProperty(
            Session session, String graphName, String tableName, String propertyName,
            EntityType entityType, boolean ignoreNotFound) {

        ShareableGraph graph = pinGraph(session, graphName);
        // A missing table name gives null, and that null then fails in the property lookup.
        CachedEntityTable<?> table = getTable(graph, tableName, entityType);
        return destroyCachedProperty(graphName, propertyName, entityType, () -> table.lookupProperty(propertyName),
                table::removeProperty, ignoreNotFound);
    }

    private boolean destroyCachedProperty(String graphName, String propertyName, EntityType entityType,
            Supplier<CachedProperty> propertySupplier, Function<CachedProperty, Boolean> propertyRemover,
            boolean ignoreNotFound) {
        return destroyCachedProperty(propertyName, propertySupplier, propertyRemover, () -> propertyNotFound(graphName,
                propertyName, entityType), ignoreNotFound);
    }

    private boolean destroyCachedProperty(String propertyName, Supplier<CachedProperty> propertySupplier,
            Function<CachedProperty, Boolean> propertyRemover, Supplier<RuntimeException> notFoundExceptionSupplier,
            boolean ignoreNotFound) {

        CachedProperty prop = propertySupplier.get();
        if (prop == null) {
            if (ignoreNotFound) {
                return true;
            }
            throw notFoundExceptionSupplier.get();
        }

        // A property whose storage could not be freed stays registered and false is returned, so
        // its memory is never orphaned.
        if (deallocateCachedProperty(propertyName, prop)) {
            return false;
        }

        boolean removed = propertyRemover.apply(prop);
        assert (removed);
        return true;
    }

    public boolean deallocateCachedProperty(String propertyName, CachedProperty prop) {
        // Persistent and published properties are refused before any memory is touched, so
        // refusing has no side effects.
        if (prop.isReadOnly()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_DELETE_PERSISTENT_PROPERTY", propertyName));
        }
        if (prop.isPublished()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_DELETE_PUBLISHED_PROPERTY", propertyName));
        }
        if (prop.isLoaded()) {
            // An unloaded property has no storage and counts as freed.
            if (!dealloc.freeProperty(prop.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached property instance given its name.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the node property belongs
     * @param propertyName
     *            name of the property to be searched
     * @param entityType
     *            type of property to retrieve (vertex/edge)
     * @return cached property instance
     * @throws NotFoundException
     *             if no property with the given name was found
     */
    public CachedProperty getProperty(
            Session session, String graphName, String propertyName, EntityType entityType) {
        ShareableGraph graph = pinGraph(session, graphName);
        // The property is looked up graph-wide, not per table.
        return getProperty(session, graphName, () -> graph.lookupProperty(propertyName, entityType), propertyName,
                entityType, true);
    }

    private CachedProperty getProperty(Session session, String containerName, CachedEntityTable<?> table,
                                       String propertyName, EntityType entityType, boolean throwIfMissing) {
        return getProperty(session, containerName, () -> table.lookupProperty(propertyName), propertyName,
                entityType, throwIfMissing);
    }

    private CachedProperty getProperty(Session session, String containerName, Supplier<CachedProperty> propertySearcher,
                                       String propertyName, EntityType entityType, boolean throwIfMissing) {

        if (propertyName == null) {
            throw propertyNotFound(containerName, InstanceManager.NULL_NAME, entityType);
        }

        CachedProperty prop = propertySearcher.get();

        // A found property that is not visible from the session is reported as missing even when
        // throwIfMissing is false. Other sessions' private properties must not leak through.
        if (prop == null && throwIfMissing || prop != null && !prop.isAccessibleFrom(session)) {
            throw propertyNotFound(containerName, propertyName, entityType);
        }
        return prop;
    }

    /**
     * Returns the cached property with type entityType instance given its name. If not loaded, the property gets
     * allocated before it is returned.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the node property belongs
     * @param propertyName
     *            name of the property to be searched
     * @param entityType
     *            type of the property to retrieve (vertex/edge)
     * @return cached property instance
     * @throws NotFoundException
     *             if no property with the given name was found
     */
    public CachedProperty pinProperty(Session session, String graphName, String propertyName, EntityType entityType) {
        ShareableGraph graph = pinGraph(session, graphName);
        CachedProperty prop = getProperty(session, graphName, propertyName, entityType);
        // The owning table must be found to size the storage if the property still has to be
        // allocated.
        CachedEntityTable<?> entityTable = graph.lookupTableOfProperty(propertyName, entityType);

        return pinProperty(entityTable, prop);
    }

    /**
     * Returns the cached property instance given its name from given table. If not loaded, the property gets
     * allocated, so it is guaranteed to be loaded after calling this method.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the node property belongs
     * @param tableName
     *            name of the table under which to search for the property
     * @param propertyName
     *            name of the property to be searched
     * @param entityType
     *            type of the property to retrieve (vertex/edge)
     * @return cached property instance
     * @throws NotFoundException
     *             if no property with the given name was found in the specified table
     */
    public CachedProperty pinProperty(
            Session session, String graphName, String tableName, String propertyName, EntityType entityType) {
        return pinProperty(session, graphName, tableName, propertyName, entityType, true);
    }

    /**
     * Returns the cached property instance given its name from given table. If not loaded, the property gets
     * allocated, so it is guaranteed to be loaded after calling this method.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the node property belongs
     * @param tableName
     *            name of the table under which to search for the property
     * @param propertyName
     *            name of the property to be searched
     * @param entityType
     *            type of the property to retrieve (vertex/edge)
     * @param throwIfMissing
     *            if false, null is returned instead of throwing when the property is missing
     * @return cached property instance
     * @throws NotFoundException
     *             if no property with the given name was found in the specified table
     */
    public CachedProperty pinProperty(
            Session session, String graphName, String tableName, String propertyName, EntityType entityType,
            boolean throwIfMissing) {
        ShareableGraph graph = this.pinGraph(session, graphName);
        CachedEntityTable<?> entityTable = this.pinTable(graph, tableName, entityType);
        CachedProperty prop = getProperty(session, graphName, entityTable, propertyName, entityType, throwIfMissing);

        if (prop != null) {
            return pinProperty(entityTable, prop);
        }

        return null;
    }

    public CachedProperty pinProperty(CachedEntityTable<?> entityTable, CachedProperty prop) {
        if (!prop.isLoaded()) {
            // Storage is sized by the owning table's element count. A frame without a parent graph
            // gets a null graph, which matters only for vertex or edge typed values.
            long size = entityTable.get().getEntityTable().numElements();
            DataStructureFactory dataStructureFactory = DataStructureFactoryUtils.getDataStructureFactory();
            CachedGraph parentGraph = entityTable.getParent();
            GmGraph graph = parentGraph != null ? parentGraph.get().getGraph() : null;

            // Dimension 0 allocates a scalar column and a positive dimension a vector column. A
            // negative dimension allocates nothing and trips the assertion below.
            if (prop.getDimension() == 0) {
                GmProperty<?> ref = alloc.allocateProperty(dataStructureFactory, graph, prop.getType(), size);
                prop.set(ref);
            } else if (prop.getDimension() > 0) {
                GmProperty<?> gmProperty =
                        alloc.allocateVectorProperty(dataStructureFactory, prop.getType(), prop.getDimension(), size);
                prop.set(gmProperty);
            }
        }

        assert prop.isLoaded();
        return prop;
    }

    /**
     * Returns the cached node labels instance of the main vertex table.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the labels belong
     * @return cached labels instance
     */
    private CachedVertexLabels getNodeLabels(Session session, String graphName) {
        ShareableGraph graph = pinGraph(session, graphName);
        graph.throwIfMultiTable();
        return getVertexLabels(session, graphName, graph.getMainVertexTable().getName());
    }

    /**
     * Returns the cached node labels instance for specified table.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the labels belong
     * @param tableName
     *            name of the table under which to search for labels
     * @return cached labels instance
     */
    public CachedVertexLabels getVertexLabels(Session session, String graphName, String tableName) {
        ShareableGraph graph = getGraph(session, graphName);
        return (CachedVertexLabels) getLabels(session, graphName, graph, tableName, EntityType.VERTEX);
    }

    /**
     * Returns the cached edge label instance of the main edge table.
     *
     * @param session
     *            session
     * @return cached labels instance
     */
    private CachedEdgeLabel getEdgeLabel(Session session, String graphName) {
        ShareableGraph graph = pinGraph(session, graphName);
        graph.throwIfMultiTable();
        return getEdgeLabel(session, graphName, graph.getMainEdgeTable().getName());
    }

    /**
     * Returns the edge label instance for a specified table.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the labels belong
     * @param tableName
     *            name of the table under which to search for labels
     * @return cached labels instance
     */
    public CachedEdgeLabel getEdgeLabel(Session session, String graphName, String tableName) {
        ShareableGraph graph = getGraph(session, graphName);
        return (CachedEdgeLabel) getLabels(session, graphName, graph, tableName, EntityType.EDGE);
    }

    public CachedLabels getLabels(
            Session session, String graphName, CachedGraph graph, String tableName, EntityType entityType) {
        CachedEntityTable<?> entityTable = getTable(graph, tableName, entityType);
        // A missing table is reported as an illegal argument, not as NotFoundException.
        if (entityTable == null) {
            throw tableNotFound(session, graphName, tableName);
        }
        return getLabels(entityTable);
    }

    public CachedLabels getLabels(CachedEntityTable<?> entityTable) {
        // the labels can be null
        return entityTable.getLabels();
    }

    /**
     * Returns the cached node labels instance.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the labels belong
     * @return cached labels instance
     */
    public CachedVertexLabels pinNodeLabels(Session session, String graphName) {
        return getNodeLabels(session, graphName);
    }

    public CachedVertexLabels pinVertexLabels(Session session, String graphName, String tableName) {
        return getVertexLabels(session, graphName, tableName);
    }

    public CachedVertexLabels pinVertexLabels(CachedVertexTable table) {
        return (CachedVertexLabels) getLabels(table);
    }

    /**
     * Returns the cached edge label instance.
     *
     * @param session
     *            session
     * @return cached labels instance
     */
    public CachedEdgeLabel pinEdgeLabel(Session session, String graphName) {
        return getEdgeLabel(session, graphName);
    }

    public CachedEdgeLabel pinEdgeLabel(Session session, String graphName, String tableName) {
        return getEdgeLabel(session, graphName, tableName);
    }

    public CachedEdgeLabel pinEdgeLabel(CachedEdgeTable table) {
        return (CachedEdgeLabel) getLabels(table);
    }

    /**
     * Returns the type of the vertex property with the given name if it is the same in all vertex tables.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the node property belongs
     * @param propertyName
     *            name of the property to be searched
     * @return the property type, or empty if the property types differ between tables
     * @throws NotFoundException
     *             if no property with the given name was found
     */
    public Optional<PropertyType> getGlobalVertexPropertyType(Session session, String graphName, String propertyName) {
        return getGlobalPropertyType(session, graphName, propertyName, EntityType.VERTEX);
    }

    /**
     * Returns the cached edge property instance given its name.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the edge property belongs
     * @param propertyName
     *            name of the property to be searched
     * @return cached property instance
     * @throws NotFoundException
     *             if no property with the given name was found
     */
    public CachedProperty getEdgeProperty(Session session, String graphName, String propertyName) {
        return getProperty(session, graphName, propertyName, EntityType.EDGE);
    }

    /**
     * Returns the type of the edge property with the given name if it is the same in all edge tables.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the edge property belongs
     * @param propertyName
     *            name of the property to be searched
     * @return the property type, or empty if the property types differ between tables
     * @throws NotFoundException
     *             if no property with the given name was found
     */
    public Optional<PropertyType> getGlobalEdgePropertyType(Session session, String graphName, String propertyName) {
        return getGlobalPropertyType(session, graphName, propertyName, EntityType.EDGE);
    }

    public Optional<PropertyType> getGlobalPropertyType(Session session, String graphName, String propertyName,
            EntityType entityType) {
        ShareableGraph graph = pinGraph(session, graphName);
        // Heterogeneous graphs may lack the property in some tables, which then contribute null
        // and are filtered out. Homogeneous graphs must have it everywhere.
        boolean throwIfMissing = !graph.isHeterogeneous();
        Set<PropertyType> distinctTypes = getPropertyInAllTables(session, graphName, graph, propertyName, entityType,
                throwIfMissing).stream().filter(Objects::nonNull).map(AbstractCachedProperty::getType)
                .collect(Collectors.toSet());
        // Empty is returned both when tables disagree on the type and when no table has the
        // property.
        if (distinctTypes.size() != 1) {
            return Optional.empty();
        }

        return distinctTypes.stream().findFirst();
    }

    public Map<CachedEntityTable, CachedProperty> getPropertyInAllTablesByTable(Session session, String graphName,
            CachedGraph graph, String propertyName, EntityType entityType, boolean throwIfMissing) {

        // Every table of the given kind is visited. With throwIfMissing false, missing entries are
        // stored as null.
        Map<String, CachedEntityTable<?>> tables = graph.getTables(entityType);
        Map<CachedEntityTable, CachedProperty> propertyByTable = new HashMap<>();
        tables.forEach((tableName, table) -> {
            CachedProperty prop = getProperty(session, graphName, table, propertyName, entityType, throwIfMissing);
            propertyByTable.put(table, prop);
        });
        return propertyByTable;
    }



    public Collection<CachedProperty> getPropertyInAllTables(Session session, String graphName, String propertyName,
                                       EntityType entityType) {
        ShareableGraph graph = pinGraph(session, graphName);
        boolean throwIfMissing = !graph.isHeterogeneous();
        return getPropertyInAllTablesByTable(session, graphName, graph, propertyName, entityType, throwIfMissing)
                .values();
    }
    public Collection<CachedProperty> getPropertyInAllTables(Session session, String graphName,
                                                             CachedGraph graph, String propertyName, EntityType entityType,
                                                             boolean throwIfMissing) {
        return getPropertyInAllTablesByTable(session, graphName, graph, propertyName, entityType, throwIfMissing)
                .values();
    }


    public Map<CachedEntityTable, CachedProperty> pinPropertyInAllTablesByTable(Session session, String graphName,
            String propertyName, EntityType entityType, boolean throwIfMissing) {

        ShareableGraph graph = pinGraph(session, graphName);
        Map<CachedEntityTable, CachedProperty> propertyByTable = getPropertyInAllTablesByTable(session, graphName,
                graph, propertyName, entityType, throwIfMissing);
        // Pinning mutates the cached properties in place, so the returned map now points at loaded
        // storage.
        propertyByTable.forEach(this::pinProperty);

        return propertyByTable;
    }

    /**
     * Returns the cached node property instance given its name.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the node property belongs
     * @param propertyName
     *            name of the property to be searched
     * @return cached property instance
     * @throws NotFoundException
     *             if no property with the given name was found
     */
    public CachedProperty pinNodeProperty(Session session, String graphName, String propertyName) {
        return pinProperty(session, graphName, propertyName, EntityType.VERTEX);
    }

    /**
     * Returns the cached edge property instance given its name.
     *
     * @param session
     *            session
     * @param graphName
     *            name of graph to which the edge property belongs
     * @param propertyName
     *            name of the property to be searched
     * @return cached property instance
     * @throws NotFoundException
     *             if no property with the given name was found
     */
    public CachedProperty pinEdgeProperty(Session session, String graphName, String propertyName) {
        return pinProperty(session, graphName, propertyName, EntityType.EDGE);
    }


    /**
     * Add empty collection with given name in given graph. If the collection name is {@code null}, a unique name
     * is generated.
     *
     * @param session
     *            session in which to create the property
     * @param graphName
     *            name of graph to which collection belongs
     * @param type
     *            sequence or set
     * @param contentType
     *            content type of the collection: int, double, node, edge
     * @param name
     *            collection name (generated at runtime if not given)
     *
     * @return collection cached updated/created instance
     */
    public CachedCollection addCollection(
            Session session, String graphName, CollectionType type, PropertyType contentType, String name) {
        if (name == null) {
            name = NameGenerator.getUniqueName(contentType.name().toLowerCase(), "collection",
                    type.name().toLowerCase());
        }
        // An explicit name that is already taken is rejected, while generated names are assumed to
        // be free.
        if (session.getCache().getCollection(name) != null) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("COLLECTION_NAME_TAKEN", name, session.getId()));
        }

        CachedCollection col = createCachedCollection(session, graphName, name, type, contentType);
        session.getCache().addCollection(name, col);
        return col;
    }

    public CollectionInfo createCollection(
            Session session, String graphName, CollectionType type, PropertyType contentType, String name) {
        CachedCollection col = addCollection(session, graphName, type, contentType, name);
        return getCollectionInfo(session, col);
    }

    private CachedCollection createCachedCollection(
            Session session, String graphName, String collectionName, CollectionType type, PropertyType contentType) {
        // Only vertex and edge collections refer to a graph, so only those need it to exist.
        if (contentType == PropertyType.EDGE || contentType == PropertyType.VERTEX) {
            // sanity check: whether the given graph exists
            getGraph(session, graphName);
        }

        return new CachedCollection(collectionName, graphName, type, contentType);
    }


    /**
     * Add a collection filled from the given filter with given name in given graph. If the collection name is
     * {@code null}, a unique name is generated.
     *
     * @param collectionType
     *            sequence or set
     * @param filter
     *            result-set filter
     * @param collectionName
     *            collection name (generated at runtime if not given)
     */
    public CollectionInfo addCollectionFromFilter(
            Session session, String graphName, CollectionType collectionType, GraphFilter filter, String collectionName) {
        FilterType filterType = filter.getType();
        EntityType collectionEntityType = filterType.getEntityType();
        CachedCollection col =
                addCollection(session, graphName, collectionType, collectionEntityType.toPropertyType(), collectionName);
        // A freshly added collection has no storage. Setting it here replaces the default
        // allocation pinCollection would otherwise make.
        assert !col.isLoaded();
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        List<CachedProperty> cachedNodeProps = new ArrayList<>();
        List<CachedProperty> cachedEdgeProps = new ArrayList<>();
        cachedNodeProps.addAll(pinAllNodeProperties(session, graphName));
        cachedEdgeProps.addAll(pinAllEdgeProperties(session, graphName));

        CachedVertexLabels cachedVertexLabels = this.pinNodeLabels(session, graphName);
        CachedEdgeLabel cachedEdgeLabel = this.pinEdgeLabel(session, graphName);

        GmCollection ref;
        // A result-set filter draws its elements from the session's results, not by walking the
        // graph.
        if (filter.isResultSetFilter()) {
            ref = Allocator.allocateCollectionFromResultSetFilter(filter, session, collectionType);
        } else {
            ref = alloc.allocateCollectionFromFilter(graph.get().getGraph(),
                    cachedNodeProps,
                    cachedEdgeProps,
                    cachedVertexLabels.get(),
                    cachedEdgeLabel.get(),
                    filter,
                    collectionType,
                    udfManager);
        }
        col.set(ref);
        return getCollectionInfo(session, col);
    }

    private CollectionInfo getCollectionInfo(Session session, CachedCollection col) {
        CollectionInfo collectionInfo = new CollectionInfo(col.getName(), col.getGraphName(), session.getBaseUri());
        collectionInfo.name = col.getName();
        collectionInfo.contentType = col.getContentType();
        collectionInfo.entityType = col.getElementType();
        collectionInfo.collectionType = col.getType();
        // The mutability check pins the collection, which allocates default storage if none is set
        // yet.
        collectionInfo.isMutable = this.isCollectionMutable(session, col.getName());
        return collectionInfo;
    }

    /**
     * Copy collection contents into a new collection with the given name.
     *
     * @param sourceName
     *            collection name
     * @param name
     *            new collection name
     * @return collection cached updated/created instance
     * @throws IllegalArgumentException
     *             if a collection with the new name already exists in the session
     */
    public CollectionInfo cloneCollection(Session session, String sourceName, String name) {

        CachedCollection source = pinCollection(session, sourceName);
        CachedCollection target =
                this.addCollection(session, source.getGraphName(), source.getType(), source.getContentType(), name);
        target.set(alloc.cloneCollection(source.get()));
        assert target.getType() == source.getType();
        return getCollectionInfo(session, target);
    }

    /**
     * Convert an immutable collection into a mutable collection with the given name.
     *
     * @param collectionName
     *            collection name
     * @param name
     *            new collection name
     * @return collection-copy cached updated/created instance
     * @throws IllegalArgumentException
     *             if a collection with the new name already exists in the session
     */
    public CollectionInfo toMutableCollection(Session session, String collectionName, String name) {
        CachedCollection source = pinCollection(session, collectionName);
        CachedCollection target =
                this.addCollection(session, source.getGraphName(), source.getType(), source.getContentType(), name);
        target.set(alloc.toMutableCollection(source.get()));
        return getCollectionInfo(session, target);
    }

    /**
     * Extracts a mutable collection from given component id and stores it in the session.
     *
     * @param collectionNamespace
     *            the internal name of the component collection inside the session
     * @param id
     *            id of component
     * @param newName
     *            name to be used to store the extracted collection in session
     * @return the newly added collection info
     */
    public CollectionInfo createCollectionFromComponent(Session session, String collectionNamespace, long id,
            String newName) {

        CollectionContainer collectionContainer = getCollectionContainer(session, collectionNamespace);
        // Extraction gives an independent mutable copy that the session then owns.
        GmCollection extractedMutableCollection = collectionContainer.extractMutableCollection(id, alloc);

        CachedCollection col = this.addCollection(session,
                collectionContainer.getGraphName(),
                collectionContainer.getType(),
                collectionContainer.getElementType().toPropertyType(),
                newName);
        col.set(extractedMutableCollection);
        return getCollectionInfo(session, col);
    }

    private CollectionContainer getCollectionContainer(Session session, String collectionNamespace) {
        CollectionContainer collectionContainer = session.getCache().getCollectionContainer(collectionNamespace);
        if (collectionContainer == null) {
            throw collectionNotFound(session, collectionNamespace);
        }
        return collectionContainer;
    }

    /**
     * Find collection instance with given name in given session.
     *
     * @throws NotFoundException
     *             if no collection is found in session with the given name.
     */
    public CachedCollection getCollection(Session session, String collectionName) {
        if (collectionName == null) {
            throw collectionNotFound(session, InstanceManager.NULL_NAME);
        }

        CachedCollection col = session.getCache().getCollection(collectionName);
        if (col == null) {
            throw collectionNotFound(session, collectionName);
        }

        return col;
    }

    /**
     * Find collection instance with given name in given session and ensure collection is loaded into memory.
     *
     * @throws NotFoundException
     *             if no collection is found in session with the given name.
     */
    public CachedCollection pinCollection(Session session, String collectionName) {
        CachedCollection col = getCollection(session, collectionName);

        // Collections are allocated lazily on first pin, so a newly added collection is empty
        // until then.
        if (!col.isLoaded()) {
            LOG.debug("collection {} not loaded -> create in memory", col.getName());
            // A default empty collection matching the declared type is allocated.
            GmCollection ref = alloc.allocateCollection(col.getType(), col.getContentType());
            col.set(ref);
        }

        // Only pin the graph if the collection is a collection of graph entities.
        // The return value is unused here
        if (col.isGraphEntityCollection()) {
            // The graph is pinned only to check that it still exists and is accessible, and to
            // fail early otherwise.
            pinGraph(session, col.getGraphName());
        }
        return col;
    }

    /**
     * Add all values from given iterable to collection with given name.
     *
     * @param session
     *        session where to add elements to collection
     * @param collectionName
     *            target collection name
     * @param source
     *            iterable containing elements set to add to given collection
     * @return Returns the name of the collection that was updated.
     */
    public <E> String addAllToCollection(Session session, String collectionName, Iterable<E> source) {
        CachedCollection col = pinCollection(session, collectionName);
        if (source == null) {
            source = Collections.emptyList();
        }
        GmGraph gmGraph = getGmGraph(session, col);
        // Null graphs, for collections of plain values, are assumed to pass this check.
        GmGraph.throwIfMultiTable(gmGraph);
        alloc.addAllToCollection(gmGraph, col.get(), col.getContentType(), source);
        return collectionName;
    }

    /**
     * Remove all values from given iterable from collection with given name.
     *
     * @param session
     *        session where to remove elements from collection
     * @param collectionName
     *            target collection name
     * @param source
     *            values to remove from collection
     * @return Returns the name of the collection that was updated.
     */
    public <E> String removeAllFromCollection(Session session, String collectionName, Iterable<E> source) {
        CachedCollection col = pinCollection(session, collectionName);
        if (source == null) {
            source = Collections.emptyList();
        }
        GmGraph gmGraph = getGmGraph(session, col);
        GmGraph.throwIfMultiTable(gmGraph);
        alloc.removeAllFromCollection(gmGraph, col.get(), col.getContentType(), source);
        return collectionName;
    }

    private GmGraph getGmGraph(Session session, CachedCollection col) {
        GmGraph gmGraph = null;
        if (col.isGraphEntityCollection()) {
            gmGraph = this.pinGraph(session, col.getGraphName()).get().getGraph();
        }
        return gmGraph;
    }

    /**
     * Clear the content of the collection with given name.
     *
     * @param session
     *        session where the collection exists
     * @param collectionName
     *            target collection name
     * @return Returns the name of the collection that was cleared.
     */
    public String clearCollection(Session session, String collectionName) {
        CachedCollection col = pinCollection(session, collectionName);
        // Clearing allocates default storage first if the collection was never pinned.
        alloc.clearCollection(col.get());
        return collectionName;
    }

    /**
     * Indicates if the collection is mutable or not
     *
     * @param session
     *        session where the collection exists
     *
     * @param collectionName
     *            target collection name
     *
     * @return mutable or not
     */
    public boolean isCollectionMutable(Session session, String collectionName) {
        CachedCollection cachedCollection = pinCollection(session, collectionName);
        return alloc.isCollectionMutable(cachedCollection.get());
    }

    /**
     * Destroy collection in session with given name. Throws {@link NotFoundException} if no collection is found in
     * session with the given name.
     *
     * @param collectionName
     *            source cached collection name
     * @param ignoreNotFound
     *            if set to true, does not throw an exception if not found
     */
    public void destroyCollection(Session session, String collectionName, boolean ignoreNotFound) {
        // Removal only drops the cache entry. No storage is freed here, unlike
        // destroyWrappedCollection.
        CachedCollection col = session.getCache().removeCollection(collectionName);
        if (col == null && !ignoreNotFound) {
            throw new NotFoundException(
                    ErrorMessages.getMessage("COLLECTION_NOT_FOUND", collectionName, session.getId()));
        }
    }

    public void destroyWrappedCollection(Session session, String collectionNamespace, boolean ignoreNotFound) {
        CollectionContainer col = session.getCache().removeWrappedCollection(collectionNamespace);
        if (col == null && !ignoreNotFound) {
            throw new NotFoundException(
                    ErrorMessages.getMessage("COLLECTION_NOT_FOUND", collectionNamespace, session.getId()));
        }
        if (col != null) {
            // Wrapped collections hold their own resources and are closed when removed.
            col.close();
        }
    }

    /**
     * Check if the given element is member of collection in given session with the given name. Throws
     * {@link NotFoundException} if no collection is found in session with the given name.
     *
     * @param collectionName
     *            source cached collection name
     * @param elem
     *            element to be tested for containership
     * @return whether the given element exists in the underlying collection
     */
    public <E> boolean collectionContains(Session session, String collectionName, E elem) {
        CachedCollection col = pinCollection(session, collectionName);
        GmGraph gmGraph = getGmGraph(session, col);
        GmGraph.throwIfMultiTable(gmGraph);
        return alloc.collectionContains(gmGraph, col.get(), col.getContentType(), elem);
    }

    public <E> boolean wrappedCollectionContains(Session session, String collectionNamespace, long id, E elem) {
        CollectionContainer colContainer = getCollectionContainer(session, collectionNamespace);
        return colContainer.contains(id, elem);
    }

    /**
     * Add empty map with given name in session.
     * <p>
     * Note: Map can be either normal map (without a graph) or kettle map (with a graph)
     *
     * @param session
     *            session in which to create the map
     * @param graphName
     *            name of graph to which map belongs or null
     * @param keyType
     *            key type: int, long, double, string, node or edge
     * @param valType
     *            value type: int, long, double, string, node or edge
     * @param name
     *            map name (generated at runtime if not given)
     *
     * @return map cached created instance
     */
    public Self addMap(Session session, String graphName, PropertyType keyType, PropertyType valType, String name) {

        if (keyType == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_KEY_TYPE_NULL"));
        }
        if (valType == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_VALUE_TYPE_NULL"));
        }
        if (name == null) {
            name = NameGenerator.getUniqueName("map");
        }
        if (session.getCache().getMap(name) != null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_NAME_TAKEN", name, session.getId()));
        }

        // sanity check: whether the given graph exists
        this.getGraph(session, graphName);

        CachedMap map = new CachedMap(name, graphName, keyType, valType);
        session.getCache().addMap(name, map);
        return new Self(map.getName());
    }

    public MapInfo addMap(Session session, PropertyType keyType, PropertyType valType, String name) {
        if (keyType == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_KEY_TYPE_NULL"));
        }
        if (valType == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_VALUE_TYPE_NULL"));
        }
        // Vertex and edge keys or values need a graph to convert ids, so graphless maps cannot
        // hold them.
        if (keyType.isNodeOrEdge() || valType.isNodeOrEdge()) {
            throw new IllegalArgumentException(
                    "Maps with vertex or edge types as key/value should be created using a graph");
        }
        if (name == null) {
            name = NameGenerator.getUniqueName("map");
        }
        if (session.getCache().getMap(name) != null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_NAME_TAKEN", name, session.getId()));
        }
        CachedMap map = new CachedMap(name, null, keyType, valType);
        session.getCache().addMap(name, map);
        return getMapInfo(session, map);
    }

    private MapInfo getMapInfo(Session session, CachedMap map) {
        MapInfo mapInfo = new MapInfo(map.getName(), map.getGraphName(), session.getBaseUri());
        mapInfo.name = map.getName();
        mapInfo.graphName = map.getGraphName();
        mapInfo.keyType = map.getKeyType();
        mapInfo.valueType = map.getValType();
        return mapInfo;
    }

    /**
     * Find map instance with given name in given session.
     *
     * @throws NotFoundException
     *             if no map is found in session with the given name.
     */
    public CachedMap getMap(Session session, String mapName) {
        if (mapName == null) {
            throw mapNotFound(session, InstanceManager.NULL_NAME);
        }

        CachedMap map = session.getCache().getMap(mapName);
        if (map == null) {
            throw mapNotFound(session, mapName);
        }

        return map;
    }

    /**
     * Extracts top k pair from given map and stores its keys as a collection (ordered list)
     *
     * @param session
     *        session where to extract pairs from collection
     * @param mapName
     *            map name
     * @param setName
     *            set name, a sequence of given value type where the sequence gets populated
     * @param k
     *            number of top pair that to be extracted
     */
    public void extractTopKElements(Session session, String mapName, String setName, int k) {
        CachedMap map = pinMap(session, mapName);
        CachedCollection col = pinCollection(session, setName);
        // The collection must already exist. Its contents come from the map's top k keys.
        alloc.extractTopKElements(map.get(), col.get(), map.getKeyType(), k);
    }

    /**
     * Add (key, value) pair to given map.
     *
     * @param mapName
     *            name of the map where to add entry
     * @param key
     *            key to be added to map
     * @param val
     *            value to be added to map
     * @return old val in the map that was replace by the new val if such exist, else {@code null}
     */
    public Object setMapEntry(Session session, String mapName, Object key, Object val) throws GmParseException {
        CachedMap map = pinMap(session, mapName);

        PropertyType keyType = map.getKeyType();
        PropertyType valueType = map.getValType();
        GmGraph gmGraph = null;

        // A graph name marks a map whose keys or values are vertices or edges.
        if (map.getGraphName() != null) { // kettle map
            ShareableGraph graph = this.pinGraph(session, map.getGraphName());

            IdType nodeKeyType = this.alloc.getNodeIdType(graph.get().getGraph());
            // Edge ids are always checked as longs, whatever class the vertex keys use.
            IdType edgeKeyType = IdType.LONG;

            if (!this.typeCheck(key, keyType, nodeKeyType, edgeKeyType)) {
                // key.getClass() is only reached after a failed check, and a null key always
                // passes, so no null dereference happens here.
                throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_UNEXPECTED_KEY_TYPE",
                        keyType, keyType.getTypeClass(), key.getClass()));
            }
            if (!this.typeCheck(val, valueType, nodeKeyType, edgeKeyType)) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("MAP_UNEXPECTED_VALUE_TYPE",
                        valueType, valueType.getTypeClass(), val.getClass()));
            }

            gmGraph = graph.get().getGraph();
        } // if normal map, graph will be null

        // The map's declared value type is passed again rather than the local copy, with the same
        // result.
        return alloc.setMapEntry(gmGraph, map.get(), keyType, map.getValType(), key, val);
    }

    /**
     * Remove key from given map.
     *
     * @param mapName
     *            name of the map where to remove the key from
     * @param key
     *            key to be removed from map
     * @return {@code true} if a matching key existed in the map
     */
    public boolean removeMapEntry(Session session, String mapName, Object key) throws GmParseException {
        CachedMap map = pinMap(session, mapName);

        PropertyType keyType = map.getKeyType();
        GmGraph gmGraph = null;

        if (map.getGraphName() != null) { // kettle map
            ShareableGraph graph = this.pinGraph(session, map.getGraphName());

            IdType nodeKeyType = this.alloc.getNodeIdType(graph.get().getGraph());
            IdType edgeKeyType = IdType.LONG;

            if (!this.typeCheck(key, keyType, nodeKeyType, edgeKeyType)) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("MAP_UNEXPECTED_KEY_TYPE", keyType, keyType.getTypeClass(),
                                key.getClass()));
            }

            gmGraph = graph.get().getGraph();
        } // if normal map, graph will be null

        return alloc.removeMapEntry(gmGraph, map.get(), keyType, key);
    }

    /**
     * Find map instance with given name in given session and ensure map is in memory.
     *
     * @throws NotFoundException
     *             if no map is found in session with the given name.
     */
    public CachedMap pinMap(Session session, String mapName) {
        CachedMap cachedMap = getMap(session, mapName);

        // Maps are allocated lazily, like collections, on their first pin.
        if (!cachedMap.isLoaded()) {

            // A missing allocation would leave the map unusable, and the assertion catches it.
            GmMap<?, ?> map = alloc.allocateDefaultMap(cachedMap.getKeyType(), cachedMap.getValType());
            assert (map != null);

            cachedMap.set(map);
        }

        return cachedMap;
    }

    /**
     * Destroy map in session with given name.
     *
     * @param mapName
     *            source cached map name
     * @param ignoreNotFound
     *            if set to true, does not throw an exception if not found
     */
    public void destroyMap(Session session, String mapName, boolean ignoreNotFound) {
        // Removing a map drops only its cache entry.
        CachedMap map = session.getCache().removeMap(mapName);
        if (map == null && !ignoreNotFound) {
            throw new NotFoundException(ErrorMessages.getMessage("MAP_NOT_FOUND", mapName, session.getId()));
        }
    }

    /**
     * Prepare a filter for evaluation using a filter evaluation strategy.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param filter
     *            filter given by user
     *
     * @return an evaluator to perform evaluation of the filter as a vertex or edge predicate
     */
    public FilterEvaluator prepareFilter(Session session, String graphName, GraphFilter filter) {
        return applyForGraph(session, graphName, (graph, vertexProps, edgeProps, vertexLabels, edgeLabel) ->
                alloc.prepareFilter(filter, graph.get().getGraph(), vertexProps, edgeProps, vertexLabels.get(),
                        edgeLabel.get(), udfManager));
    }

    /**
     * Prepare a filter for evaluation using a filter evaluation strategy.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param filter
     *            filter given by user
     * @param srcVertexId
     *            the constant value for __SRC_ID in {@code filter}
     * @param dstVertexId
     *            the constant value for __DST_ID in {@code filter}
     *
     * @return an evaluator to perform evaluation of the filter as an edge predicate
     */
    public ConcurrentFilterEvaluator prepareFilter(Session session,
            String graphName,
            GraphFilter filter,
            int srcVertexId,
            int dstVertexId) {
        return applyForGraph(session, graphName, (graph, vertexProps, edgeProps, vertexLabels, edgeLabel) ->
                alloc.prepareFilter(filter, graph.get().getGraph(), vertexProps, edgeProps, vertexLabels.get(),
                        edgeLabel.get(), srcVertexId, dstVertexId, udfManager));
    }

    private <T> T applyForGraph(Session session,
            String graphName,
            GraphDataFunction<T> graphDataFunction) {
        List<CachedProperty> vertexProps = new LinkedList<>();
        List<CachedProperty> edgeProps = new LinkedList<>();

        // Properties and labels are pinned before the callback so that the filter can read any of
        // them.
        vertexProps.addAll(pinAllNodeProperties(session, graphName));
        edgeProps.addAll(pinAllEdgeProperties(session, graphName));

        CachedVertexLabels cachedVertexLabels = this.pinNodeLabels(session, graphName);
        CachedEdgeLabel cachedEdgeLabel = this.pinEdgeLabel(session, graphName);
        ShareableGraph graph = this.getGraph(session, graphName);
        graph.throwIfMultiTable();
        return graphDataFunction.apply(graph, vertexProps, edgeProps, cachedVertexLabels, cachedEdgeLabel);
    }

    /**
     * Get random entity of type node or edge from graph in session.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param entityType
     *            entity type
     *
     * @return {@link Vertex} or {@link Edge} instance
     */
    public Object getRandomEntity(Session session, String graphName, EntityType entityType) {
        // Picking a random entity does not pin the graph, so it must already be loaded.
        GmGraph graph = getGraph(session, graphName).get().getGraph();
        graph.throwIfMultiTable();

        switch (entityType) {
            case VERTEX:
                Object randomNodeKey = this.alloc.getRandomNodeKey(graph);
                return new Vertex(graphName, graph.getVertexKeyType(), randomNodeKey, session.getBaseUri());
            case EDGE:
                Object randomEdgeKey = this.alloc.getRandomEdgeKey(graph);
                // Edge keys are always longs.
                return new Edge(graphName, (Long) randomEdgeKey, session.getBaseUri());
            default:
                throw new IllegalEnumConstantException(entityType);
        }
    }

    /**
     * Get neighbors of a node.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param node
     *            node
     * @param direction
     *            edge direction
     *
     * @return iterable over neighbor nodes
     */
    public Either<Collection<Vertex>, Iterable<Object>> getNeighbors(Session session, String graphName, Object node,
                                                                           Direction direction, IdType vertexIdType) {
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        Iterable<Object> itr = this.alloc.getNeighbors(graph.get().getGraph(), node, direction, vertexIdType);

        // Without a base URI, the raw iterator is returned for local callers. With one, results
        // are fully copied into wrapper objects that carry that URI.
        if (session.getBaseUri() == null) {
            return Either.right(itr);
        } else {
            Collection<Vertex> result = new ArrayList<>();
            itr.forEach(vertexId -> result
                    .add(new Vertex(graphName, graph.get().getGraph().getVertexKeyType(), vertexId,
                                    session.getBaseUri())));
            return Either.left(result);
        }
    }

    /**
     * Get edges adjacent to a node.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param node
     *            node
     * @param direction
     *            edge direction
     *
     * @return iterable over edges
     */
    public Either<Collection<Edge>, PrimitiveIterator.OfLong> getEdges(Session session, String graphName, Object node,
            Direction direction) {

        ShareableGraph graph = this.getGraph(session, graphName);
        graph.throwIfMultiTable();

        // Adjacent edges come as a primitive long iterator, so edge ids need no boxing on the
        // local path.
        PrimitiveIterator.OfLong itr = this.alloc.getEdges(graph.get().getGraph(), node, direction);

        if (session.getBaseUri() == null) {
            return Either.right(itr);
        } else {
            Collection<Edge> result = new ArrayList<>();
            itr.forEachRemaining((Consumer<Long>) edgeId -> result.add(new Edge(graphName, edgeId, session.getBaseUri())));
            return Either.left(result);
        }
    }

    /**
     * Get degree of a node.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param node
     *            node
     * @param direction
     *            edge direction
     *
     * @return edge count
     */
    public long getEdgeCount(Session session, String graphName, Object node, Direction direction) {
        GmGraph graph = this.getGraph(session, graphName).get().getGraph();
        // Key-to-id conversion does not throw for unknown keys here, so an unknown key gives an
        // undefined degree.
        int id = graph.getVertexKeyConverter().key2IntId(node);
        switch (direction) {
            case OUTGOING:
                return graph.outDegree(id);
            case INCOMING:
                return graph.inDegree(id);
            case BOTH:
                // BOTH counts a self-loop twice, once in each direction.
                return graph.inDegree(id) + graph.outDegree(id);
            default:
                throw new IllegalEnumConstantException(direction);
        }
    }

    /**
     * Check if node or edge exists in graph.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param entityType
     *            entity type
     * @param idType
     *            id type
     * @param key
     *            identifier
     *
     * @return true if node or edge exists, false otherwise
     */
    public boolean exists(Session session, String graphName, EntityType entityType, IdType idType, Object key) {
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        switch (entityType) {
            case VERTEX:
                return alloc.nodeExists(graph.get().getGraph(), idType, key);
            case EDGE:
                return alloc.edgeExists(graph.get().getGraph(), idType, key);
            default:
                throw new UnsupportedOperationException(
                        ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
        }
    }

    /**
     * Get {@link Vertex} or {@link Edge} from graph.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param entityType
     *            entity type
     * @param idType
     *            id type
     * @param key
     *            identifier
     *
     * @return {@link Vertex}/{@link Edge} instance
     */
    public Object getEntity(Session session, String graphName, EntityType entityType, IdType idType, Object key)
            throws NotFoundException {
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        switch (entityType) {
            case VERTEX:
                if (alloc.nodeExists(graph.get().getGraph(), idType, key)) {
                    return new Vertex(graphName, graph.get().getGraph().getVertexKeyType(), key, session.getBaseUri());
                } else {
                    throw new NotFoundException(ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", key));
                }
            case EDGE:
                if (alloc.edgeExists(graph.get().getGraph(), idType, key)) {
                    return new Edge(graphName, (Long) key, session.getBaseUri());
                } else {
                    throw new NotFoundException(ErrorMessages.getMessage("EDGE_KEY_NOT_FOUND", key));
                }
            default:
                throw new UnsupportedOperationException(
                        ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
        }
    }

    /**
     * Returns node or edge property value
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param propertyName
     *            property name of the vertex or edge
     * @param entityType
     *            vertex or edge
     * @param key
     *            identifier
     *
     * @return {@link PropertyValue} instance
     */
    public PropertyValue getPropertyValue(Session session, String graphName,
            String propertyName, EntityType entityType,
            Object key) {
        CachedProperty prop = pinProperty(session, graphName, propertyName, entityType);
        CachedGraph graph = prop.getParent();
        graph.throwIfMultiTable();
        boolean isVector =  false;
        if (prop.getDimension() > 0) {
            isVector = true;
        }
        // The key type of the value is derived from the graph, so vertex-valued properties report
        // the graph's id type.
        IdType valueKeytype = Allocator.getValueKeyType(graph.get().getGraph(), prop.getType());
        switch (entityType) {
            case VERTEX:
                Object value = alloc.getNodePropertyValue(graph.get().getGraph(), prop.get(), key, prop.getType(), isVector);
                return new PropertyValue(value, key, valueKeytype, prop.getType(), graphName, propertyName,
                                         isVector, session.getBaseUri());
            case EDGE:
                value = alloc.getEdgePropertyValue(graph.get().getGraph(), prop.get(), key, prop.getType(), isVector);
                return new PropertyValue(value, key, valueKeytype, prop.getType(), graphName, propertyName,
                                            isVector, session.getBaseUri());
            default:
                throw new UnsupportedOperationException(
                        ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
        }
    }


    /**
     * Returns labels {@link VertexLabels} of a specified node.
     *
     * @param session session
     * @param graphName graph name
     * @param node vertex identifier
     * @return labels
     */
    public VertexLabels getVertexLabels(Session session, String graphName, Object node) {
        CachedVertexLabels label = pinNodeLabels(session, graphName);
        // A graph loaded without vertex labels has null storage and is rejected here.
        if (label.get() == null) {
            throw new IllegalStateException(ErrorMessages.getMessage("VERTEX_LABELS_NOT_EXIST"));
        }
        CachedGraph graph = label.getParent();
        graph.throwIfMultiTable();
        Set<String> labels = this.alloc.getVertexLabels(graph.get().getGraph(), label.get(), node);
        return new VertexLabels(graphName, node, graph.get().getGraph().getVertexKeyType(), labels,
                                     session.getBaseUri());
    }

    /**
     * Returns label {@link EdgeLabel} of a specified edge.
     *
     * @param session session
     * @param graphName graph name
     * @param edge edge identifier
     * @return label
     */
    public EdgeLabel getEdgeLabel(Session session, String graphName, Object edge) {
        CachedEdgeLabel label = pinEdgeLabel(session, graphName);
        // A graph loaded without edge labels is rejected in the same way.
        if (label.get() == null) {
            throw new IllegalStateException(ErrorMessages.getMessage("EDGE_LABEL_NOT_EXISTS"));
        }
        CachedGraph graph = label.getParent();
        graph.throwIfMultiTable();
        String labels = alloc.getEdgeLabel(graph.get().getGraph(), label.get(), edge);
        // The edge key is passed as a string, and the vertex key type is passed alongside it.
        return new EdgeLabel(graphName, edge.toString(), graph.get().getGraph().getVertexKeyType(), labels,
                             session.getBaseUri());
    }

    /**
     * Get the vertex at the given end of an edge.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param edge
     *            edge
     * @param direction
     *            which end of the edge to return
     *
     * @return the vertex
     */
    public Vertex getVertexFromEdge(Session session, String graphName, Object edge, Direction direction) {
        ShareableGraph graph = this.getGraph(session, graphName);
        graph.throwIfMultiTable();
        // The direction picks which endpoint of the edge is returned.
        Object key = this.alloc.getVertexFromEdge(graph.get().getGraph(), edge, direction);
        return new Vertex(graphName, graph.get().getGraph().getVertexKeyType(), key, session.getBaseUri());
    }

    /**
     * Get node id from graph.
     *
     * @param session
     *            session
     * @param graphName
     *            graph name
     * @param key
     *            node key
     *
     * @return node id
     */
    public int getNodeId(Session session, String graphName, Object key) {
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();
        int id = this.alloc.getNodeId(graph.get().getGraph(), key);
        // -1 from the allocator means the key is unknown.
        if (id == -1) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("NODE_NOT_FOUND", key));
        }
        return id;
    }

    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     *             always
     */
    public int getEdgeId(Session session, String graphName, Object key) {
        throw new UnsupportedOperationException();
    }


    /**
     * Get proxy for components into session with proxy id returned.
     *
     * @throws NotFoundException
     *             if property by the name of parentName is not found
     */
    public ComponentsProxy getComponentsProxy(Session session, String graphName, String parentName,
                                              long numOfComponents) {

        // The limit keeps numOfComponents + 1 within an int, because it sizes beginComponents. It
        // also keeps the int cast below from truncating.
        if (numOfComponents > Integer.MAX_VALUE - 15) {
            throw new IllegalArgumentException(
                            ErrorMessages.getMessage("UNSUPPORTED_COMPONENTS_NUMBER", Integer.MAX_VALUE - 15));
        }

        int numComponents = (int) numOfComponents;

        CachedProperty prop = this.pinProperty(session, graphName, parentName, EntityType.VERTEX);
        // Component ids must be stored as longs, because the counting loop reads GmLongProperty.
        if (prop.getType() != PropertyType.LONG) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", parentName,
                    PropertyType.LONG));
        }
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        GmLongProperty compIds = (GmLongProperty) prop.get();

        int[] compSize = new int[numComponents];
        // Zero components is only consistent with an empty property. Otherwise every vertex would
        // carry an id outside the empty compSize array.
        assert (numComponents > 0 || compIds.size() == 0);

        for (int i = 0; i < compIds.size(); i++) {
            // Component ids are cast from long to int, so they must lie in [0, numComponents). Any
            // id at or above the bound is rejected before it can index compSize. A negative id is
            // not checked here and would fail on the array index.
            int compId = (int) compIds.get(i);
            if (compId >= numComponents) {
                throw new IllegalArgumentException("unknown component id found:" + compId);
            }
            compSize[compId]++;
        }

        /** create continuous array -- put index + offset there **/
        int[] beginComponents = new int[numComponents + 1];
        for (int i = 1; i < numComponents; i++) {
            beginComponents[i + 1] = beginComponents[i] + compSize[i - 1];
        }

        // Slots in compArray are vertex indices grouped by component, in the order the offsets
        // above assign. Its length equals the number of vertices, so each vertex appears exactly
        // once.
        int[] compArray = new int[(int) compIds.size()];
        for (int n = 0; n < compIds.size(); n++) {
            int compId = (int) compIds.get(n);
            // Post-increment returns the next free position of component compId and advances it.
            // Once every vertex is placed, beginComponents[c] is the start of component c and
            // beginComponents[c + 1] is its end, so the array ends up as a plain begin-offset
            // index with numComponents + 1 entries.
            int offset = beginComponents[compId + 1]++; // start filling this component from the bottom
            compArray[offset] = n;
        }

        ComponentStorage componentStorage = alloc.allocateComponentStorage(graph.get().getGraph(), graphName, prop.get(),
                beginComponents, compArray);
        String componentStorageName = this.addComponentProxy(session, componentStorage);
        ComponentsProxyImpl proxy = alloc.createComponentsProxy(session, graph.get().getGraph(), prop.get(), componentStorageName,
                parentName, beginComponents, compArray);
        session.addProxy(proxy);
        return proxy;
    }

    private String addComponentProxy(Session session, ComponentStorage componentStorage) {
        String name = NameGenerator.getUniqueName("compProxy").toLowerCase();
        // The name is checked against the collection namespace, but the storage is added as a
        // wrapped collection.
        if (session.getCache().getCollection(name) != null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("COLLECTION_NAME_TAKEN", name, session.getId()));
        }

        session.getCache().addWrappedCollection(name, componentStorage);
        return name;
    }

    /**
     * Get node or edge property/label proxy into session with proxy id returned.
     *
     * @param session
     *        session where to create the proxy
     * @param graphName
     *            graph name
     * @param propertyName
     *            property name
     * @param isLabel
     *            {@code true} if the proxy is created for a label
     * @param entityType
     *            entity type of the property
     *
     * @param <T>
     *            type of the property proxy
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public <T> PropertyProxy<T> getPropertyProxy(Session session, String graphName, String propertyName,
            boolean isLabel, EntityType entityType) {

        final AbstractCachedProperty prop;
        if (isLabel) {
            // For labels, the property name is ignored and the main-table labels are used.
            if (entityType == EntityType.EDGE) {
                prop = pinEdgeLabel(session, graphName);
            } else {
                prop = pinNodeLabels(session, graphName);
            }
        } else {
            prop = pinProperty(session, graphName, propertyName, entityType);
        }

        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        PropertyProxyImpl<T> proxy = alloc.createPropertyProxy(
                session,
                graph.get().getGraph(),
                (GmProperty) prop.get(),
                prop.getEntityType(),
                prop.getType(),
                prop.getDimension());
        session.addProxy(proxy);
        return proxy;
    }

    /**
     * Get proxy for a path into session with proxy id returned.
     *
     * @param session
     *        session where to create the proxy
     * @param graphName
     *            graph name
     */
    public PathProxy getPathProxy(Session session,
                                  String graphName,
                                  Object srcVertexId,
                                  Object dstVertexId,
                                  String costName,
                                  String parentName,
                                  String parentEdgeName) {
        CachedProperty cost = null;
        if (costName != null) {
            cost = this.pinProperty(session, graphName, costName, EntityType.EDGE);
        }

        CachedProperty parent = this.pinProperty(session, graphName, parentName, EntityType.VERTEX);
        CachedProperty parentEdge = this.pinProperty(session, graphName, parentEdgeName, EntityType.VERTEX);

        // The cost is optional, but if given it must hold doubles.
        if (cost != null && cost.getType() != PropertyType.DOUBLE) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", costName,
                    PropertyType.DOUBLE));
        }

        // The parent must hold vertex references, and the parent edge must hold edge references,
        // for the path to be walked back.
        if (parent.getType() != PropertyType.VERTEX) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", parentName,
                    PropertyType.VERTEX));
        }
        if (parentEdge.getType() != PropertyType.EDGE) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", parentEdgeName,
                    PropertyType.EDGE));
        }
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        GmProperty<?> costProp = null;
        if (cost != null) {
            costProp = cost.get();
        }
        PathProxyImpl proxy = alloc.createPathProxy(
                session,
                graph.get().getGraph(),
                srcVertexId,
                dstVertexId, costProp,
                parent.get(),
                parentEdge.get());
        session.addProxy(proxy);
        return proxy;
    }

    public PathProxy getPathProxy(Session session, String graphName, String nodeSeq, String edgeSeq) {
        CachedCollection nodeSequence = pinCollection(session, nodeSeq);
        CachedCollection edgeSequence = pinCollection(session, edgeSeq);
        ShareableGraph graph = pinGraph(session, graphName);

        PathProxyImpl proxy =
                alloc.createPathProxy(session, graph.get().getGraph(), nodeSequence.get(), edgeSequence.get());
        session.addProxy(proxy);
        return proxy;
    }

    public AllPathsProxy getAllPathsProxy(
            Session session, String graphName, Object srcId, String distName, String parentName, String parentEdgeName) {
        return getAllPathsProxy(session, graphName, srcId, null, distName, parentName, parentEdgeName);
    }

    public AllPathsProxy getAllPathsProxy(
            Session session,
            String graphName,
            Object srcId,
            String costName,
            String distName,
            String parentName,
            String parentEdgeName) {

        CachedProperty cost = null;
        if (costName != null) {
            cost = this.pinProperty(session, graphName, costName, EntityType.EDGE);
        }

        CachedProperty parent = this.pinProperty(session, graphName, parentName, EntityType.VERTEX);
        // Parent edges are per-vertex properties, which is why the lookup uses the vertex kind.
        CachedProperty parentEdge = this.pinProperty(session, graphName, parentEdgeName, EntityType.VERTEX);

        if (cost != null && cost.getType() != PropertyType.DOUBLE) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", costName,
                    PropertyType.DOUBLE));
        }

        if (parent.getType() != PropertyType.VERTEX) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", parentName,
                    PropertyType.VERTEX));
        }
        if (parentEdge.getType() != PropertyType.EDGE) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", parentEdgeName,
                    PropertyType.EDGE));
        }
        ShareableGraph graph = this.pinGraph(session, graphName);
        graph.throwIfMultiTable();

        GmProperty<?> costProp = null;
        if (cost != null) {
            costProp = cost.get();
        }
        AllPathsProxyImpl proxy = alloc.createAllPathsProxy(
                session,
                graph.get().getGraph(),
                srcId,
                costProp,
                parent.get(),
                parentEdge.get());
        session.addProxy(proxy);
        return proxy;
    }

    /**
     * Get proxy for collection into session with proxy id returned.
     *
     * @param session
     *            session where to create the proxy
     * @param collectionName
     *            the name of the collection to create proxy for
     */
    public CollectionProxy getCollectionProxy(Session session, String collectionName) {
        CachedCollection col = session.getCache().getCollection(collectionName);
        if (col == null) {
            throw new NotFoundException(
                    ErrorMessages.getMessage("COLLECTION_NOT_FOUND", collectionName, session.getId()));
        }

        GmGraph gmGraph = getGmGraph(session, col);
        if (gmGraph != null) {
            gmGraph.throwIfMultiTable();
        }
        this.pinCollection(session, collectionName);

        @SuppressWarnings("rawtypes")
        AbstractCollectionProxy<?> proxy = alloc.createCollectionProxy(
                session,
                gmGraph,
                col.get(),
                col.getType(),
                col.getContentType());

        session.addProxy(proxy);
        return proxy;
    }

    public CollectionProxy getWrappedCollectionProxy(Session session, String collectionName, long id) {
        CollectionContainer collectionContainer = getCollectionContainer(session, collectionName);
        // The proxy is created by the container itself and is not registered with the session.
        return collectionContainer.getCollectionProxy(id, session.getBaseUri());
    }

    /**
     * Get map proxy into session with proxy id returned
     *
     * @param session
     *        session where to create the proxy
     * @param mapName
     *            map name
     */
    @SuppressWarnings("unchecked")
    public <K, V> MapProxy<K, V> getMapProxy(Session session, String mapName) {
        CachedMap map = pinMap(session, mapName);
        PropertyType keyType = map.getKeyType();
        PropertyType valueType = map.getValType();
        MapProxyImpl proxy;
        if (map.getGraphName() != null) {
            ShareableGraph graph = this.pinGraph(session, map.getGraphName());
            graph.throwIfMultiTable();
            // The graph's id types let proxy access convert vertex and edge keys.
            proxy = alloc.createMapProxy(session, graph.get().getGraph(), map.get(), keyType, valueType, mapName);
        } else { // slow map
            proxy = alloc.createMapProxy(session, null, map.get(), keyType, valueType, mapName);
        }
        session.addProxy(proxy);
        return proxy;
    }

    /**
     * Fill collection property with node values set.
     *
     * @param session
     *        session where to fill collection with property
     * @param graphName the name of the graph
     * @param nodeSetName the name of the node set
     * @param nodePropertyName the name of the node property
     */
    @SuppressWarnings("unchecked")
    public void fillNodePropertyWithNodeSet(Session session,
            String graphName,
            String nodeSetName,
            String nodePropertyName) {
        CachedCollection col = pinCollection(session, nodeSetName);
        CachedProperty prop = pinNodeProperty(session, graphName, nodePropertyName);
        // The casts require a vertex set and a boolean vertex property.
        alloc.fillNodePropertyWithNodeSet((VertexSet) col.get(), (GmBooleanProperty) prop.get());
    }

    /**
     * Drops a graph without session information.
     *
     * @param graph
     *            ShareableGraph to drop
     * @param freeProperties
     *            whether the properties should be freed. If only metadata is cached, set to false.
     * @return {@code true} if successfully dropped
     */
    private boolean dropGraphWithoutSession(ShareableGraph graph, boolean freeProperties) {
        // Published graphs that are still in use must keep their resources. Returning false tells
        // the caller not to unregister the graph.
        if (graph.isUsedPublished()) {
            return false;
        }

        LOG.debug("dropping graph {}", graph.getName());
        PersistentGraph persistentGraph = graph.getPersistentGraph();
        if (persistentGraph != null) {
            // A graph backed by a snapshot only drops its pointer, so the snapshot's shared data
            // stays for other references and for later eviction by memoryCleanup.
            persistentGraph.removePointer(graph.getOwner()); // remove pointer to this shareable graph
            LOG.debug("Graph {} is persistent ({}): only removing pointer and cleaning transient properties",
                    graph.getName(), persistentGraph.getName());

            // clean transient properties
            if (freeProperties) {
                freeTransientResources(graph);
            }

        } else {
            // free cached graph
            freeCachedGraph(graph, freeProperties);
        }
        return true;
    }

    private void destroyNotUsedGraphs() {
        Iterator<ShareableGraph> iterator = graphs.values().iterator();
        while (iterator.hasNext()) {
            ShareableGraph graph = iterator.next();
            // Only graphs with zero pointers are considered. A graph still used as published makes
            // dropGraphWithoutSession return false, so it stays in the map.
            if (graph.numPointers() == 0 && dropGraphWithoutSession(graph, true)) {
                // Removal goes through the iterator because the map is being walked. Calling
                // graphs.remove here would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * Frees unused graphs and cached persistent graphs as long as the memory usage exceeds the threshold and there are
     * victims available.
     */
    public void memoryCleanup(PersistenceManager persistenceManager) throws LoaderException {
        assert Server.inSync();
        int i = 1;

        // Each iteration first drops graphs nobody points to, then evicts at most one persistent
        // snapshot. The usage is re-measured before the next round. The loop ends when usage is at
        // or below the threshold, or when pickVictim has nothing left to evict.
        while (true) {
            final double inUse = this.getMemoryUsage();
            if (inUse <= threshold) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("exiting from memory cleanup iteration " + i + ": in use = "
                            + String.format("%.2f", inUse) + ", threshold = " + threshold);
                }
                return;
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("memory cleanup iteration " + i + ": in use = " + String.format("%.2f", inUse)
                        + ", threshold = " + threshold);
            }

            this.destroyNotUsedGraphs();
            PersistentGraph victim = this.pickVictim();
            if (victim == null) {
                // no more victims available
                break;
            }
            // The victim must leave persistentGraphs and its snapshot list before its memory is
            // freed. Otherwise a later lookup or pickVictim could return a graph whose resources
            // are gone.
            PersistentGraph check = this.persistentGraphs.remove(victim.getName());
            assert check == victim;

            List<PersistentGraph> versions = this.snapshots.get(victim.getConfig());
            assert versions != null;
            LOG.debug("remove {} from cache", victim.getName());
            boolean removed = versions.remove(victim);
            assert removed;
            int remaining = versions.size();
            // When the last version of a config is evicted, its snapshot list is dropped entirely.
            // getSnapshots then returns a fresh empty list for that config, and addPersistentGraph
            // starts a new list.
            if (remaining == 0) {
                LOG.debug("no other versions of {} in cache", victim.getName());
                this.snapshots.remove(victim.getConfig());
            } else {
                LOG.debug("{} versions of {} remaining in cache", remaining, victim.getName());
            }

            // free resources of victim snapshot
            freeCachedGraph(victim, true);

            // Persistence hooks and auto-refresh tasks are tied to the config, not to one
            // snapshot. They are only released once no cached version of that config remains.
            if (remaining == 0) {
                persistenceManager.onFreeConfig(victim.getConfig());

                if (this.updateTasks.containsKey(victim.getConfig())) {
                    LOG.debug("Cancelling auto refresh tasks");
                    ScheduledAutoRefreshTasks scheduledAutoRefreshTasks = this.updateTasks.get(victim.getConfig());
                    // cancel(true) is passed so a refresh that is already running is interrupted
                    // too, not just future runs. The entry is then removed so
                    // addAutoRefreshTasksForGraph can register a new task for the same config.
                    scheduledAutoRefreshTasks.cancel(true);
                    this.updateTasks.remove(victim.getConfig());
                }
            }
            i++;
        }

        LOG.debug("no more victims available");
    }

    private double getMemoryUsage() {
        Runtime rt = Runtime.getRuntime();

        long maxOnHeapMemory = rt.maxMemory();
        long maxOffHeapMemory = UnsafeUtils.getMaxOffHeapMemory();

        long usedOnHeapMemory = rt.totalMemory() - rt.freeMemory();
        long usedOffHeapMemory = UnsafeUtils.getOffHeapSize();

        double usedMemory = usedOnHeapMemory + usedOffHeapMemory;
        double maxMemory = maxOnHeapMemory + maxOffHeapMemory;

        // The memory fraction combines on-heap and off-heap use over their combined maximum.
        // Example: 6 GB used on heap plus 2 GB used off heap, against 8 GB + 8 GB maximum, gives
        // 0.5. That value is compared against the configured release threshold.
        return usedMemory / maxMemory;
    }

    /**
     * Picks a victim to be cleaned up: a persistent graph without references that is either the only non-pinned
     * snapshot of its config or not the latest snapshot.
     */
    private PersistentGraph pickVictim() {
        // The first matching candidate in map iteration order wins. Which eligible snapshot gets
        // evicted first therefore depends on HashMap order, not on age across different configs.
        for (PersistentGraph candidate : this.getPersistentGraphs()) {
            if (candidate.numPointers() == 0) {
                Deque<PersistentGraph> snapshots = this.getSnapshots(candidate.getConfig());
                assert (snapshots.size() > 0) : snapshots.size();

                LOG.debug("pinned graph {}: is pinned? {}", candidate.getName(), candidate.isPinned());

                // A snapshot with no pointers is evictable in two cases: it is the sole snapshot
                // of its config and not pinned, or it is not the latest snapshot. A pinned sole
                // snapshot and an unreferenced latest snapshot that has older siblings are never
                // picked.
                if (!candidate.isPinned() && snapshots.size() == 1) {
                    // if there's only one snapshot, then it's also the current snapshot (first == last)
                    assert (candidate == snapshots.getFirst());
                    LOG.debug("pick victim: found last non-pinned persistent graph with zero references");
                    return candidate;
                } else if (candidate != snapshots.getLast()) {
                    LOG.debug("pick victim: found persistent graph with zero references which is not latest");
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Free all resources allocated on this session. If the graph is private the resources are freed. If the graph is
     * persistent the pointer to it is removed and its transient resources are freed. Published graphs are kept.
     *
     * @param session
     *            session to be cleaned up
     */
    public void onDestroySession(Session session) {
        assert !ForkJoinTask.inForkJoinPool();
        // clean graphs
        for (ShareableGraph graph : this.getSessionGraphs(session)) {
            // The pointer is removed before the published check, so published graphs also stop
            // counting this session.
            graph.removePointer(session);
            // Published graphs keep their resources and stay registered when a session goes away.
            if (graph.isPublished()) {
                continue;
            }

            PersistentGraph persistentGraph = graph.getPersistentGraph();
            if (persistentGraph != null) {
                persistentGraph.removePointer(session); // refcount -= 1
                LOG.debug("Graph {} is persistent ({}): only cleaning transient properties + local reachability cache",
                        graph.getName(), persistentGraph.getName());

                // only clean transient properties + local reachability cache
                freeTransientResources(graph);
            } else {
                // free this session's private graph by calling freeCachedGraph
                freeCachedGraph(graph, true);
            }
        }

        // invalidate proxys
        for (AbstractProxy proxy : session.getProxies()) {
            proxy.invalidate();
        }

        LOG.trace("{}, destroy Frames START", session.getId());
        // Session frames are released here and removed from the manager-wide frame set, so cleanup
        // does not free them again.
        session.getCache().getFrames().forEach((frameId, cachedTable) -> {
            frames.remove(cachedTable);
            deallocFrame(cachedTable);
        });
        LOG.trace("{}, destroy Frames FINISHED", session.getId());
    }

    private void freeTransientResources(ShareableGraph graph) {
        // graphs still used as published graphs keep their resources
        if (graph.isUsedPublished()) {
            return;
        }
        graph.getReachabilityGraphCache().close(); // close local reachability cache

        graph.getVertexTables().values().forEach(this::freeTableTransientResources);
        graph.getEdgeTables().values().forEach(this::freeTableTransientResources);
    }

    private void freeTableTransientResources(CachedEntityTable<?> table) {
        LOG.debug("Cleaning transient resources from table: {}", table.getName());
        for (CachedProperty prop : table.getProperties().values()) {
            // Only writable, loaded properties are freed. Read-only ones belong to the snapshot
            // and are shared.
            if (prop.isLoaded() && !prop.isReadOnly()) {
                LOG.debug("Cleaning transient property: {}", prop.getName());
                dealloc.freeProperty(prop.get());
            }
        }
    }

    public void empowerRawGraph(RawGraph rawGraph) {
        alloc.empowerRawGraph(rawGraph);
    }

    /**
     * Adds auto refresh tasks. Only one auto refresh task is permitted per graph.
     */
    public void addAutoRefreshTasksForGraph(PersistentGraph graph, ScheduledAutoRefreshTasks scheduledAutoRefreshTasks) {
        // Only one refresh task per config is allowed. memoryCleanup removes it when the config's
        // last version is evicted.
        assert !updateTasks.containsKey(graph.getConfig());
        updateTasks.put(graph.getConfig(), scheduledAutoRefreshTasks);
    }

    private static RuntimeException propertyNotFound(
            String graphName, String propertyName, EntityType entityType) {
        String errorMsg;
        if (entityType == EntityType.VERTEX) {
            errorMsg = "NODE_PROPERTY_NOT_FOUND";
        } else if (entityType == EntityType.EDGE) {
            errorMsg = "EDGE_PROPERTY_NOT_FOUND";
        } else {
            errorMsg = "PROPERTY_NOT_FOUND";
        }
        return new NotFoundException(
                ErrorMessages.getMessage(errorMsg, propertyName, graphName));
    }

    /**
     * Building the view resolves the graph by name within the session.
     */
    public CachedGraphWithProperties getGraphWithProperties(Session session, String graphName) {
        return CachedGraphWithProperties.createFromGraphName(this, session, graphName);
    }

    private static RuntimeException graphNotFound(Session session, String graphName) {
        return new NotFoundException(ErrorMessages.getMessage("GRAPH_NOT_FOUND", graphName, session.getId()));
    }

    private static RuntimeException tableNotFound(Session session, String graphName, String tableName) {
        return new IllegalArgumentException(
                ErrorMessages.getMessage("TABLE_NOT_FOUND", graphName, tableName, session.getId()));
    }

    private static RuntimeException collectionNotFound(Session session, String collectionName) {
        return new NotFoundException(ErrorMessages.getMessage("COLLECTION_NOT_FOUND", collectionName, session.getId()));
    }

    private static RuntimeException mapNotFound(Session session, String mapName) {
        return new NotFoundException(ErrorMessages.getMessage("MAP_NOT_FOUND", mapName, session.getId()));
    }

    /**
     * A null value skips all checks and is passed through as it is.
     */
    private <V> void validateValueType(Session session, String graphName, PropertyType type, int dimension, V value) {
        if (value != null) {
            // We do check that:
            // - given property is an actual property vector
            // - vector is of expected type
            if (dimension > 0) {
                // A vector property accepts only a PgxVect whose element type equals the property
                // type.
                if (!PgxVect.class.isAssignableFrom(value.getClass())) {
                    throw new IllegalArgumentException(
                            ErrorMessages.getMessage("UNEXPECTED_TYPE", PgxVect.class, value.getClass()));
                } else if (((PgxVect) value).getType() != type) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("UNEXPECTED_TYPE", type.getTypeClass(),
                            ((PgxVect) value).getType().getTypeClass()));
                }
            } else if (type == PropertyType.EDGE) {
                // Edge values can be Integer or Long, because edge ids may come in either form.
                if (value.getClass() != PropertyType.LONG.getTypeClass()
                        && value.getClass() != PropertyType.INTEGER.getTypeClass()) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("EDGE_ID_UNEXPECTED_TYPE",
                            PropertyType.LONG.getTypeClass(), value.getClass()));
                }
            } else if (type == PropertyType.VERTEX) {
                ShareableGraph graph = getGraph(session, graphName);
                IdType nodeKeyType = alloc.getNodeIdType(graph.get().getGraph());
                // Vertex values must use the graph's exact key class, such as Integer or Long,
                // with no widening.
                if (value.getClass() != nodeKeyType.getTypeClass()) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("NODE_ID_UNEXPECTED_TYPE", nodeKeyType.getTypeClass(),
                                    value.getClass()));
                }
            } else if (value.getClass() != type.getTypeClass()) {
                // For other types we simply compare the classes
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNEXPECTED_TYPE", type.getTypeClass(), value.getClass()));
            }
        }
    }

    public Collection<CollectionInfo> getCollections(Session session, String graphName) {
        return session.getCache().getCollections().stream()
                .filter(cachedCollection -> Objects.equals(cachedCollection.getGraphName(), graphName))
                .map(cachedCollection -> getCollectionInfo(session, cachedCollection))
                .collect(Collectors.toList());
    }

    public CollectionInfo getCollection(final Session session, String collectionName, String graphName) {
        return session.getCache().getCollections().stream()
                .filter(cachedCollection -> Objects.equals(cachedCollection.getGraphName(), graphName))
                .filter(cachedCollection -> cachedCollection.getName().equals(collectionName))
                .map(cachedCollection -> getCollectionInfo(session, cachedCollection))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(
                        ErrorMessages.getMessage("COLLECTION_KEY_NOT_FOUND", collectionName, graphName)));
    }

    /**
     * Rename a graph.
     *
     * @param session
     *            session where graph is
     * @param graphName
     *            current graph name
     * @param newGraphName
     *            new graph name
     *
     * @throws NotFoundException
     *             if the graph does not exist
     * @throws IllegalArgumentException
     *             if the new name is null or in use
     * @throws IllegalArgumentException
     *             if the graph is read-only or published
     */
    public void renameGraph(Session session, String graphName, String newGraphName) {
        if (graphName == null) {
            // A null name is reported as not found with the name shown as null.
            throw graphNotFound(session, graphName);
        }
        if (newGraphName == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("ARGUMENT_CANNOT_BE_NULL"));
        }
        if (graphName.equals(newGraphName)) {
            return;
        }

        // The new name is validated before the graph is looked up, so an invalid name fails even
        // for an unknown graph.
        NameValidator.validate(newGraphName);

        ShareableGraph graph = pinGraph(session, graphName);
        // Read-only graphs are snapshot-backed and cannot be renamed.
        if (graph.isReadOnly()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_RENAME_READ_ONLY_GRAPH"));
        }
        if (graph.isPublished()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_RENAME_PUBLISHED_GRAPH"));
        }

        LOG.debug("rename graph '{}' to '{}'", graphName, newGraphName);

        // The new name is registered before the old one is removed. A taken name throws while the
        // graph is still reachable under its old name.
        addGlobalGraph(newGraphName, graph);

        graphs.remove(graphName);
        graph.setName(newGraphName);
        assert (graph.getName().equals(newGraphName));
    }

    /**
     * Publish a graph and the specified properties by setting the respective published state to true in the specified
     * graph and properties. If the graph is already published nothing is changed.
     *
     * @param session
     *            session containing the specified graph
     * @param graphName
     *            graph name
     * @param nodePropNames
     *            node property names, or {@link Properties#ALL} for all properties accessible by the session
     * @param edgePropNames
     *            edge property names, or {@link Properties#ALL} for all properties accessible by the session
     */
    public void publishGraph(Session session, String graphName, Collection<String> nodePropNames,
            Collection<String> edgePropNames) {
        CachedGraph graph = pinGraph(session, graphName);
        graph.throwIfMultiTable();
        // Publishing an already published graph changes nothing, including any newly listed
        // properties.
        if (graph.isPublished()) {
            return;
        }

        // Identity comparison is intended: only the shared ALL marker expands to every property
        // this session can see.
        if (nodePropNames == Properties.ALL) {
            nodePropNames = new ArrayList<>();
            for (CachedVertexTable vertexTable : graph.getVertexTables().values()) {
                addAccessiblePropertiesForSharing(session, nodePropNames, vertexTable);
            }
        }
        assert nodePropNames != null;

        if (edgePropNames == Properties.ALL) {
            edgePropNames = new ArrayList<>();
            for (CachedEdgeTable edgeTable : graph.getEdgeTables().values()) {
                addAccessiblePropertiesForSharing(session, edgePropNames, edgeTable);
            }
        }
        assert edgePropNames != null;

        Collection<CachedProperty> nodeProps = getProperties(session, graphName, nodePropNames, EntityType.VERTEX);
        Collection<CachedProperty> edgeProps = getProperties(session, graphName, edgePropNames, EntityType.EDGE);

        // Properties are resolved first, so an unknown name fails before anything is marked
        // published.
        setGraphAsPublished(graph, nodeProps, edgeProps);
    }

    private static <T extends EntityTableWithProperties> void addAccessiblePropertiesForSharing(Session session,
                                                                                  Collection<String> propertyNames,
                                                                                  CachedEntityTable<T> table) {
        table.getProperties().values().stream()
                .filter(cachedProperty -> cachedProperty.isAccessibleFrom(session))
                .forEach(cachedProperty -> propertyNames.add(cachedProperty.getName()));
    }

    private Collection<CachedProperty> getProperties(Session session, String graphName, Collection<String> propNames,
            EntityType entityType) {
        return propNames.stream()
                .map(propName -> getProperty(session, graphName, propName, entityType))
                .collect(Collectors.toList());
    }

    public void setGraphAsPublished(CachedGraph graph, Collection<CachedProperty> nodeProps,
            Collection<CachedProperty> edgeProps) {
        assert (Server.inSync());

        graph.throwIfMultiTable();
        // set graph as published
        graph.setPublished(true);
        LOG.debug("add published graph {}", graph.getName());

        // set properties as published (no adding/deleting)
        setPropertiesAsPublished(nodeProps);
        setPropertiesAsPublished(edgeProps);
    }

    private void setPropertiesAsPublished(Collection<CachedProperty> properties) {
        for (CachedProperty prop : properties) {
            prop.setPublished(true);
            LOG.debug("add published property {}", prop.getName());
        }
    }

    public Collection<ShareableGraph> getSessionGraphs(Session session) {
        // A copy is returned, so callers may change the graph map while iterating the result.
        return graphs.values().stream()
                .filter(graph -> graph.isAccessibleFrom(session))
                .collect(Collectors.toList());
    }

    /**
     * Registers a graph under the given name.
     *
     * @param name
     *            name of the graph
     * @param graph
     *            graph to register
     * @throws IllegalArgumentException
     *             if the name is already taken
     */
    public void addGlobalGraph(String name, ShareableGraph graph) {
        assert (Server.inSync());

        // Names are unique across all sessions, because the map is global.
        if (this.graphs.get(name) != null) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("GRAPH_NAME_TAKEN", name));
        }
        graphs.put(name, graph);
        LOG.debug("add graph {} with name {} to global variable", graph.toString(), name);
    }

    /**
     * Publish property by setting the respective published state to true
     *
     * @param session
     *            session containing the specified graph
     * @param graphName
     *            graph name
     * @param propertyName
     *            name of the property to publish
     * @param entityType
     *            entity type of the property
     */
    public void publishProperty(Session session, String graphName, String propertyName, EntityType entityType) {
        CachedGraph graph = pinGraph(session, graphName);
        graph.throwIfMultiTable();
        // A property can only be published on a published graph, because otherwise other sessions
        // could not reach it.
        if (!graph.isPublished()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_PUBLISH_PROPERTY_ON_NON_PUBLIDSHED_GRAPH", graph.getName()));
        }

        CachedProperty prop = getProperty(session, graphName, propertyName, entityType);
        prop.setPublished(true);
    }

    private interface GraphDataFunction<T> {
        T apply(
                CachedGraph graph,
                List<CachedProperty> vertexProps,
                List<CachedProperty> edgeProps,
                CachedVertexLabels vertexLabels,
                CachedEdgeLabel edgeLabel);
    }

}
