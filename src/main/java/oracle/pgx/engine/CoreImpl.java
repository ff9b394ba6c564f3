/*
 * Serves as the engine's facade: it extends Server, hands the persistence, instance, invocation
 * and execution managers and the configuration to that superclass, and offers sessions, frames,
 * graph loading and mutation, compiled analyses, collections, maps, properties, scalars, topology
 * lookups, PGQL and machine-learning models. Apart from getBaseUrl, each method forwards its
 * arguments to one of thirteen injected delegates, directly or through another overload of itself.
 * All but removeSession return the delegate's PgxFuture unchanged, so the real work and any error
 * show up in that future. Beyond the delegate references the class keeps no state, and only
 * session creation and destruction are synchronized on the instance.
 */
package oracle.pgx.engine;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.Operation;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.beta.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.CoreAnalysisApi;
import oracle.pgx.api.internal.CoreCollectionApi;
import oracle.pgx.api.internal.CoreGraphMutationsApi;
import oracle.pgx.api.internal.CoreGraphPropertyApi;
import oracle.pgx.api.internal.CoreGraphTopologyApi;
import oracle.pgx.api.internal.CoreMapApi;
import oracle.pgx.api.internal.CoreMlLibApi;
import oracle.pgx.api.internal.CorePgqlApi;
import oracle.pgx.api.internal.CoreProxyApi;
import oracle.pgx.api.internal.CoreScalarApi;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.EdgeLabel;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.api.internal.VertexLabels;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.Either;
import oracle.pgx.common.Pair;
import oracle.pgx.common.Self;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.internal.PgqlOption;
import oracle.pgx.engine.exec.ExecutionManager;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.invocation.InvocationManager;
import oracle.pgx.engine.persistence.PersistenceManager;
import oracle.pgx.loaders.location.GraphLocation;

/**
 * The PGX engine, implementing the core components.
 */
public final class CoreImpl extends Server {

    /**
     * Handles the session lifecycle and per-session execution environment calls. The field is
     * typed as the concrete class rather than an interface, so the injector must supply that class
     * or a subclass of it.
     */
    @Inject private CoreSessionImpl coreSessionApi;
    /**
     * Serves preloading, listener creation, graph load, store and destroy, snapshots, checkout,
     * refresh, renaming and graph publishing. Several graph-derivation calls that sit beside them
     * go to the mutations delegate instead.
     */
    @Inject private CoreGraphPersistenceImpl coreGraphPersistenceApi;
    /**
     * Receives every call under the frame heading, from loading row frames through destroying
     * them.
     */
    @Inject private CoreFrameImpl coreFrameApi;
    /**
     * Handles graph construction from frames, degree sorting, derived copies and subgraphs,
     * clones, and both building from and adding to change sets.
     */
    @Inject private CoreGraphMutationsApi coreGraphMutationsApi;
    /**
     * Owns compiled analysis programs: compiling, listing, describing, running and destroying
     * them.
     */
    @Inject private CoreAnalysisApi coreAnalysisApi;
    /**
     * Produces component and path proxies. Collection, map and property proxies come from their
     * own delegates.
     */
    @Inject private CoreProxyApi coreProxyApi;
    @Inject private CoreCollectionApi coreCollectionApi;
    /**
     * Also supplies map proxies, even though getMapProxy sits under the collections heading.
     */
    @Inject private CoreMapApi coreMapApi;
    /**
     * Besides property values and labels, this delegate also answers property proxy requests and
     * per-property publishing.
     */
    @Inject private CoreGraphPropertyApi coreGraphPropertyApi;
    @Inject private CoreScalarApi coreScalarApi;
    @Inject private CoreGraphTopologyApi coreGraphTopologyApi;
    @Inject private CorePgqlApi corePgqlApi;
    @Inject private CoreMlLibApi coreMlLibApi;

    /**
     * The managers and configuration arrive through constructor injection and go straight to
     * Server. The delegate fields above are filled by field injection, which under JSR-330 happens
     * only after this constructor returns, so nothing here may use them.
     */
    @Inject
    public CoreImpl(
            PersistenceManager persistenceManager,
            InstanceManager instanceManager,
            InvocationManager invocationManager,
            ExecutionManager executionManager,
            PgxConfig pgxConfig
    ) {
        super(persistenceManager, instanceManager, invocationManager, executionManager, pgxConfig);
    }

    /**
     * Reads a static constant and no injected field, so it works even before field injection has
     * finished.
     */
    public final String getBaseUrl() {
        return Pgx.EMBEDDED_URL;
    }

    @Override
    public PgxFuture<Void> preload(GraphConfig cfg) {
        // Only the configuration is given here; naming and publishing are left to the delegate's
        // single-argument overload.
        return coreGraphPersistenceApi.preload(cfg);
    }

    @Override
    public PgxFuture<Void> preload(GraphConfig cfg, String name, boolean publish) {
        // Passes the name and the publish flag through unchanged, together with the configuration.
        return coreGraphPersistenceApi.preload(cfg, name, publish);
    }

    @Override
    protected void removeSession(Session session) {
        // Overrides the protected hook declared in Server and returns nothing. Unlike
        // createSession and destroySession it takes no lock on this instance, so it can run at the
        // same time as either of them.
        coreSessionApi.removeSession(session);
    }

    public synchronized PgxFuture<String> createSession(String source, Long idleTimeout, Long taskTimeout, TimeUnit unit, URI baseURI) {
        // Synchronized on this instance together with destroySession, so the two never enter the
        // session delegate at the same time. The lock is released as soon as the delegate returns
        // its future, so any work that future finishes later runs outside it. Both timeouts are
        // boxed Longs and travel untouched with their unit.
        return coreSessionApi.createSession(source, idleTimeout, taskTimeout, unit, baseURI);
    }

    @Override
    public synchronized PgxFuture<Void> destroySession(String sessionId) {
        // Shares the instance lock with createSession, so a session being created and one being
        // destroyed reach the delegate one after the other.
        return coreSessionApi.destroySession(sessionId);
    }

    public PgxFuture<Object> getExecutionEnvironment(String sessionId, PoolType poolType, ExecutionEnvironmentField field) {
        // Reads one setting of one pool. The result is a plain Object whose runtime type depends
        // on field, so callers must cast it.
        return coreSessionApi.getExecutionEnvironment(sessionId, poolType, field);
    }

    public PgxFuture<Void> updateExecutionEnvironment(String sessionId, PoolType poolType, ExecutionEnvironmentField field, Object value) {
        // value is an Object and is not checked here against the field's type; any such check
        // happens in the delegate.
        return coreSessionApi.updateExecutionEnvironment(sessionId, poolType, field, value);
    }

    public PgxFuture<Pair<List<DataListener>, List<DataListener>>> createListeners(
            String sessionId,
            GraphConfig config,
            boolean prepareForRead
    ) {
        // The future yields a pair of listener lists. Which element of the pair serves which role
        // is fixed by the delegate, and prepareForRead is passed on as given.
        return coreGraphPersistenceApi.createListeners(sessionId, config, prepareForRead);
    }

    //--------------    Frame api    -----------------------//

    public PgxFuture<FrameMetaData> loadRowFrame(String sessionId, GraphTableConfig config) {
        // Loads a frame from a table configuration; the future yields frame metadata, not the
        // frame's rows.
        return coreFrameApi.loadRowFrame(sessionId, config);
    }

    public PgxFuture<Void> storeFrame(String sessionId, String frameUid, GraphTableConfig config, boolean overwrite) {
        // overwrite is forwarded unchanged; whether an existing target is replaced or rejected is
        // the delegate's decision.
        return coreFrameApi.storeFrame(sessionId, frameUid, config, overwrite);
    }

    public PgxFuture<FrameMetaData> selectFrame(String sessionId, String frameId, LinkedHashMap<String, String> columnMapping, boolean inPlace) {
        // Because the parameter type is LinkedHashMap, the delegate sees the mapping entries in
        // the order they were inserted.
        return coreFrameApi.selectFrame(sessionId, frameId, columnMapping, inPlace);
    }

    public PgxFuture<FrameMetaData> flattenFrame(String sessionId, String frameId, boolean inPlace, String[] columns) {
        // columns is an array handed over as the same reference, without copying.
        return coreFrameApi.flattenFrame(sessionId, frameId, inPlace, columns);
    }

    public PgxFuture<FrameMetaData> frameHead(String sessionId, String frameId, long numRows, boolean inPlace) {
        // frameHead and frameTail take identical arguments and differ only in which delegate
        // method they reach. numRows is forwarded with no range check here.
        return coreFrameApi.frameHead(sessionId, frameId, numRows, inPlace);
    }

    public PgxFuture<FrameMetaData> frameTail(String sessionId, String frameId, long numRows, boolean inPlace) {
        return coreFrameApi.frameTail(sessionId, frameId, numRows, inPlace);
    }

    public PgxFuture<Long> frameCount(String sessionId, String frameId) {
        return coreFrameApi.frameCount(sessionId, frameId);
    }

    public PgxFuture<String> printFrame(String sessionId, String frameId, long numResults, long from, boolean truncate, String lineSeparator) {
        // The future yields the rendered text as one String. numResults, from, truncate and
        // lineSeparator are all forwarded without checks.
        return coreFrameApi.printFrame(sessionId, frameId, numResults, from, truncate, lineSeparator);
    }

    public PgxFuture<PgqlResultSetProxy> frameToPgqlResultSet(String sessionId, String frameId) {
        // Yields the same PgqlResultSetProxy type that queryPgql returns, so a frame and a query
        // result share one result interface.
        return coreFrameApi.frameToPgqlResultSet(sessionId, frameId);
    }

    public PgxFuture<Void> destroyFrame(String sessionId, String frameUid, boolean ignoreNotFound) {
        // ignoreNotFound is forwarded as is; the same flag appears on the graph, analysis,
        // collection, map, scalar and model destroy calls below.
        return coreFrameApi.destroyFrame(sessionId, frameUid, ignoreNotFound);
    }

    //--------------    Graph mutations api    -----------------------//

    public PgxFuture<Graph> createGraphFromFrames(String sessionId, GraphFrameDeclaration declaration) {
        // Building a graph from frames goes to the mutations delegate, not the frame delegate.
        return coreGraphMutationsApi.createGraphFromFrames(sessionId, declaration);
    }

    //--------------    Graph persistence api    -----------------------//

    public PgxFuture<Graph> loadGraphWithProperties(String sessionId, GraphConfig config, String name) {
        // The future yields a Graph handle; later calls in this class refer to graphs by session
        // id and graph name.
        return coreGraphPersistenceApi.loadGraphWithProperties(sessionId, config, name);
    }

    public PgxFuture<GraphConfig> describeGraph(String sessionId, GraphLocation location) {
        // Takes a location instead of a configuration and yields a GraphConfig, the same type
        // loadGraphWithProperties accepts.
        return coreGraphPersistenceApi.describeGraph(sessionId, location);
    }

    public PgxFuture<Graph> getGraphResult(String sessionId, String graphName, boolean ignoreNotFound) {
        return coreGraphPersistenceApi.getGraphResult(sessionId, graphName, ignoreNotFound);
    }

    public PgxFuture<Void> storeGraphWithProperties(String sessionId, String graphName, GraphConfig targetConfig, boolean overwrite) {
        // targetConfig and overwrite are forwarded together with the graph name.
        return coreGraphPersistenceApi.storeGraphWithProperties(sessionId, graphName, targetConfig, overwrite);
    }

    public PgxFuture<Void> destroyGraphWithProperties(String sessionId, String graphName, boolean ignoreNotFound, PgxGraph.Retention retention) {
        // retention is forwarded alongside ignoreNotFound; this class interprets neither of them.
        return coreGraphPersistenceApi.destroyGraphWithProperties(sessionId, graphName, ignoreNotFound, retention);
    }

    public PgxFuture<Boolean> isFresh(String sessionId, String graphName) {
        return coreGraphPersistenceApi.isFresh(sessionId, graphName);
    }

    public PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(String sessionId, GraphConfig config) {
        // Snapshots come back as a Deque of metadata; its order is whatever the delegate produces.
        return coreGraphPersistenceApi.getAvailableSnapshots(sessionId, config);
    }

    public PgxFuture<Graph> checkout(String sessionId, String graphName, long creationTs) {
        // checkout and getSnapshot both pick a snapshot by its creationTs value. checkout yields a
        // Graph handle, while getSnapshot yields only metadata.
        return coreGraphPersistenceApi.checkout(sessionId, graphName, creationTs);
    }

    public PgxFuture<GraphMetaData> getSnapshot(String sessionId, String graphName, long creationTs) {
        return coreGraphPersistenceApi.getSnapshot(sessionId, graphName, creationTs);
    }

    public PgxFuture<Graph> refresh(String sessionId, String graphName, boolean blockIfFull) {
        // blockIfFull is forwarded untouched to the persistence delegate.
        return coreGraphPersistenceApi.refresh(sessionId, graphName, blockIfFull);
    }

    public PgxFuture<Collection<Graph>> getGraphs(String sessionId) {
        return coreGraphPersistenceApi.getGraphs(sessionId);
    }

    public PgxFuture<Graph> sortByDegree(
            String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, boolean ascending,
            boolean useOutDegree, boolean inPlace, String newGraphName
    ) {
        // Although this method sits under the persistence heading, it and the graph-derivation
        // calls down to addChanges all go to the mutations delegate. Both inPlace and newGraphName
        // are forwarded as given.
        return coreGraphMutationsApi.sortByDegree(sessionId, graphName, nodePropNames, edgePropNames, ascending, useOutDegree, inPlace, newGraphName);
    }

    public PgxFuture<Graph> createUndirectedGraph(String sessionId, String graphName, MutationStrategy mutationStrategy) {
        // createUndirectedGraph, createTransposedGraph and simplifyGraph take a MutationStrategy,
        // while createHeterogeneousGraph takes a HeterogenizeStrategy instead.
        return coreGraphMutationsApi.createUndirectedGraph(sessionId, graphName, mutationStrategy);
    }

    public PgxFuture<Graph> createHeterogeneousGraph(String sessionId, String graphName, HeterogenizeStrategy heterogenizeStrategy) {
        return coreGraphMutationsApi.createHeterogeneousGraph(sessionId, graphName, heterogenizeStrategy);
    }

    public PgxFuture<Graph> createTransposedGraph(String sessionId, String graphName, MutationStrategy mutationStrategy) {
        return coreGraphMutationsApi.createTransposedGraph(sessionId, graphName, mutationStrategy);
    }

    public PgxFuture<Graph> simplifyGraph(String sessionId, String graphName, MutationStrategy mutationStrategy) {
        return coreGraphMutationsApi.simplifyGraph(sessionId, graphName, mutationStrategy);
    }

    public PgxFuture<Graph> createBipartiteSubgraphFromLeftSet(
            String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, String nodeSetName,
            String newGraphName, String isLeftPropName
    ) {
        // Arguments are forwarded in declaration order. Because several of them are Strings,
        // swapping nodeSetName, newGraphName and isLeftPropName would still compile, so keep this
        // order when editing.
        return coreGraphMutationsApi.createBipartiteSubgraphFromLeftSet(
                sessionId,
                graphName,
                nodePropNames,
                edgePropNames,
                nodeSetName,
                newGraphName,
                isLeftPropName
        );
    }

    public PgxFuture<Graph> createBipartiteSubgraphFromInDegree(
            String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, String newGraphName,
            String isLeftPropName, boolean inPlace
    ) {
        // Unlike the left-set variant, this one takes no set name and adds inPlace last; its
        // String arguments must also stay in order.
        return coreGraphMutationsApi.createBipartiteSubgraphFromInDegree(
                sessionId,
                graphName,
                nodePropNames,
                edgePropNames,
                newGraphName,
                isLeftPropName,
                inPlace
        );
    }

    public PgxFuture<Graph> createSubgraphFromFilter(
            String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, GraphFilter graphFilter,
            String newGraphName
    ) {
        // graphFilter is handed over as is; no filter is evaluated in this class.
        return coreGraphMutationsApi.createSubgraphFromFilter(sessionId, graphName, nodePropNames, edgePropNames, graphFilter, newGraphName);
    }

    public PgxFuture<Graph> cloneGraph(String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, String newGraphName) {
        return coreGraphMutationsApi.cloneGraph(sessionId, graphName, nodePropNames, edgePropNames, newGraphName);
    }

    public PgxFuture<Graph> createSparsifiedSubgraph(
            String sessionId, String graphName, Collection<String> nodePropNames, Collection<String> edgePropNames, double e,
            String newGraphName
    ) {
        // e is a double forwarded with no range check here.
        return coreGraphMutationsApi.createSparsifiedSubgraph(sessionId, graphName, nodePropNames, edgePropNames, e, newGraphName);
    }

    public PgxFuture<Graph> buildGraph(String sessionId, String graphName, String changeSetName, IdType vertexIdType,
                                       Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes,
                                       String newGraphName, GraphBuilderConfig config) {
        // vertexIdType and the two property-type maps travel together with changeSetName and
        // config; the future yields the built graph.
        return coreGraphMutationsApi.buildGraph(sessionId, graphName, changeSetName, vertexIdType, vertexPropertyTypes, edgePropertyTypes, newGraphName, config);
    }

    public <VID> PgxFuture<Void> addChanges(String sessionId, String changeSetName, List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges,
                                            List<ChangeTrackingMap.ChangeSetEntry<Long, EdgeChanges>> edgeChanges, String graphName,
                                            OnAddExistingElement addExistingVertexPolicy, OnAddExistingElement addExistingEdgePolicy,
                                            IdGenerationStrategy vertexIdGenerationStrategy, IdGenerationStrategy edgeIdGenerationStrategy) {
        // VID is the key type of the vertex change entries, while edge change entries are always
        // keyed by Long. The existing-element policies and the id generation strategies are given
        // separately for vertices and for edges.
        return coreGraphMutationsApi.addChanges(sessionId, changeSetName, vertexChanges, edgeChanges, graphName, addExistingVertexPolicy, addExistingEdgePolicy, vertexIdGenerationStrategy, edgeIdGenerationStrategy);
    }

    public PgxFuture<CompilationResult> createAnalysis(
            String sessionId, String code, boolean parallel, List<GmCompilerOptimization> disabledOptimizations, boolean verbose,
            boolean overwrite
    ) {
        // The future yields a CompilationResult for the given code string. disabledOptimizations,
        // verbose and overwrite are forwarded as given.
        return coreAnalysisApi.createAnalysis(sessionId, code, parallel, disabledOptimizations, verbose, overwrite);
    }

    public PgxFuture<Set<String>> getAvailableAnalysisIds(String sessionId) {
        // getAvailableAnalysisIds yields only the ids, while getAvailableAnalyses yields full
        // metadata for each analysis.
        return coreAnalysisApi.getAvailableAnalysisIds(sessionId);
    }

    public PgxFuture<Collection<CompiledProgramMetaData>> getAvailableAnalyses(String sessionId) {
        return coreAnalysisApi.getAvailableAnalyses(sessionId);
    }

    public PgxFuture<CompiledProgramMetaData> getAnalysisMetaData(String sessionId, String analysisId) {
        return coreAnalysisApi.getAnalysisMetaData(sessionId, analysisId);
    }

    public <T> PgxFuture<AnalysisResult<T>> runAnalysis(String sessionId, String analysisName, Argument[] args, Class<T> expectedReturnType, WorkloadCharacteristicSet additionalWorkloadCharacteristics) {
        // expectedReturnType fixes T for the AnalysisResult. args is an array passed by reference,
        // and additionalWorkloadCharacteristics travels with it unchanged.
        return coreAnalysisApi.runAnalysis(sessionId, analysisName, args, expectedReturnType, additionalWorkloadCharacteristics);
    }

    public PgxFuture<Void> destroyAnalysis(String sessionId, String analysisName, boolean ignoreNotFound) {
        return coreAnalysisApi.destroyAnalysis(sessionId, analysisName, ignoreNotFound);
    }

    //--------------    Collections api    -----------------------//

    public PgxFuture<CollectionProxy> getCollectionProxy(String sessionId, String collectionName) {
        // Looks a collection up by name; the component variants below instead address a collection
        // by namespace plus a numeric id.
        return coreCollectionApi.getCollectionProxy(sessionId, collectionName);
    }

    public PgxFuture<CollectionProxy> getComponentCollectionProxy(String sessionId, String collectionNamespace, long id) {
        return coreCollectionApi.getComponentCollectionProxy(sessionId, collectionNamespace, id);
    }

    public PgxFuture<CollectionInfo> createCollectionFromComponent(String sessionId, String name, long id, String newName) {
        // Yields CollectionInfo rather than a proxy.
        return coreCollectionApi.createCollectionFromComponent(sessionId, name, id, newName);
    }

    public <E> PgxFuture<Boolean> containsElement(String sessionId, String collectionName, E element) {
        // E has no bound, so the element's type is not checked at compile time against what the
        // collection holds.
        return coreCollectionApi.containsElement(sessionId, collectionName, element);
    }

    public <E> PgxFuture<Boolean> containsElementWrappedCollection(String sessionId, String collectionNamespace, long id, E element) {
        return coreCollectionApi.containsElementWrappedCollection(sessionId, collectionNamespace, id, element);
    }

    public PgxFuture<Collection<CollectionInfo>> getCollections(String sessionId, String graphName) {
        return coreCollectionApi.getCollections(sessionId, graphName);
    }

    public PgxFuture<CollectionInfo> getCollection(String sessionId, String collectionName, String graphName) {
        return coreCollectionApi.getCollection(sessionId, collectionName, graphName);
    }

    public <K, V> PgxFuture<MapProxy<K, V>> getMapProxy(String sessionId, String mapName) {
        // K and V are chosen by the caller; nothing in this method checks them against the map's
        // stored key and value types.
        return coreMapApi.getMapProxy(sessionId, mapName);
    }

    public <T> PgxFuture<PropertyProxy<T>> getPropertyProxy(String sessionId, String graphName, String propertyName, EntityType entityType, boolean labelFlag) {
        // Routed to the property delegate rather than the proxy delegate; labelFlag is forwarded
        // as is.
        return coreGraphPropertyApi.getPropertyProxy(sessionId, graphName, propertyName, entityType, labelFlag);
    }

    public PgxFuture<ComponentsProxy> getComponentsProxy(String sessionId, String graphName, String propertyName, long numComponents) {
        return coreProxyApi.getComponentsProxy(sessionId, graphName, propertyName, numComponents);
    }

    public PgxFuture<PathProxy> getPathProxy(String sessionId, String graphName, Object src, Object dst, String costName, String parentName, String parentEdgeName) {
        // src and dst are typed Object, so their key type is not checked here.
        return coreProxyApi.getPathProxy(sessionId, graphName, src, dst, costName, parentName, parentEdgeName);
    }

    public PgxFuture<PathProxy> getPathProxy(String sessionId, String graphName, String nodeSeqName, String edgeSeqName) {
        // This overload takes two names instead of endpoints and a cost name.
        return coreProxyApi.getPathProxy(sessionId, graphName, nodeSeqName, edgeSeqName);
    }

    public PgxFuture<AllPathsProxy> getAllPathsProxy(String sessionId, String graphName, Object src, String costName, String distName, String parentName, String parentEdgeName) {
        // Takes only a source and adds distName compared with getPathProxy; it yields an
        // AllPathsProxy.
        return coreProxyApi.getAllPathsProxy(sessionId, graphName, src, costName, distName, parentName, parentEdgeName);
    }

    public PgxFuture<CollectionInfo> createCollection(String sessionId, String graphName, CollectionType type, EntityType elementType, String collectionName) {
        // Graph-bound overload whose elements are graph entities of the given EntityType. The next
        // overload has no graph and describes its content by a PropertyType.
        return coreCollectionApi.createCollection(sessionId, graphName, type, elementType, collectionName);
    }

    public PgxFuture<CollectionInfo> createCollection(String sessionId, CollectionType type, PropertyType contentType, String collectionName) {
        return coreCollectionApi.createCollection(sessionId, type, contentType, collectionName);
    }

    @Override
    public PgxFuture<CollectionInfo> createCollectionFromFilter(String sessionId, String graphName, CollectionType type, GraphFilter filter, String collectionName) {
        return coreCollectionApi.createCollectionFromFilter(sessionId, graphName, type, filter, collectionName);
    }

    public PgxFuture<CollectionInfo> cloneCollection(String sessionId, String collectionName, String name) {
        // cloneCollection and toMutableCollection take the same arguments and both yield
        // CollectionInfo.
        return coreCollectionApi.cloneCollection(sessionId, collectionName, name);
    }

    public PgxFuture<CollectionInfo> toMutableCollection(String sessionId, String collectionName, String name) {
        return coreCollectionApi.toMutableCollection(sessionId, collectionName, name);
    }

    public PgxFuture<Boolean> isCollectionMutable(String sessionId, String collectionName) {
        return coreCollectionApi.isCollectionMutable(sessionId, collectionName);
    }

    public <E> PgxFuture<String> addAllToCollection(String sessionId, String collectionName, Collection<E> source) {
        // addAllToCollection, removeAllFromCollection and clearCollection yield a String from the
        // delegate rather than Void, and this class passes it back without reading it.
        return coreCollectionApi.addAllToCollection(sessionId, collectionName, source);
    }

    public <E> PgxFuture<String> removeAllFromCollection(String sessionId, String collectionName, Collection<E> source) {
        return coreCollectionApi.removeAllFromCollection(sessionId, collectionName, source);
    }

    public PgxFuture<String> clearCollection(String sessionId, String collectionName) {
        return coreCollectionApi.clearCollection(sessionId, collectionName);
    }

    @Override
    public PgxFuture<Void> destroyCollection(String sessionId, String collectionName, boolean ignoreNotFound) {
        return coreCollectionApi.destroyCollection(sessionId, collectionName, ignoreNotFound);
    }

    public PgxFuture<Void> destroyWrappedCollection(String sessionId, String collectionNamespace, boolean ignoreNotFound) {
        // Addresses a whole namespace rather than a single collection name.
        return coreCollectionApi.destroyWrappedCollection(sessionId, collectionNamespace, ignoreNotFound);
    }

    //--------------    Map api    -----------------------//

    public PgxFuture<Self> createMap(String sessionId, String graphName, PropertyType keyType, PropertyType valType, String mapName) {
        // Graph-bound map creation yields Self, while the graph-less overload below yields
        // MapInfo.
        return coreMapApi.createMap(sessionId, graphName, keyType, valType, mapName);
    }

    public PgxFuture<MapInfo> createMap(String sessionId, PropertyType keyType, PropertyType valType, String mapName) {
        return coreMapApi.createMap(sessionId, keyType, valType, mapName);
    }

    public PgxFuture<Void> extractTopKFromMap(String sessionId, String mapName, String collectionName, int k) {
        // k is an int forwarded without a check, and the future carries no value.
        return coreMapApi.extractTopKFromMap(sessionId, mapName, collectionName, k);
    }

    public PgxFuture<Boolean> removeMapEntry(String sessionId, String mapName, Object key) {
        return coreMapApi.removeMapEntry(sessionId, mapName, key);
    }

    public PgxFuture<Object> setMapEntry(String sessionId, String mapName, Object key, Object value) {
        // key and value are untyped Objects; the Object the delegate yields is passed back without
        // being read.
        return coreMapApi.setMapEntry(sessionId, mapName, key, value);
    }

    public PgxFuture<Void> destroyMap(String sessionId, String mapName, boolean ignoreNotFound) {
        return coreMapApi.destroyMap(sessionId, mapName, ignoreNotFound);
    }

    //--------------    Property api    -----------------------//

    public PgxFuture<PropertyValue> getPropertyValue(String sessionId, String graphName, String propertyName, EntityType entityType, Object key) {
        // key is an Object, so no id type is enforced here; entityType tells the delegate which
        // kind of entity to look up.
        return coreGraphPropertyApi.getPropertyValue(sessionId, graphName, propertyName, entityType, key);
    }

    public PgxFuture<Property> createProperty(String sessionId, String graphName, EntityType entityType, PropertyType type, int dimension, String propertyName, boolean hardName) {
        // dimension and hardName are forwarded with the rest, and dimension is not validated here.
        return coreGraphPropertyApi.createProperty(sessionId, graphName, entityType, type, dimension, propertyName, hardName);
    }

    public PgxFuture<Property> cloneProperty(String sessionId, String graphName, String propertyName, EntityType entityType, String name) {
        return coreGraphPropertyApi.cloneProperty(sessionId, graphName, propertyName, entityType, name);
    }

    public <V> PgxFuture<Void> setProperty(String sessionId, String graphName, String propertyName, EntityType entityType, Map<Object, V> values, V defaultValue) {
        // values is keyed by Object, and defaultValue shares the type V of its values.
        return coreGraphPropertyApi.setProperty(sessionId, graphName, propertyName, entityType, values, defaultValue);
    }

    public <V> PgxFuture<Void> fillProperty(String sessionId, String graphName, String propertyName, V value, EntityType entityType) {
        // The argument order differs from setProperty: value comes before entityType.
        return coreGraphPropertyApi.fillProperty(sessionId, graphName, propertyName, value, entityType);
    }

    public PgxFuture<List<Property>> expand(String sessionId, String graphName, String propertyName, EntityType entityType, String namePrefix) {
        // expand yields a list of properties from one, and combine yields one property from a list
        // of names.
        return coreGraphPropertyApi.expand(sessionId, graphName, propertyName, entityType, namePrefix);
    }

    public PgxFuture<Property> combine(String sessionId, String graphName, EntityType type, List<String> propertyNames, String name) {
        return coreGraphPropertyApi.combine(sessionId, graphName, type, propertyNames, name);
    }

    public PgxFuture<Void> renameProperty(String sessionId, String graphName, String propertyName, EntityType entityType, String newName) {
        return coreGraphPropertyApi.renameProperty(sessionId, graphName, propertyName, entityType, newName);
    }

    @Override
    public PgxFuture<Void> destroyProperty(String sessionId, String graphName, String propertyName, EntityType entityType, boolean ignoreNotFound) {
        return coreGraphPropertyApi.destroyProperty(sessionId, graphName, propertyName, entityType, ignoreNotFound);
    }

    public PgxFuture<VertexLabels> getVertexLabels(String sessionId, String graphName, Object key) {
        // A vertex yields VertexLabels, while an edge yields a single EdgeLabel.
        return coreGraphPropertyApi.getVertexLabels(sessionId, graphName, key);
    }

    public PgxFuture<EdgeLabel> getEdgeLabel(String sessionId, String graphName, Object key) {
        return coreGraphPropertyApi.getEdgeLabel(sessionId, graphName, key);
    }

    //--------------    Scalar api    -----------------------//

    public PgxFuture<Self> createScalar(String sessionId, String graphName, PropertyType type, int dimension, String name) {
        // dimension is forwarded just as in createProperty; the future yields Self.
        return coreScalarApi.createScalar(sessionId, graphName, type, dimension, name);
    }

    public <V> PgxFuture<Void> setScalarValue(String sessionId, String scalarName, V value) {
        // V is caller-chosen in both setScalarValue and getScalarValue, and no type check happens
        // in this class.
        return coreScalarApi.setScalarValue(sessionId, scalarName, value);
    }

    public <V> PgxFuture<ScalarValue<V>> getScalarValue(String sessionId, String scalarName) {
        return coreScalarApi.getScalarValue(sessionId, scalarName);
    }

    public PgxFuture<Void> destroyScalar(String sessionId, String scalarName, boolean ignoreNotFound) {
        return coreScalarApi.destroyScalar(sessionId, scalarName, ignoreNotFound);
    }

    //--------------    Graph topology api    -----------------------//

    public PgxFuture<Object> getRandomEntity(String sessionId, String graphName, EntityType entityType) {
        // The result is an Object whose concrete type depends on entityType and on the delegate.
        return coreGraphTopologyApi.getRandomEntity(sessionId, graphName, entityType);
    }

    public PgxFuture<Either<Collection<Vertex>, Iterable<Object>>> getNeighbors(String sessionId, String graphName, Object node, Direction direction, IdType vertexIdType) {
        // The Either holds either a collection of Vertex handles or an Iterable of raw Objects;
        // which side is filled is decided by the delegate.
        return coreGraphTopologyApi.getNeighbors(sessionId, graphName, node, direction, vertexIdType);
    }

    public PgxFuture<Either<Collection<Edge>, PrimitiveIterator.OfLong>> getEdges(String sessionId, String graphName, Object node, Direction direction) {
        // Has the same Either shape as getNeighbors, holding edge handles or a primitive long
        // iterator, but takes no vertexIdType.
        return coreGraphTopologyApi.getEdges(sessionId, graphName, node, direction);
    }

    public PgxFuture<Long> getEdgeCount(String sessionId, String graphName, Object node, Direction direction) {
        return coreGraphTopologyApi.getEdgeCount(sessionId, graphName, node, direction);
    }

    public PgxFuture<Vertex> getVertexFromEdge(String sessionId, String graphName, Object key, Direction direction) {
        return coreGraphTopologyApi.getVertexFromEdge(sessionId, graphName, key, direction);
    }

    public PgxFuture<Boolean> exists(String sessionId, String graphName, EntityType entityType, IdType idType, Object key) {
        // exists and getEntity take the same five arguments; one yields a Boolean, the other the
        // entity as an Object.
        return coreGraphTopologyApi.exists(sessionId, graphName, entityType, idType, key);
    }

    public PgxFuture<Object> getEntity(String sessionId, String graphName, EntityType entityType, IdType idType, Object key) {
        return coreGraphTopologyApi.getEntity(sessionId, graphName, entityType, idType, key);
    }

    //--------------    Pgql api    -----------------------//

    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String graphName, String pgqlString, PatternMatchingSemantic patternMatchingSemantic) {

        // Turns the optional semantic into option-list form: a non-null value becomes a
        // one-element immutable list and null becomes an empty immutable list. So the list
        // overload never receives null from this path. A bare null literal as the fourth argument
        // matches both this overload and the list one and does not compile, so such a call needs a
        // cast.
        final List<PgqlOption> pgqlOptions;
        if (patternMatchingSemantic != null) {
            pgqlOptions = Collections.singletonList(
                    new PgqlOption.PgqlPatternMatchingSemanticOption(patternMatchingSemantic));
        } else {
            pgqlOptions = Collections.emptyList();
        }
        // pgqlOptions is typed List<PgqlOption>, so this call resolves to the list overload below
        // rather than back into this method.
        return queryPgql(sessionId, graphName, pgqlString, pgqlOptions);
    }

    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String graphName, String pgqlString, List<PgqlOption> pgqlOptions) {
        // The parameter is reassigned with the result of getClientPgqlOptionsNoDefaults before it
        // reaches the PGQL delegate. The graph-less overload does the same through a separate
        // final local.
        pgqlOptions = PgqlOption.getClientPgqlOptionsNoDefaults(pgqlOptions);

        return corePgqlApi.queryPgql(sessionId, graphName, pgqlString, pgqlOptions);
    }

    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String pgqlString) {
        // The null literal matches only the three-argument list overload, so no options are given
        // and null itself is passed to getClientPgqlOptionsNoDefaults.
        return queryPgql(sessionId, pgqlString, null);
    }

    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String pgqlString, List<PgqlOption> pgqlOptions) {
        final List<PgqlOption> finalPgqlOptions = PgqlOption.getClientPgqlOptionsNoDefaults(pgqlOptions);

        return corePgqlApi.queryPgql(sessionId, pgqlString, finalPgqlOptions);
    }

    public PgxFuture<Operation> explainPgql(String sessionId, String graphName, String pgqlString) {
        // explainPgql and preparePgql accept no options; only the queryPgql overloads filter them.
        return corePgqlApi.explainPgql(sessionId, graphName, pgqlString);
    }

    public PgxFuture<Operation> explainPgql(String sessionId, String pgqlString) {
        return corePgqlApi.explainPgql(sessionId, pgqlString);
    }

    public PgxFuture<PgqlResultSetProxy> executePreparedStatement(String sessionId, String graphName, String preparedStatementId, BindValue[] bindValues) {
        // bindValues is an array forwarded by reference, together with the graph name and the
        // prepared statement id.
        return corePgqlApi.executePreparedStatement(sessionId, graphName, preparedStatementId, bindValues);
    }

    public PgxFuture<PreparedStatementProxy> preparePgql(String sessionId, String graphName, String pgqlString) {
        return corePgqlApi.preparePgql(sessionId, graphName, pgqlString);
    }

    public PgxFuture<PreparedStatementProxy> preparePgql(String sessionId, String pgqlString) {
        return corePgqlApi.preparePgql(sessionId, pgqlString);
    }

    public PgxFuture<PgqlResultSetProxy> getPgqlResultSet(String sessionId, String resultSetId) {
        return corePgqlApi.getPgqlResultSet(sessionId, resultSetId);
    }

    public PgxFuture<FrameMetaData> createFrameFromPgqlResult(String sessionId, String resultSetId) {
        // Turns a stored result set, addressed by id, into a frame and yields its metadata.
        return corePgqlApi.createFrameFromPgqlResult(sessionId, resultSetId);
    }

    public PgxFuture<Void> destroyPgqlResultSet(String sessionId, String resultSetId) {
        // Result sets and prepared statements are destroyed by id and, unlike most destroy calls
        // here, take no ignoreNotFound flag.
        return corePgqlApi.destroyPgqlResultSet(sessionId, resultSetId);
    }

    public PgxFuture<Void> destroyPreparedStatement(String sessionId, String preparedStatementId) {
        return corePgqlApi.destroyPreparedStatement(sessionId, preparedStatementId);
    }

    public PgxFuture<Void> renameGraph(String sessionId, String graphName, String newGraphName) {
        // Renaming, publishing and the publish check of a whole graph go to the persistence
        // delegate; publishing a single property goes to the property delegate below.
        return coreGraphPersistenceApi.renameGraph(sessionId, graphName, newGraphName);
    }

    public PgxFuture<Void> publish(String sessionId, String graphName, Collection<String> vertexPropNames, Collection<String> edgePropNames) {
        // vertexPropNames and edgePropNames are forwarded together with the graph name.
        return coreGraphPersistenceApi.publish(sessionId, graphName, vertexPropNames, edgePropNames);
    }

    public PgxFuture<Boolean> isPublished(String sessionId, String graphName) {
        return coreGraphPersistenceApi.isPublished(sessionId, graphName);
    }

    public PgxFuture<Void> publishProperty(String sessionId, String graphName, String propertyName, EntityType entityType) {
        return coreGraphPropertyApi.publishProperty(sessionId, graphName, propertyName, entityType);
    }

    public PgxFuture<Boolean> isPropertyPublished(String sessionId, String graphName, String propertyName, EntityType entityType) {
        return coreGraphPropertyApi.isPropertyPublished(sessionId, graphName, propertyName, entityType);
    }

    //--------------    ML api    -----------------------//

    public PgxFuture<Pg2vecModelMetadata> loadPg2vecModel(String sessionId, String path) {
        // Every model call goes to the ML delegate; both model families load from a path string
        // and yield their own metadata type.
        return coreMlLibApi.loadPg2vecModel(sessionId, path);
    }

    public PgxFuture<Pg2vecModelMetadata> createPg2vecModel(String sessionId, Pg2vecModelMetadata unregisteredModelMetadata) {
        // Takes metadata for a model not yet registered and yields metadata back.
        return coreMlLibApi.createPg2vecModel(sessionId, unregisteredModelMetadata);
    }

    public PgxFuture<Double> fitPg2vecModel(String sessionId, String modelName, String graphName, String graphletIdPropertyType) {
        // Fitting yields a Double from the delegate; graphletIdPropertyType is a String and is
        // forwarded as is.
        return coreMlLibApi.fitPg2vecModel(sessionId, modelName, graphName, graphletIdPropertyType);
    }

    public PgxFuture<FrameMetaData> computeSimilarsPg2vecModel(String sessionId, String modelName, String graphletId, int k) {
        // The single and batched similarity queries share k and differ in taking one graphlet id
        // or a list of them; both yield frame metadata.
        return coreMlLibApi.computeSimilarsPg2vecModel(sessionId, modelName, graphletId, k);
    }

    public PgxFuture<FrameMetaData> computeSimilarsBatchedPg2vecModel(String sessionId, String modelName, List<String> graphletIds, int k) {
        return coreMlLibApi.computeSimilarsBatchedPg2vecModel(sessionId, modelName, graphletIds, k);
    }

    public PgxFuture<FrameMetaData> inferGraphletVectorPg2vecModel(String sessionId, String modelName, String graphletName, String graphletIdPropertyType) {
        return coreMlLibApi.inferGraphletVectorPg2vecModel(sessionId, modelName, graphletName, graphletIdPropertyType);
    }

    public PgxFuture<FrameMetaData> inferGraphletVectorBatchedPg2vecModel(String sessionId, String modelName, String graphletName, String graphletIdPropertyType) {
        // The batched infer variant takes exactly the same arguments as the single one; only the
        // delegate method differs.
        return coreMlLibApi.inferGraphletVectorBatchedPg2vecModel(sessionId, modelName, graphletName, graphletIdPropertyType);
    }

    public PgxFuture<FrameMetaData> getTrainedGraphletVectorsPg2vecModel(String sessionId, String modelName) {
        return coreMlLibApi.getTrainedGraphletVectorsPg2vecModel(sessionId, modelName);
    }

    public PgxFuture<DeepWalkModelMetadata> createDeepWalkModel(String sessionId, DeepWalkModelMetadata unregisteredModelMetadata) {
        return coreMlLibApi.createDeepWalkModel(sessionId, unregisteredModelMetadata);
    }

    public PgxFuture<Double> fitDeepWalkModel(String sessionId, String modelName, String graphName) {
        // Fitting this model family takes only a graph name, with no graphlet property argument.
        return coreMlLibApi.fitDeepWalkModel(sessionId, modelName, graphName);
    }

    public PgxFuture<FrameMetaData> computeSimilarsDeepWalkModel(String sessionId, String modelName, String vertexId, int k) {
        return coreMlLibApi.computeSimilarsDeepWalkModel(sessionId, modelName, vertexId, k);
    }

    public PgxFuture<FrameMetaData> computeSimilarsBatchedDeepWalkModel(String sessionId, String modelName, List<String> vertexIds, int k) {
        // Like the pg2vec pair, the single and batched calls differ only in taking one vertex id
        // or a list of them.
        return coreMlLibApi.computeSimilarsBatchedDeepWalkModel(sessionId, modelName, vertexIds, k);
    }

    public PgxFuture<FrameMetaData> getTrainedVertexVectorsDeepWalkModel(String sessionId, String modelName) {
        return coreMlLibApi.getTrainedVertexVectorsDeepWalkModel(sessionId, modelName);
    }

    public PgxFuture<DeepWalkModelMetadata> loadDeepWalkModel(String sessionId, String path) {
        return coreMlLibApi.loadDeepWalkModel(sessionId, path);
    }

    public PgxFuture<Void> storeModel(String sessionId, String modelName, String path) {
        // storeModel serves models of either family, addressed by name.
        return coreMlLibApi.storeModel(sessionId, modelName, path);
    }

    public PgxFuture<Void> destroyMlModel(String sessionId, String modelName, boolean ignoreNotFound) {
        // Like storeModel, this destroy call is not tied to one model family.
        return coreMlLibApi.destroyMlModel(sessionId, modelName, ignoreNotFound);
    }
}
