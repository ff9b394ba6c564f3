/*
 * Graph mutations are run by queuing tasks on the server and chaining them as futures. Most
 * operations run two tasks in order: the first asks the mutation manager to build a new shareable
 * graph from a source graph, and the second, an ADD_GLOBAL_GRAPH task, registers that graph and
 * returns a session-level Graph result. Because the second task is chained with thenCompose, it is
 * queued only after the first task succeeds. The bipartite and sparsified operations also create
 * temporary vertex properties, edge properties or vertex sets on the source graph and destroy them
 * once the new graph is built. Values needed by a later task are passed between tasks in holder
 * objects.
 */
package oracle.pgx.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.beta.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.api.internal.BuiltinAlgorithms;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.CoreGraphMutationsApi;
import oracle.pgx.api.internal.CoreGraphPropertyApi;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.Properties;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.MutableString;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.Self;
import oracle.pgx.common.mutations.CloneStrategy;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.MutationManager;
import oracle.pgx.engine.instance.ShareableGraph;

public class CoreGraphMutationsImpl implements CoreGraphMutationsApi {

    /**
     * Builds new graphs (sorted, undirected, transposed, filtered, sparsified, built from change
     * sets) and registers most of them globally.
     */
    private final MutationManager mutationManager;
    /**
     * Looks up source graphs and adds, fills and destroys the temporary vertex properties used on
     * them.
     */
    private final InstanceManager instanceManager;
    /**
     * Creates and destroys the temporary node and edge properties needed by sparsification.
     */
    private final CoreGraphPropertyApi coreGraphPropertyApi;
    /**
     * Used to build and destroy the temporary vertex set for the in-degree bipartite split and to
     * run the builtin sparsification algorithm.
     */
    private final Core core;

    @Inject
    public CoreGraphMutationsImpl(MutationManager mutationManager, InstanceManager instanceManager, CoreGraphPropertyApi coreGraphPropertyApi,
            Core core) {
        this.mutationManager = mutationManager;
        this.instanceManager = instanceManager;
        this.coreGraphPropertyApi = coreGraphPropertyApi;
        this.core = core;
    }

    @Override
    public PgxFuture<Graph> createGraphFromFrames(String sessionId, GraphFrameDeclaration declaration) {
        // The declaration is passed unchanged to the mutation manager, and the graph it produces
        // is registered only once the first task has finished.
        return Server.enqueue(new FunctionRequest<ShareableGraph>(sessionId, TaskType.CREATE_GRAPH_FROM_FRAMES, (session, request) -> mutationManager.createGraphFromFrames(request, session, declaration)))
                .thenCompose((shareableGraph) -> Server.enqueue(new FunctionRequest<>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> mutationManager.addGlobalGraph(session, shareableGraph))));
    }

    @Override
    public synchronized PgxFuture<Graph> sortByDegree(
            String sessionId,
            String graphName,
            Collection<String> nodePropNames,
            Collection<String> edgePropNames,
            boolean ascending,
            boolean useOutDegree,
            boolean inPlace,
            String newGraphName
    ) {
        // All sorting options, including inPlace and newGraphName, are passed unchanged to the
        // mutation manager. This method only orders the two tasks.
        return Server.enqueue(new FunctionRequest<ShareableGraph>(sessionId, TaskType.SORT_GRAPH_BY_DEGREE, (session, request) -> mutationManager.sortByDegree(
                request, session, graphName, nodePropNames, edgePropNames, ascending, useOutDegree, inPlace, newGraphName)))
            .thenCompose(shareableGraph -> Server.enqueue(new FunctionRequest<Graph>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> mutationManager.addGlobalGraph(session, shareableGraph))));
    }

    @Override
    public synchronized PgxFuture<Graph> createUndirectedGraph(String sessionId, String graphName, MutationStrategy mutationStrategy) {
        return Server.enqueue(new FunctionRequest<ShareableGraph>(sessionId, TaskType.UNDIRECT_GRAPH, (session, request) -> mutationManager.createUndirectedGraph(request, session, graphName, mutationStrategy)))
            .thenCompose(shareableGraph -> Server.enqueue(new FunctionRequest<Graph>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> mutationManager.addGlobalGraph(session, shareableGraph))));
    }

    @Override
    public synchronized PgxFuture<Graph> createHeterogeneousGraph(String sessionId, String graphName, HeterogenizeStrategy heterogenizeStrategy) {
        return Server.enqueue(new FunctionRequest<ShareableGraph>(sessionId, TaskType.HETEROGENIZE_GRAPH, (session, request) -> mutationManager.createHeterogeneousGraph(request, session, graphName, heterogenizeStrategy)))
                .thenCompose(shareableGraph -> Server.enqueue(new FunctionRequest<Graph>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> mutationManager.addGlobalGraph(session, shareableGraph))));
    }

    @Override
    public synchronized PgxFuture<Graph> createTransposedGraph(String sessionId, String graphName, MutationStrategy mutationStrategy) {

        // The first task returns only a flag, so this holder carries the chosen graph into the
        // second task.
        ObjectHolder<ShareableGraph> graphHolder = new ObjectHolder<>();
        return Server.enqueue(new FunctionRequest<Boolean>(sessionId, TaskType.TRANSPOSE_GRAPH, (session, request) -> {
            ShareableGraph currentGraph = instanceManager.getGraph(session, graphName);

            // A transpose is built only for a directed graph that has at least one vertex or edge.
            // For example, a directed graph with 5 vertices and 0 edges is transposed, while an
            // undirected graph or a graph with 0 vertices and 0 edges is returned as it is, and
            // mutationStrategy is not used.
            if (currentGraph.getMetaData().isDirected() && (currentGraph.getMetaData().getNumEdges() != 0 || currentGraph.getMetaData().getNumVertices() != 0)) {
                graphHolder.set(mutationManager.createTransposedGraph(request, session, graphName, mutationStrategy));
                return true;
            } else {
                graphHolder.set(currentGraph);
                return false;
            }
        })).thenCompose(graphWasUpdated -> Server.enqueue(new FunctionRequest<>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> {
            // Only a newly built transpose is registered as a global graph. An unchanged graph is
            // wrapped for the session through createGraphResult.
            if (graphWasUpdated) {
                return mutationManager.addGlobalGraph(session, graphHolder.get());
            } else {
                return graphHolder.get().createGraphResult(session);
            }
        })));
    }

    @Override
    public PgxFuture<Graph> simplifyGraph(String sessionId, String graphName, MutationStrategy mutationStrategy) {
        // The simplification rules come entirely from mutationStrategy, which the mutation manager
        // applies.
        return Server.enqueue(new FunctionRequest<ShareableGraph>(sessionId, TaskType.SIMPLIFY_GRAPH, (session, request) -> mutationManager.simplifyGraph(request, session, graphName, mutationStrategy)))
                .thenCompose(shareableGraph -> Server.enqueue(new FunctionRequest<Graph>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> mutationManager.addGlobalGraph(session, shareableGraph))));
    }

    @Override
    public synchronized PgxFuture<Graph> createBipartiteSubgraphFromLeftSet(String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, String nodeSetName, String newGraphName, String isLeftPropName) {

        // Carries the name of the temporary boolean marker property from the build task to the
        // cleanup task.
        ObjectHolder<String> propNameHolder = new ObjectHolder<>();
        return Server.<ShareableGraph>enqueue(new Request<ShareableGraph>(sessionId, TaskType.BIPARTITE_SUBGRAPH) {
            @Override
            public ShareableGraph doCall() {
                // The name is read back from the created property rather than taken from
                // isLeftPropName, and this returned name is the one used for every later fill,
                // copy and destroy step.
                String isLeftPropNameInternal = instanceManager.addProperty(session, graphName, EntityType.VERTEX, PropertyType.BOOLEAN, 0, isLeftPropName, true).getName();
                assert isLeftPropNameInternal != null;
                propNameHolder.set(isLeftPropNameInternal);
                Collection<String> nodePropNamesInternal;
                // Properties.ALL and Properties.NONE are compared by identity. ALL already copies
                // the new marker, and NONE becomes a list holding only the marker. Any other list
                // is copied before the marker is appended, so the caller's collection is left
                // unchanged. For example, ["weight"] becomes ["weight", marker].
                if (nodePropNames == Properties.ALL) {
                    nodePropNamesInternal = Properties.ALL;
                } else if (nodePropNames == Properties.NONE) {
                    nodePropNamesInternal = Collections.singletonList(isLeftPropNameInternal);
                } else {
                    assert nodePropNames != null;
                    nodePropNamesInternal = new LinkedList<>(nodePropNames);
                    nodePropNamesInternal.add(isLeftPropNameInternal);
                }
                // The marker must be filled from the node set before the subgraph is built, so
                // that true or false is copied into the new graph for each vertex. If either step
                // fails, the temporary marker is dropped from the source graph here, because the
                // cleanup in the next task will not run.
                try {
                    instanceManager.fillNodePropertyWithNodeSet(session, graphName, nodeSetName, isLeftPropNameInternal);
                    return mutationManager.createBipartiteSubgraphFromLeftSet(this, session, graphName, nodePropNamesInternal, edgePropNames, nodeSetName, newGraphName);
                } catch (RuntimeException e) {
                    instanceManager.destroyProperty(session, graphName, isLeftPropNameInternal, EntityType.VERTEX, false);
                    throw e;
                }
            }
        }).thenCompose(shareableGraph -> Server.enqueue(new FunctionRequest<Graph>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> {
            // After registration the marker is moved to the front of the vertex property map. For
            // example, {a, b, marker} becomes {marker, a, b}, and the other properties keep their
            // order through LinkedHashMap.
            Graph graph = mutationManager.addGlobalGraph(session, shareableGraph);
            try {
                Map<String, Property> propertyMap = graph.getVertexProperties();
                Property property = propertyMap.remove(propNameHolder.get());
                assert property != null;
                LinkedHashMap<String,Property> newPropertyMap = new LinkedHashMap<>();
                newPropertyMap.put(propNameHolder.get(),property);
                newPropertyMap.putAll(propertyMap);
                graph.setVertexProperties(newPropertyMap);
                return graph;
            }
            finally {
                // Runs whether the reordering succeeds or throws, so the marker property is always
                // removed from the source graph once this block is reached.
                instanceManager.destroyProperty(session, graphName, propNameHolder.get(), EntityType.VERTEX, false);
            }
        })));
    }

    @Override
    public PgxFuture<Graph> createBipartiteSubgraphFromInDegree(String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, String newGraphName, String isLeftPropName, boolean inPlace) {

        // The rejection is returned as a failed future rather than thrown, so callers see it the
        // same way as other failures.
        if (inPlace) {
            return PgxFuture.exceptionallyCompletedFuture(new UnsupportedOperationException(("inPlace = true not supported")));
        }
        // The left set is every vertex with no incoming edges. It is built as a temporary vertex
        // set and destroyed once the subgraph is built or has failed. If the set itself cannot be
        // built, there is nothing to destroy.
        GraphFilter filter = new VertexFilter("vertex.inDegree() = 0");
        // The filtered set is created first, and its id is used as the nodeSetName for the
        // left-set method. On failure, destruction of the set is started but not waited on, and
        // the original error is passed on. On success, the returned future completes with the
        // bipartite graph only after the set has been destroyed.
        return core.createCollectionFromFilter(sessionId, graphName, CollectionType.SET, filter, null).thenApply(Self::getId).thenCompose(collectionName ->
                createBipartiteSubgraphFromLeftSet(sessionId, graphName, nodePropNames, edgePropNames, collectionName, newGraphName, isLeftPropName).whenComplete((bipartite, error) -> {
                    if (error != null) {
                        core.destroyCollection(sessionId, collectionName, false);
                    }
                }).thenCompose(bipartite ->
                    core.destroyCollection(sessionId, collectionName, false).thenApply(v ->
                    bipartite)));
    }

    @Override
    public PgxFuture<Graph> createSubgraphFromFilter(String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, GraphFilter graphFilter, String newGraphName) {

        // Both property lists and the filter are passed unchanged, and the mutation manager
        // selects the vertices and edges that the filter keeps.
        return Server.enqueue(new FunctionRequest<ShareableGraph>(sessionId, TaskType.FILTERED_SUBGRAPH, (session, request) -> mutationManager.createSubgraphFromFilter(request, session, graphName, nodePropNames, edgePropNames, graphFilter, newGraphName)))
                .thenCompose(shareableGraph -> Server
                        .enqueue(new FunctionRequest<Graph>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> mutationManager.addGlobalGraph(session, shareableGraph))));
    }

    @Override
    public synchronized PgxFuture<Graph> cloneGraph(String sessionId, String graphName, final Collection<String> nodePropNames, final Collection<String> edgePropNames, String newGraphName) {
        // Cloning reuses the simplify path with a CloneStrategy that carries the property lists
        // and the new name, so a clone is built and registered in the same way as a simplified
        // graph.
        return Server.enqueue(
            new FunctionRequest<ShareableGraph>(sessionId, TaskType.CLONE_GRAPH, (session, request) -> mutationManager
                    .simplifyGraph(request, session, graphName, new CloneStrategy(nodePropNames, edgePropNames, newGraphName))))
            .thenCompose(shareableGraph -> Server
                    .enqueue(new FunctionRequest<Graph>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> mutationManager.addGlobalGraph(session, shareableGraph))));
    }

    @Override
    public PgxFuture<Graph> createSparsifiedSubgraph(String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, double e, String newGraphName) {
        // The coefficient must lie within [0, 1], so 0 and 1 are accepted and 1.5 or -0.1 are
        // rejected. This check throws directly instead of returning a failed future.
        if (e < 0 || e > 1.0) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_SPARSIFICATION_COEFFICIENT"));
        }
        // Returned to the caller at once and completed by thenComplete at the end of the chain,
        // which also runs the property cleanup.
        PgxFuture<Graph> promise = new PgxFuture<>();
        // The three holders record the names of the temporary properties as each one is created,
        // so that the later steps and the final cleanup can refer to them.
        MutableString keepCountNameHolder = new MutableString();
        MutableString simRankNameHolder = new MutableString();
        MutableString indexNameHolder = new MutableString();
        coreGraphPropertyApi.createNodeProperty(sessionId, graphName,PropertyType.INTEGER, null)
            .thenCompose(keepCount -> {
                keepCountNameHolder.set(keepCount.getName());
                return coreGraphPropertyApi.createEdgeProperty(sessionId, graphName,PropertyType.DOUBLE, null);
            }) // Step 1: Create the node and edge properties necessary.

            .thenCompose(simRank -> {
                simRankNameHolder.set(simRank.getName());
                // The algorithm receives the coefficient and the names of both temporary
                // properties. It runs only after both properties exist, because it is chained
                // after their creation.
                return new BuiltinAlgorithms(core).pgxBuiltinS8Sparsification(sessionId, graphName, e, keepCountNameHolder.get(), simRank.getName());
            }) // Step 2: Calculate SimRank.
            
            .thenCompose(arg -> coreGraphPropertyApi.createEdgeProperty(sessionId, graphName, PropertyType.INTEGER, null))
            // Step 3: Create the edge property that holds the simRank index.

            .thenCompose(new Function<Property,CompletableFuture<Graph>>() {
                @Override
                public CompletableFuture<Graph> apply(Property index) {
                    // The index name is stored before the subgraph task is queued, so the result
                    // filter and the cleanup can both see it.
                    indexNameHolder.set(index.getName());
                    return Server.<ShareableGraph>enqueue(new Request<ShareableGraph>(sessionId, TaskType.SPARSIFIED_SUBGRAPH) {

                                @Override
                                public ShareableGraph doCall() {
                                    // The names are read inside the task because the anonymous
                                    // request runs later, after the earlier steps have set them.
                                    String keepCountName = keepCountNameHolder.get();
                                    String simRankName = simRankNameHolder.get();
                                    // Index the simrank property
                                    instanceManager.getSemiSortedEdgePropertyIndex(this, session, graphName, simRankName, index.getName());

                                    // Create the sparsified subgraph
                                    return mutationManager.createSparsifiedSubgraph(this, session, graphName, nodePropNames, edgePropNames, keepCountName, simRankName, newGraphName);
                                }
                            }).thenCompose(shareableGraph -> Server.enqueue(new FunctionRequest<>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> {
                                // register the graph globally and drop the temporary properties from the result
                                Graph graph = mutationManager.addGlobalGraph(session, shareableGraph);
                                // Only when every property is copied do the temporary properties
                                // show up in the result. They are then removed from the returned
                                // Graph's property maps. When an explicit list is passed, nothing
                                // is removed here.
                                if (nodePropNames == Properties.ALL) {
                                    Property removed = graph.getVertexProperties().remove(keepCountNameHolder.get());
                                    assert removed != null;
                                }
                                // Both temporary edge properties, the SimRank values and their
                                // index, are removed only under Properties.ALL for edges.
                                if (edgePropNames == Properties.ALL) {
                                    Property removed = graph.getEdgeProperties().remove(simRankNameHolder.get());
                                    assert removed != null;
                                    removed = graph.getEdgeProperties().remove(indexNameHolder.get());
                                    assert removed != null;
                                }
                                return graph;
                            }))
                    );
                }
            }).thenComplete(promise, () -> {
                // All three temporary properties are destroyed on the source graph through the
                // property API, with no entity type given.
                coreGraphPropertyApi.destroyProperty(sessionId, graphName, keepCountNameHolder.get(), null,false);
                coreGraphPropertyApi.destroyProperty(sessionId, graphName, simRankNameHolder.get(), null,false);
                coreGraphPropertyApi.destroyProperty(sessionId, graphName, indexNameHolder.get(), null,false);
            });
        return promise;
    }

    @Override
    public PgxFuture<Graph> buildGraph(String sessionId, String graphName, String changeSetName, IdType vertexIdType,
                      Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes,
                      String newGraphName, GraphBuilderConfig config) {
        // This is the future handed to the caller. Both queued task futures are tied to it through
        // cancelOn, and the chain completes it through thenComplete.
        PgxFuture<Graph> completionPromise = new PgxFuture<>();
        PgxFuture<MutationManager.GraphsHolder> mutationFuture = Server.enqueue(
            new FunctionRequest<MutationManager.GraphsHolder>(sessionId, TaskType.BUILD_GRAPH, (session, request) -> mutationManager
                .createGraphFromChanges(
                    request,
                    session,
                    graphName,
                    vertexIdType,
                    vertexPropertyTypes,
                    edgePropertyTypes,
                    changeSetName,
                    newGraphName,
                    config
                )
            )
        ).cancelOn(completionPromise);
        // The second task registers the built graph with the instance manager directly, under the
        // shareable graph's own name, instead of going through the mutation manager. It then
        // returns the session result for that same graph.
        return mutationFuture.thenCompose(graphsHolder -> {
            PgxFuture<Graph> future =
                Server.enqueue(
                    new FunctionRequest<>(sessionId, TaskType.ADD_GLOBAL_GRAPH, (session, request) -> {
                        instanceManager.addGlobalGraph(
                            graphsHolder.getShareableGraph().getName(),
                            graphsHolder.getShareableGraph()
                        );
                        return graphsHolder.getShareableGraph().createGraphResult(session);
                    }
                ));
            // The registration future is tied to the caller's promise in the same way as the build
            // future.
            return future.cancelOn(completionPromise);
        }).thenComplete(completionPromise);
    }

    @Override
    public <VID> PgxFuture<Void> addChanges(
            String sessionId,
            String changeSetName,
            List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges,
            List<ChangeTrackingMap.ChangeSetEntry<Long, EdgeChanges>> edgeChanges,
            String graphName,
            OnAddExistingElement addExistingVertexPolicy,
            OnAddExistingElement addExistingEdgePolicy,
            IdGenerationStrategy vertexIdGenerationStrategy,
            IdGenerationStrategy edgeIdGenerationStrategy
            ) {
        // A single task forwards every change list, policy and id strategy to the mutation manager
        // for the named change set. No graph is built here.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.ADD_CHANGES, (session, request) -> {
            mutationManager.addChanges(
                session,
                changeSetName,
                vertexChanges,
                edgeChanges,
                graphName,
                addExistingVertexPolicy,
                addExistingEdgePolicy,
                vertexIdGenerationStrategy,
                edgeIdGenerationStrategy
            );
            // The task's result type is Void, so null is the only value it can return.
            return null;
        }));
    }

}
