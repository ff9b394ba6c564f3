/*
 * Operations that derive a graph from existing data; all of them except addChanges yield a Graph
 * handle. A graph can be built from frame declarations, reordered by degree, or made undirected,
 * heterogeneous, transposed or simplified. Other calls cut bipartite or filtered subgraphs, clone,
 * or sparsify. addChanges records vertex and edge change entries, with per-kind policies for
 * existing elements and id generation, into a change set named changeSetName. buildGraph takes
 * that change set by the same name.
 */
package oracle.pgx.api.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.beta.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;

/** Core operations that derive new graphs from existing graphs, frames or change sets. */
public interface CoreGraphMutationsApi {

    PgxFuture<Graph> createGraphFromFrames(String sessionId, GraphFrameDeclaration declaration);

    /**
     * nodePropNames and edgePropNames select the properties carried into the result. inPlace and
     * newGraphName choose between reordering the given graph and naming a new one.
     */
    PgxFuture<Graph> sortByDegree(String sessionId, String graphName, Collection<String> nodePropNames,
            Collection<String> edgePropNames, boolean ascending, boolean useOutDegree, boolean inPlace,
            String newGraphName);

    /**
     * The undirected, transposed and simplified variants share one MutationStrategy parameter.
     */
    PgxFuture<Graph> createUndirectedGraph(String sessionId, String graphName, MutationStrategy mutationStrategy);

    PgxFuture<Graph> createHeterogeneousGraph(String sessionId, String graphName,
            HeterogenizeStrategy heterogenizeStrategy);

    PgxFuture<Graph> createTransposedGraph(String sessionId, String graphName, MutationStrategy mutationStrategy);

    PgxFuture<Graph> simplifyGraph(String sessionId, String graphName, MutationStrategy mutationStrategy);

    /**
     * The left side is the vertex collection named by nodeSetName. isLeftPropName names the vertex
     * property that records each vertex's side.
     */
    PgxFuture<Graph> createBipartiteSubgraphFromLeftSet(String sessionId, String graphName,
            Collection<String> nodePropNames, Collection<String> edgePropNames, String nodeSetName,
            String newGraphName, String isLeftPropName);

    /**
     * Here the left side is decided from in-degree rather than from a given vertex set.
     */
    PgxFuture<Graph> createBipartiteSubgraphFromInDegree(String sessionId, String graphName,
            Collection<String> nodePropNames, Collection<String> edgePropNames, String newGraphName,
            String isLeftPropName, boolean inPlace);

    /**
     * Takes the same GraphFilter kinds as createCollectionFromFilter, including result-set
     * filters.
     */
    PgxFuture<Graph> createSubgraphFromFilter(String sessionId, String graphName, Collection<String> nodePropNames,
            Collection<String> edgePropNames, GraphFilter graphFilter, String newGraphName);

    PgxFuture<Graph> cloneGraph(String sessionId, String graphName, Collection<String> nodePropNames,
            Collection<String> edgePropNames, String newGraphName);

    PgxFuture<Graph> createSparsifiedSubgraph(String sessionId, String graphName, Collection<String> nodePropNames,
            Collection<String> edgePropNames, double e, String newGraphName);

    /**
     * vertexIdType types the vertex ids in the change set. The two maps declare property types for
     * the vertex and edge properties of the built graph.
     */
    PgxFuture<Graph> buildGraph(String sessionId, String graphName, String changeSetName, IdType vertexIdType,
            Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes,
            String newGraphName, GraphBuilderConfig config);

    <VID> PgxFuture<Void> addChanges(String sessionId, String changeSetName,
            List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges,
            List<ChangeTrackingMap.ChangeSetEntry<Long, EdgeChanges>> edgeChanges, String graphName,
            OnAddExistingElement addExistingVertexPolicy, OnAddExistingElement addExistingEdgePolicy,
            IdGenerationStrategy vertexIdGenerationStrategy, IdGenerationStrategy edgeIdGenerationStrategy);
}
