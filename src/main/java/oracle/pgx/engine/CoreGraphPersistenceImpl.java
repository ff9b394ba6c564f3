/*
 * Implements the graph persistence calls by turning each one into tasks queued on Server and
 * chaining them with thenCompose, so each stage runs only after the one before it completes. Loads
 * follow a fixed path: a lookup in the instance manager's snapshot cache on the synchronized
 * stage, a read on the IO pool that yields a raw graph, an empower step, and a final synchronized
 * step that adds the result to the cache as a persistent graph and wraps it for the session.
 * LoadGraphContext carries data between those stages and closes a partly built raw graph when a
 * stage rolls back. Refresh first checks freshness, then decides between moving the session's
 * pointer and rereading the source. The graphsCurrentlyLoading set is state shared by concurrent
 * loads of the same config.
 */
package oracle.pgx.engine;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.CoreGraphPersistenceApi;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.common.Link;
import oracle.pgx.common.LinkRel;
import oracle.pgx.common.MutableBoolean;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.ExecutionManager;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.InternalTask;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.CachedEdgeLabel;
import oracle.pgx.engine.instance.CachedEdgeTable;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.CachedVertexLabels;
import oracle.pgx.engine.instance.CachedVertexTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.PersistentGraph;
import oracle.pgx.engine.instance.ShareableGraph;
import oracle.pgx.engine.persistence.PersistenceManager;
import oracle.pgx.engine.persistence.RawGraph;
import oracle.pgx.engine.persistence.RefreshType;
import oracle.pgx.engine.persistence.UpdateResult;
import oracle.pgx.engine.refresh.ScheduledAutoRefreshTasks;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.property.index.impl.labelhistogram.LabelHistogramGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Many public methods are synchronized, but the lock only covers building and queuing the task
 * chain; the queued work itself runs later on Server's stages, after the lock is released.
 */
public class CoreGraphPersistenceImpl implements CoreGraphPersistenceApi {

    private static final Logger LOG = LoggerFactory.getLogger(CoreGraphPersistenceImpl.class);

    private final InstanceManager instanceManager;

    private final PersistenceManager persistenceManager;

    private final ExecutionManager executionManager;

    /**
     * Configs whose user load is in flight. A config enters the set when its lookup runs, and the
     * lookup for the same config is not ready while it is present, so a second load waits. Every
     * exit path removes it: the final cache update on success, and the rollback of the lookup,
     * read, empower or update step on failure. Membership relies on GraphConfig equality.
     */
    private final Set<GraphConfig> graphsCurrentlyLoading = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final PgxConfig pgxConfig;

    @Inject
    public CoreGraphPersistenceImpl(final InstanceManager instanceManager, final PersistenceManager persistenceManager,
            final ExecutionManager executionManager, final PgxConfig pgxConfig) {
        this.instanceManager = instanceManager;
        this.persistenceManager = persistenceManager;
        this.executionManager = executionManager;
        this.pgxConfig = pgxConfig;
    }

    @Override
    public synchronized PgxFuture<Void> destroyGraphWithProperties(final String sessionId, final String graphName,
            final boolean ignoreNotFound, PgxGraph.Retention retention) {
        // A single request drops the named graph in the session; it returns null only because the
        // future is typed Void.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.DESTROY_GRAPH, (session, request) -> {
            instanceManager.dropGraph(session, graphName, ignoreNotFound, true, retention);
            return null;
        }));
    }

    /**
     * Builds the preload chain check, read, empower, add to cache. It differs from
     * loadGraphWithProperties in two ways: it has no session, and it fails when the config already
     * has a snapshot instead of reusing it.
     */
    private PgxFuture<PersistentGraph> preloadFromConfig(GraphConfig cfg) {

        InternalTask<LoadGraphContext> checkCache = new InternalTask<LoadGraphContext>(TaskType.PIN_GRAPH_CHECK_CACHE) {
            @Override
            public LoadGraphContext doCall() throws Exception {
                assert Server.inSync();
                LoadGraphContext context = new LoadGraphContext();
                context.cfg = cfg;
                // Any existing snapshot for this config makes the preload fail with
                // ADDED_FIXED_GRAPH_TWICE, so one config is preloaded at most once.
                if (!instanceManager.getSnapshots(cfg).isEmpty()) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("ADDED_FIXED_GRAPH_TWICE"));
                }
                return context;
            }
        };

        PgxFuture<LoadGraphContext> data = Server.enqueue(checkCache)
                .thenCompose(new Function<LoadGraphContext, CompletableFuture<LoadGraphContext>>() {
                    @Override
                    public PgxFuture<LoadGraphContext> apply(final LoadGraphContext context) {
                        InternalTask<LoadGraphContext> readPinnedGraph = new InternalTask<LoadGraphContext>(
                                TaskType.READ_PINNED_GRAPH) {
                            @Override
                            public LoadGraphContext doCall() throws Exception {
                                // The read runs on the IO pool, as asserted, and stores its raw
                                // graph in the shared context for the later stages.
                                assert Server.inPool(PoolType.IO_POOL);
                                context.rawGraph = persistenceManager.readGraph(this, cfg);
                                return context;
                            }

                            // Besides the base rollback, this closes whatever raw graph the read
                            // stored, so a failed or cancelled read does not keep its memory.
                            @Override
                            protected void rollback() {
                                super.rollback();
                                context.rollbackRawGraph();
                            }
                        };

                        return Server.enqueue(readPinnedGraph);
                    }
                });

        PgxFuture<LoadGraphContext> empower = data.thenCompose(context -> Server.enqueue(new InternalTask<LoadGraphContext>(TaskType.EMPOWER) {
            @Override
            public LoadGraphContext doCall() throws Exception {
                // When no raw graph is present the context passes through unchanged; the final
                // stage asserts that one exists, so this path then fails there.
                if (context.rawGraph == null) {
                    LOG.debug("we didn't load the graph -> no need to empower");
                    return context;
                }
                // A failure while empowering calls rollback itself before rethrowing, which closes
                // the raw graph right away instead of relying on the caller.
                try {
                    instanceManager.empowerRawGraph(context.rawGraph);
                } catch (Throwable t) {
                    rollback();
                    throw t;
                }
                return context;
            }

            @Override
            protected void rollback() {
                super.rollback();
                context.rollbackRawGraph();
            }
        }));

        // Last stage, on the synchronized stage: the raw graph enters the cache with the flag set
        // to true. Preloads are the only callers that pass true; loads and refreshes pass false.
        // Auto refresh is scheduled only after the graph is in the cache, because the scheduled
        // tasks are registered against that persistent graph.
        return empower.thenCompose(context -> Server
                .enqueue(new InternalTask<PersistentGraph>(TaskType.PIN_GRAPH_UPDATE_CACHE) {
                    @Override
                    public PersistentGraph doCall() throws Exception {
                        assert Server.inSync();
                        assert context.rawGraph != null;
                        final PersistentGraph graph = instanceManager.addPersistentGraph(context.rawGraph, true);
                        if (context.cfg.getLoading().isAutoRefresh()) {
                            setupAutoRefresh(graph);
                        }
                        return graph;
                    }
                }));
    }

    @Override
    public PgxFuture<Void> preload(GraphConfig cfg) {
        // The persistent graph is discarded; callers of this overload only need to know when the
        // preload has completed.
        return preloadFromConfig(cfg).thenApply((persistentGraph) -> null);
    }

    @Override
    public PgxFuture<Void> preload(GraphConfig cfg, String name, boolean publish) {
        final PgxFuture<PersistentGraph> persistentGraphPgxFuture = preloadFromConfig(cfg);
        // After the preload, a synchronized step records the name as the graph's base reference
        // name. When publish is set, it creates a proxy with a null session under that name and
        // publishes it with all of its vertex and edge properties.
        return persistentGraphPgxFuture.thenCompose(graph -> Server.enqueue(new InternalTask<Void>(TaskType.ADD_GLOBAL_GRAPH) {
            @Override
            public Void doCall() throws Exception {
                assert Server.inSync();
                graph.setBaseGraphReferenceName(name);
                if (publish) {
                    ShareableGraph shareableGraph = instanceManager.addProxyGraph(null, graph, name);
                    instanceManager.setGraphAsPublished(shareableGraph, shareableGraph.getVertexProperties(),
                            shareableGraph.getEdgeProperties());
                }
                return null;
            }
        }));
    }

    /**
     * Precondition, asserted: the graph's config enables auto refresh. Builds the refresh tasks
     * for the graph, schedules them on the execution manager, and registers them with the instance
     * manager under the graph. Both load paths call this only for a graph they have just added to
     * the cache.
     */
    private void setupAutoRefresh(PersistentGraph graph) {
        assert graph.getConfig().getLoading().isAutoRefresh();
        ScheduledAutoRefreshTasks scheduledAutoRefreshTasks = ScheduledAutoRefreshTasks
                .createAutoRefreshTasks(graph, instanceManager, persistenceManager);
        scheduledAutoRefreshTasks.scheduleAt(executionManager);
        instanceManager.addAutoRefreshTasksForGraph(graph, scheduledAutoRefreshTasks);
    }

    /**
     * Two stages that share the looked-up graph through graphHolder. The first records the
     * session's persistent graph and passes on whether it is the latest snapshot. The second asks
     * the persistence manager whether the data source changed, but only for a latest snapshot.
     * Otherwise the result depends on the graph alone: no persistent graph yields true, and an
     * older snapshot yields false, because a newer one exists. Example: a session on snapshot 1 of
     * 2 gets false without the source being checked.
     */
    @Override
    public synchronized PgxFuture<Boolean> isFresh(final String sessionId, final String graphName) {
        final ObjectHolder<PersistentGraph> graphHolder = new ObjectHolder<>();

        PgxFuture<Boolean> fetchGraph = Server.enqueue(new FunctionRequest<>(sessionId, TaskType.CHECKOUT_GRAPH_LOOKUP_CACHE, (session, request) -> {
            PersistentGraph graph = instanceManager.getGraph(session, graphName).getPersistentGraph();
            graphHolder.set(graph);
            if (graph == null) {
                return false;
            } else {
                return graph.isLatestSnapshot();
            }
        }));
        // Despite its name, shouldRefresh carries the isLatestSnapshot result from the first
        // stage, or false when there was no persistent graph.
        return fetchGraph.thenCompose(shouldRefresh -> Server.enqueue(new FunctionRequest<>(
                sessionId, TaskType.CHECKOUT_CHECK_FRESHNESS, (session, request) -> {
                    PersistentGraph graph = graphHolder.get();
                    if (shouldRefresh) {
                        assert graph != null;
                        return persistenceManager.isFresh(graph);
                    } else {
                        if (graph == null) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
        )));
    }

    /**
     * Refresh runs five chained stages: freshness check, lookup, decision, empower, cache update.
     * Each stage is tied to promise with cancelOn, and promise is completed by the end of the
     * chain, so cancelling the returned future cancels whichever stage is pending.
     */
    @Override
    public synchronized PgxFuture<Graph> refresh(
            final String sessionId,
            final String graphName,
            boolean blockIfFull
    ) {
        final PgxFuture<Graph> promise = new PgxFuture<>();
        final ObjectHolder<ShareableGraph> graphHolder = new ObjectHolder<>();
        // Written by the lookup stage and read by the decision and final stages; it says whether
        // the session's graph was the latest snapshot when looked up.
        final MutableBoolean isLatest = new MutableBoolean();

        final PgxFuture<Boolean> freshness = isFresh(sessionId, graphName)
                .cancelOn(promise);

        // The lookup re-reads the graph on the synchronized stage. It calls startUpdating only
        // when the graph is the latest snapshot and not fresh, which is exactly the case that goes
        // on to REFRESH_GRAPH; stopUpdating in the final stage pairs with it.
        final PgxFuture<UpdateResult> refreshGraph = freshness.thenCompose(fresh -> {
            Request<Boolean> lookupFresh =
                    new FunctionRequest<>(sessionId, TaskType.REFRESH_GRAPH_LOOKUP_CACHE, (session, request) -> {
                        assert Server.inSync();
                        ShareableGraph graph = instanceManager.getGraph(session, graphName);
                        graphHolder.set(graph);
                        PersistentGraph persistentGraph = graph.getPersistentGraph();
                        if (persistentGraph != null) {
                            boolean latestSnapshot = persistentGraph.isLatestSnapshot();
                            isLatest.set(latestSnapshot);
                            if (latestSnapshot && !fresh) {
                                persistentGraph.startUpdating();
                            }
                        }
                        return fresh;
                    });
            return Server.enqueue(lookupFresh).cancelOn(promise);
        }).thenCompose(new Function<Boolean, PgxFuture<UpdateResult>>() {
            // Picks one of three outcomes. If fresh, nothing changes. If not fresh and not latest,
            // a newer snapshot already exists and only the pointer moves. Otherwise the source is
            // reread. The first two complete with null, and the final stage uses null to select
            // the pointer path. Example: a session on an older snapshot gets false from isFresh
            // and isLatest false, so it is switched to the newest snapshot without any I/O.
            @Override
            public PgxFuture<UpdateResult> apply(final Boolean fresh) {
                if (fresh) {
                    LOG.info("{} already pointing to latest version of data source. Nothing to do", graphName);
                    return PgxFuture.completedFuture(null);
                } else if (!isLatest.get()) {
                    LOG.info("newer graph for {} available, updating pointer", graphName);
                    return PgxFuture.completedFuture(null);
                } else {
                    // OK now we really need to refresh the graph
                    return Server.enqueue(new Request<UpdateResult>(sessionId, TaskType.REFRESH_GRAPH) {

                        // Set by isReady and thrown by doCall, because isReady can only report
                        // ready or not ready and cannot fail the request itself.
                        private Exception throwMe;

                        // When the instance manager allows another snapshot, the request is ready
                        // and any earlier error is cleared. At the limit with blockIfFull, it
                        // stays not ready so the request waits for room. Without blockIfFull, it
                        // becomes ready but carries a MAXIMUM_SNAPSHOTS_REACHED error naming the
                        // configured maximum, which doCall then throws.
                        @Override
                        public boolean isReady() {
                            PersistentGraph graph = graphHolder.get().getPersistentGraph();
                            assert graph != null;
                            if (instanceManager.isMoreSnapshotsAllowed(graph)) {
                                throwMe = null;
                                return true;
                            } else {
                                if (blockIfFull) {
                                    return false;
                                } else {
                                    throwMe = new IllegalArgumentException(ErrorMessages.getMessage(
                                            "MAXIMUM_SNAPSHOTS_REACHED", pgxConfig.getMaxSnapshotCount()));
                                    return true;
                                }
                            }
                        }

                        @Override
                        public UpdateResult doCall() throws Exception {
                            assert Server.inPool(PoolType.IO_POOL);
                            if (throwMe != null) {
                                throw throwMe;
                            } else {
                                PersistentGraph graph = graphHolder.get().getPersistentGraph();
                                assert graph != null;
                                assert isLatest.get();
                                LOG.debug("refreshing graph because it's latest");
                                // The persistence manager decides how the graph is updated; the
                                // type of the returned UpdateResult drives the empower and final
                                // stages.
                                return persistenceManager.refreshGraph(this, graph);
                            }
                        }

                        // A failed or cancelled reread never reaches the final stage, so the
                        // updating flag set by the lookup is cleared here.
                        @Override
                        protected void rollback() {
                            super.rollback();
                            stopUpdatingInSync(graphHolder.get());
                        }
                    }).cancelOn(promise);
                }
            }
        });

        // Only results that carry a new raw graph are empowered. A null result (no refresh) and an
        // in-place property update pass straight through. The rollback action closes the new raw
        // graph and clears the updating flag if the empower request is rolled back.
        final PgxFuture<UpdateResult> empower = refreshGraph
                .thenCompose(updateResult -> {
                    if (updateResult == null) {
                        // no need to empower
                        return PgxFuture.completedFuture(null);
                    } else if (updateResult.getType() == RefreshType.IN_PLACE_PROPERTY_UPDATE) {
                        return PgxFuture.completedFuture(updateResult);
                    } else {
                        return Server
                                .enqueue(new FunctionRequest<UpdateResult>(sessionId, TaskType.EMPOWER, (session, request) -> {
                                    LOG.debug("maybe empowering updateResult {}", updateResult);
                                    instanceManager.empowerRawGraph(updateResult.getGraph());
                                    return updateResult;
                                }).setRollbackAction((session, request) -> {
                                    updateResult.rollbackRawGraph();
                                    stopUpdatingInSync(graphHolder.get());
                                }))
                                .cancelOn(promise);
                    }
                });

        // Final synchronized stage. A null update result means no reread took place, so either the
        // current graph is returned or the pointer is moved; otherwise updating is stopped and the
        // result is applied.
        return empower.thenCompose(updateResult -> Server.enqueue(new Request<Graph>(sessionId,
                TaskType.REFRESH_GRAPH_UPDATE_CACHE) {
            @Override
            public Graph doCall() throws Exception {
                assert Server.inSync();

                ShareableGraph oldGraph = graphHolder.get();

                if (updateResult == null) {
                    return updatePointerAndCreateGraph(oldGraph);
                } else {
                    return stopUpdatingAndCreateGraph(oldGraph);
                }
            }

            // Here isLatest true means the graph was already fresh, so the session keeps it. False
            // means the session is moved to the newest snapshot the cache already holds.
            private Graph updatePointerAndCreateGraph(final ShareableGraph oldGraph) {
                if (isLatest.get()) {
                    // just need to create graph
                    return oldGraph.createGraphResult(session);
                } else {
                    // need to update pointer
                    final PersistentGraph persistentGraph = oldGraph.getPersistentGraph();
                    assert persistentGraph != null;
                    return updatePointer(session, persistentGraph.getLatestSnapshot());
                }
            }

            // stopUpdating ends the state begun by startUpdating in the lookup stage. An in-place
            // update keeps the same graph; a full refresh adds the new raw graph as a new
            // persistent graph with the flag false and moves the pointer to it.
            private Graph stopUpdatingAndCreateGraph(final ShareableGraph oldGraph) {
                oldGraph.getPersistentGraph().stopUpdating();

                if (updateResult.getType() == RefreshType.IN_PLACE_PROPERTY_UPDATE) {
                    // we are done
                    return oldGraph.createGraphResult(session);
                } else {
                    // we had a complete graph refresh
                    final PersistentGraph newGraph = instanceManager.addPersistentGraph(updateResult.getGraph(), false);
                    return updatePointer(session, newGraph);
                }
            }

            // Moves the session's graphName to the target snapshot by checking out its creation
            // timestamp, the same checkout used by the public checkout method.
            private Graph updatePointer(final Session session, final PersistentGraph target) {
                final long creationTs = target.getMetaData().getCreationTimestamp();
                ShareableGraph proxyGraph = instanceManager.checkout(session, graphName, creationTs);
                return proxyGraph.createGraphResult(session);
            }
        }).cancelOn(promise)).thenComplete(promise);
    }

    /**
     * Clears the updating flag of a refresh that stopped before its final stage. stopUpdating must
     * run on the synchronized stage, which a rollback is not on, so it is handed to that stage.
     */
    private static void stopUpdatingInSync(ShareableGraph graph) {
        Server.enqueue(new InternalTask<Void>(TaskType.REFRESH_GRAPH_UPDATE_CACHE) {
            @Override
            public Void doCall() {
                graph.getPersistentGraph().stopUpdating();
                return null;
            }
        });
    }

    @Override
    public PgxFuture<Collection<Graph>> getGraphs(String sessionId) {
        // Lists the session's graphs on one request and converts each into a result for that
        // session.
        Request<Collection<Graph>> listSessionGraphs = new FunctionRequest<>(
                sessionId, TaskType.GET_GRAPHS, (session, request) -> getPrivateGraphs(session));
        return Server.enqueue(listSessionGraphs);
    }

    private List<Graph> getPrivateGraphs(Session session) {
        return instanceManager
                .getSessionGraphs(session)
                .stream()
                .map(graph -> graph.createGraphResult(session))
                .collect(Collectors.toList());
    }

    /**
     * One request that turns the config's snapshots into metadata, each carrying a self link.
     */
    @Override
    public synchronized PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(final String sessionId, final GraphConfig config) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_AVAILABLE_SNAPSHOTS,
                (session, request) -> {
                    Deque<PersistentGraph> snapshots = instanceManager.getSnapshots(config);
                    Deque<GraphMetaData> metaList = new ArrayDeque<>(snapshots.size());
                    // Walks the snapshot deque from last to first. loadGraphWithProperties reuses
                    // the last element as the current graph, so that snapshot is listed first.
                    Iterator<PersistentGraph> revIt = snapshots.descendingIterator();
                    while (revIt.hasNext()) {
                        GraphMetaData metadata = revIt.next().getMetaData();
                        // The self link is built from the session's base URI, the config name and
                        // the creation timestamp as text; the links are then set on each metadata
                        // object returned by getMetaData.
                        URI uri = LinkTemplate.SNAPSHOT_SELF.generateLink(session.getBaseUri(), metadata.getConfig().getName(),
                                String.valueOf(metadata.getCreationTimestamp()));
                        List<Link> links = new ArrayList<>();
                        links.add(new Link(LinkRel.SELF, uri));
                        metadata.setLinks(links);
                        metaList.add(metadata);
                    }
                    return metaList;
                }));
    }

    @Override
    public synchronized PgxFuture<Graph> checkout(
            final String sessionId,
            final String graphName,
            final long creationTs
    ) {
        // The instance manager performs the checkout by creation timestamp, and the result is
        // built for the same session.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.CHECKOUT_GRAPH, (session, request) ->
                instanceManager.checkout(session, graphName, creationTs).createGraphResult(session)));
    }

    @Override
    public synchronized PgxFuture<GraphMetaData> getSnapshot(String sessionId, String graphName, long creationTs) {
        // A plain lookup of one snapshot's metadata by graph name and creation timestamp.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_SNAPSHOT, (session, request) ->
                instanceManager.getSnapshot(session, graphName, creationTs)));
    }

    /**
     * Loads a graph for the session, or reuses the newest cached snapshot of the same config. The
     * chain is lookup, read, empower, then wrap. The lookup's ready predicate and the
     * graphsCurrentlyLoading set ensure that only one load per config runs at a time. A waiting
     * load then finds the snapshot the first one added and skips the read.
     */
    @Override
    public synchronized PgxFuture<Graph> loadGraphWithProperties(final String sessionId, final GraphConfig cfg,
                                                                 final String name) {
        final PgxFuture<Graph> promise = new PgxFuture<>();

        Request<LoadGraphContext> lookup = new FunctionRequest<LoadGraphContext>(sessionId, TaskType.LOAD_GRAPH_FIND_LATEST, (session, request) -> {
            assert Server.inSync();
            // The config is marked as loading before anything can fail; the rollback action
            // attached below removes it again if this request is rolled back.
            graphsCurrentlyLoading.add(cfg);
            final LoadGraphContext context = new LoadGraphContext();
            context.sessionId = sessionId;
            final Deque<PersistentGraph> snapshots = instanceManager.getSnapshots(cfg);
            if (snapshots.size() > 0) {
                // The last snapshot in the deque is the one reused; an empty deque leaves graph
                // null, which selects the read path.
                context.graph = snapshots.getLast();
            }
            // Both checks apply only when a new graph would be read. A config with auto refresh is
            // refused unless pgxConfig allows user auto refresh. A requested name that the session
            // already uses gives GRAPH_NAME_TAKEN. Reusing a cached snapshot skips both.
            if (context.graph == null && cfg.getLoading().isAutoRefresh() && !pgxConfig.isAllowUserAutoRefresh()) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_AUTO_REFRESH"));
            } else if (context.graph == null && name != null) {
                ShareableGraph existingGraph = instanceManager.getGraph(session, name, true);
                if (existingGraph != null) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("GRAPH_NAME_TAKEN", name));
                }
            }
            return context;
        }).setIsReadyPredicate((session, request) -> !graphsCurrentlyLoading.contains(cfg))
                .setRollbackAction((session, request) -> graphsCurrentlyLoading.remove(cfg));
        final PgxFuture<LoadGraphContext> data = Server.enqueue(lookup).cancelOn(promise)
                .thenCompose(new Function<LoadGraphContext, PgxFuture<LoadGraphContext>>() {
                    @Override
                    public PgxFuture<LoadGraphContext> apply(final LoadGraphContext context) {
                        // A reused snapshot needs no read; the context moves on with graph set and
                        // rawGraph null.
                        if (context.graph != null) {
                            LOG.debug(Server.LOG_MESSAGE_SKIP_READ_GRAPH);
                            // we don't need to do anything, the graph is already in api
                            return PgxFuture.completedFuture(context);
                        } else {
                            final Request<LoadGraphContext> readGraph = new Request<LoadGraphContext>(context.sessionId, TaskType.READ_GRAPH) {
                                @Override
                                public LoadGraphContext doCall() throws Exception {
                                    assert Server.inPool(PoolType.IO_POOL);
                                    // On a failed read, rollback is called directly before
                                    // rethrowing. It removes the config from the loading set, so
                                    // waiting loads of it can proceed, and closes any raw graph
                                    // already stored.
                                    try {
                                        context.rawGraph = persistenceManager.readGraph(this, cfg);
                                    } catch (Throwable t) {
                                        rollback();
                                        throw t;
                                    }
                                    return context;
                                }

                                @Override
                                protected void rollback() {
                                    graphsCurrentlyLoading.remove(cfg);
                                    context.rollbackRawGraph();
                                }
                            };
                            return Server.enqueue(readGraph).cancelOn(promise);
                        }
                    }
                });

        // Only a freshly read graph is empowered; for a reused snapshot rawGraph is null and this
        // stage is skipped.
        final PgxFuture<LoadGraphContext> empower = data.thenCompose(context -> {
            if (context.rawGraph == null) {
                LOG.debug("we didn't load the graph -> no need to empower");
                return PgxFuture.completedFuture(context);
            } else {
                final Request<LoadGraphContext> addGraph =
                        new Request<LoadGraphContext>(context.sessionId, TaskType.EMPOWER) {
                            @Override
                            public LoadGraphContext doCall() throws Exception {
                                try {
                                    instanceManager.empowerRawGraph(context.rawGraph);
                                } catch (Throwable t) {
                                    rollback();
                                    throw t;
                                }
                                return context;
                            }

                            @Override
                            protected void rollback() {
                                // Same cleanup as the read step, so a failure at either stage
                                // releases waiting loads and frees the raw graph.
                                graphsCurrentlyLoading.remove(cfg);
                                context.rollbackRawGraph();
                            }
                        };
                return Server.enqueue(addGraph).cancelOn(promise);
            }
        });

        return empower.thenCompose(context -> {
            // Final synchronized step. It adds a newly read graph to the cache, or measures the
            // age of the reused one. It then creates the session proxy under the given name,
            // optionally builds a label histogram, and finally releases the config.
            final Request<Graph> wrapGraph = new Request<Graph>(context.sessionId, TaskType.LOAD_GRAPH_UPDATE_CACHE) {
                @Override
                public Graph doCall() throws Exception {
                    assert Server.inSync();
                    PersistentGraph graph = context.graph;
                    long ageMs = 0;
                    if (graph == null) {
                        assert context.rawGraph != null;
                        graph = instanceManager.addPersistentGraph(context.rawGraph, false);
                        if (graph.getConfig().getLoading().isAutoRefresh()) {
                            setupAutoRefresh(graph);
                        }
                    } else {
                        // Age counts from the snapshot's creation request, not its completion.
                        // Example: requested at 1000 ms and reused at 6000 ms gives ageMs 5000. A
                        // freshly read graph keeps 0.
                        ageMs = System.currentTimeMillis() - graph.getMetaData().getCreationRequestTimestamp();
                    }
                    final ShareableGraph proxyGraph = instanceManager.addProxyGraph(session, graph, name);
                    Graph gr = proxyGraph.createGraphResult(session);
                    gr.setAgeMs(ageMs);
                    // The label histogram is generated from the proxy's graph only when the config
                    // asks for it; proxies for reused snapshots get it as well.
                    if (cfg.getLoading().isCreateLabelHistogram()) {
                        LabelHistogram labelHistogram = LabelHistogramGenerator.generate(proxyGraph.get());
                        proxyGraph.setLabelHistogram(labelHistogram);
                    }
                    // The config is released only after the snapshot is in the cache, so a load
                    // waiting on it finds that snapshot in its lookup instead of reading again.
                    graphsCurrentlyLoading.remove(cfg);
                    return gr;
                }

                @Override
                protected void rollback() {
                    graphsCurrentlyLoading.remove(cfg);
                }
            };
            return Server.enqueue(wrapGraph).cancelOn(promise);
        }).thenComplete(promise);
    }

    @Override
    public PgxFuture<GraphConfig> describeGraph(final String sessionId, final GraphLocation location) {
        // Describing a location needs no cached graph; the request simply wraps
        // GraphIo.describeGraph.
        final Request<GraphConfig> request =
                new FunctionRequest<>(sessionId, TaskType.DESCRIBE_GRAPH,
                        (session, req) -> GraphIo.describeGraph(location));
        return Server.enqueue(request);
    }

    @Override
    public PgxFuture<Graph> getGraphResult(
            final String sessionId,
            final String graphName,
            final boolean ignoreNotFound
    ) {
        // A missing graph gives null only when ignoreNotFound allows the lookup to return null. A
        // found graph has a pointer added for this session before its result is built.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_GRAPH_RESULT, (session, graphRequest) -> {
            ShareableGraph graph = instanceManager.getGraph(session, graphName, ignoreNotFound);
            if (graph == null) {
                return null;
            }
            graph.addPointer(session);
            return graph.createGraphResult(session);
        }));
    }


    @Override
    public PgxFuture<Void> storeGraphWithProperties(final String sessionId, final String graphName,
                                                    final GraphConfig config, final boolean overwrite) {
        // Relational configs are stored table by table instead.
        if (config instanceof RelationalGraphConfig) {
            return storeRelationalGraph(sessionId, graphName, (RelationalGraphConfig) config, overwrite);
        }
        // One request pins the graph, the vertex and edge properties listed in the config, and the
        // vertex and edge labels, then hands all of them to the persistence manager to write.
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.STORE_GRAPH, (session, request) -> {
            ShareableGraph graph = instanceManager.pinGraph(session, graphName);
            Collection<CachedProperty> nodeProps =
                    pinProperties(session, graphName, config.getVertexProps(), EntityType.VERTEX);
            Collection<CachedProperty> edgeProps =
                    pinProperties(session, graphName, config.getEdgeProps(), EntityType.EDGE);
            CachedVertexLabels nodeLabels = instanceManager.pinNodeLabels(session, graphName);
            CachedEdgeLabel edgeLabel = instanceManager.pinEdgeLabel(session, graphName);
            persistenceManager.writeGraph(request, graph.get().getGraph(), nodeProps, edgeProps, nodeLabels, edgeLabel,
                    config, overwrite);
        }));
    }

    /**
     * Pins each property named in the configs, in their order, and checks that its cached type
     * equals the type in the config. A mismatch throws PROPERTY_UNEXPECTED_TYPE with the cached
     * name and type, and properties pinned earlier in the loop are not released here. Empty
     * configs give an empty collection.
     */
    private Collection<CachedProperty> pinProperties(Session session, String graphName,
                                                     Collection<GraphPropertyConfig> configs, EntityType entityType) {
        Collection<CachedProperty> props = new ArrayList<>(configs.size());
        for (GraphPropertyConfig given : configs) {
            CachedProperty prop = instanceManager.pinProperty(session, graphName, given.getName(), entityType);
            if (prop.getType() != given.getType()) {
                throw new IllegalArgumentException(ErrorMessages
                        .getMessage("PROPERTY_UNEXPECTED_TYPE", prop.getName(), prop.getType()));
            }
            props.add(prop);
        }
        return props;
    }

    /**
     * Writes every vertex table first, then every edge table, all inside one request. Each table
     * is looked up by name on the pinned graph; each edge table also needs its source and
     * destination vertex tables, looked up by the names its config gives.
     */
    private PgxFuture<Void> storeRelationalGraph(String sessionId, String graphName, RelationalGraphConfig config,
                                                 boolean overwrite) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.STORE_GRAPH, (session, request) -> {
            ShareableGraph graph = instanceManager.pinGraph(session, graphName);
            for (GraphTableConfig tableConfig : config.getVertexTables()) {
                String tableName = tableConfig.getName();
                CachedVertexTable table = graph.getVertexTableByName(tableName);
                Collection<CachedProperty> properties =
                        pinProperties(session, graphName, tableName, tableConfig.getProps(), EntityType.VERTEX);
                CachedVertexLabels vertexLabels = instanceManager.pinVertexLabels(table);
                persistenceManager
                        .writeVertexTable(request, table.get().getVertexTable(), properties, vertexLabels, tableConfig,
                                overwrite);
            }
            for (GraphTableConfig tableConfig : config.getEdgeTables()) {
                String tableName = tableConfig.getName();
                CachedEdgeTable table = graph.getEdgeTableByName(tableName);
                CachedVertexTable sourceTable = graph.getVertexTableByName(tableConfig.getSourceVertexTable());
                CachedVertexTable destinationTable = graph.getVertexTableByName(tableConfig.getDestinationVertexTable());
                Collection<CachedProperty> properties =
                        pinProperties(session, graphName, tableName, tableConfig.getProps(), EntityType.EDGE);
                CachedEdgeLabel edgeLabel = instanceManager.pinEdgeLabel(table);
                persistenceManager.writeEdgeTable(request, sourceTable.get(), destinationTable.get(),
                        table.get().getEdgeTable(), properties, edgeLabel, tableConfig, overwrite);
            }
        }));
    }

    /**
     * Same as the graph-wide overload, but each property is pinned from the named table instead of
     * the whole graph.
     */
    private Collection<CachedProperty> pinProperties(Session session, String graphName, String tableName,
                                                     Collection<GraphPropertyConfig> configs, EntityType entityType) {
        Collection<CachedProperty> props = new ArrayList<>(configs.size());
        for (GraphPropertyConfig given : configs) {
            CachedProperty prop =
                    instanceManager.pinProperty(session, graphName, tableName, given.getName(), entityType);
            if (prop.getType() != given.getType()) {
                throw new IllegalArgumentException(ErrorMessages
                        .getMessage("PROPERTY_UNEXPECTED_TYPE", prop.getName(), prop.getType()));
            }
            props.add(prop);
        }
        return props;
    }

    @Override
    public PgxFuture<Pair<List<DataListener>, List<DataListener>>> createListeners(String sessionId, GraphConfig config,
                                                                                   boolean prepareForRead) {
        // Logs the config at debug level and passes this request to the persistence manager, which
        // returns two lists of data listeners.
        return Server
                .enqueue(new Request<Pair<List<DataListener>, List<DataListener>>>(sessionId,
                        TaskType.CREATE_LISTENERS) {
                    @Override
                    public Pair<List<DataListener>, List<DataListener>> doCall() throws Exception {
                        LOG.debug(config.toString());
                        return persistenceManager.createListeners(this, config, prepareForRead);
                    }
                });
    }

    @Override
    public synchronized PgxFuture<Void> renameGraph(
            final String sessionId,
            final String graphName,
            final String newGraphName
    ) {
        // Renaming is done entirely by the instance manager on one request.
        return Server.enqueue(new ConsumerRequest(
                sessionId,
                TaskType.RENAME_GRAPH,
                (session, request) -> instanceManager.renameGraph(session, graphName, newGraphName)
        ));
    }

    @Override
    public PgxFuture<Void> publish(String sessionId, String graphName, Collection<String> vertexPropNames,
                                   Collection<String> edgePropNames) {
        // Publishing, including the choice of properties, is delegated to the instance manager.
        return Server.enqueue(new ConsumerRequest(
                sessionId,
                TaskType.PUBLISH_GRAPH,
                (session, request) -> instanceManager.publishGraph(session, graphName, vertexPropNames, edgePropNames)
        ));
    }

    @Override
    public PgxFuture<Boolean> isPublished(String sessionId, String graphName) {
        // The lookup passes true to ignore a missing graph, so an unknown name yields false
        // instead of an error.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.IS_GRAPH_PUBLISHED, (session, graphRequest) -> {
            final ShareableGraph graph = instanceManager.getGraph(session, graphName, true);
            if (graph == null) {
                return false;
            } else {
                return graph.isPublished();
            }
        }));
    }

    /**
     * Mutable holder handed from stage to stage of a load. cfg and sessionId identify the load,
     * graph holds a reused cached snapshot, and rawGraph holds a freshly read graph until it
     * enters the cache. Fields are set by earlier stages and read by later ones.
     */
    static final class LoadGraphContext {
        GraphConfig cfg;
        String sessionId;
        PersistentGraph graph;
        RawGraph rawGraph;

        /**
         * Closes everything returned by getGraphWithProperties. When no raw graph was read it does
         * nothing, so any stage's rollback can call it.
         */
        void rollbackRawGraph() {
            if (rawGraph != null) {
                AutoCloseableHelper.closeAll(rawGraph.getGraphWithProperties());
            }
        }
    }
}
