/*
 * Turns graph mutation requests into calls on the runtime mutation routines and wraps each outcome
 * in a RawGraph. Every method takes the DataStructureFactory from the caller's TaskContext. It
 * passes that factory, the graph and, for most methods, its vertex and edge property maps, vertex
 * labels and edge label to one static mutation routine. The result is returned without further
 * changes. The class keeps no state besides its logger, so its methods are independent and can be
 * called in any order. The filter-based subgraph methods call graph.throwIfMultiTable() before
 * doing any other work on the graph.
 */
package oracle.pgx.engine.instance;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.persistence.RawGraph;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.mutation.BipartiteSubgraph;
import oracle.pgx.runtime.mutation.GraphFromTables;
import oracle.pgx.runtime.mutation.Heterogenize;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Simplifier;
import oracle.pgx.runtime.mutation.Sorter;
import oracle.pgx.runtime.mutation.Sparsification;
import oracle.pgx.runtime.mutation.Subgraph;
import oracle.pgx.runtime.mutation.Transposer;
import oracle.pgx.runtime.mutation.Undirect;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mutator {


  private static final Logger LOG = LoggerFactory.getLogger(Mutator.class);

  /**
   * Builds a graph from two name-keyed maps of vertex-table and edge-table descriptions. The
   * RawGraph wraps a GmGraphWithProperties here, not a MutationResult as in most other methods.
   */
  public RawGraph createGraphFromFrames(TaskContext origin, Map<String, GraphFromTables.VertexTableFromTable> vertexTableFromTables, Map<String, GraphFromTables.EdgeTableFromTable> edgeTableFromTables) {
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    GmGraphWithProperties result = GraphFromTables.createGraphFromTables(dataStructureFactory, vertexTableFromTables, edgeTableFromTables);
    return new RawGraph(result);
  }

  public RawGraph sortByDegree(TaskContext origin, GmGraph graph, PropertyMap nodeProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel,
                               boolean ascending, boolean useOutDegree, boolean inPlace) {
    // Sizes are logged before and after the call so the debug log shows the node and edge counts
    // on both sides of the sort.
    LOG.debug("graph size before sorting: N = " + graph.numNodes() + " E = " + graph.numEdges());
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    MutationResult mutationResult = Sorter.sortByDegree(dataStructureFactory, graph, ascending, useOutDegree, inPlace, nodeProps, edgeProps, vertexLabels, edgeLabel);
    LOG.debug("graph size after sorting: N = " + mutationResult.getGraph().numNodes() + " E = " + mutationResult.getGraph().numEdges());
    // When inPlace is true the sorter must hand back the very same graph object it was given. This
    // is only checked when assertions are enabled.
    assert !inPlace || graph == mutationResult.getGraph();
    return new RawGraph(mutationResult);
  }

  /**
   * The MutationStrategy passed through here decides how Undirect builds the result. The before
   * and after debug lines give the node and edge counts on each side.
   */
  public RawGraph createUndirectedGraph(TaskContext origin, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
                                        GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, MutationStrategy mutationStrategy) {
    LOG.debug("graph size before undirect: N = " + graph.numNodes() + " E = " + graph.numEdges());
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    MutationResult mutationResult = Undirect.undirect(dataStructureFactory, graph, mutationStrategy, vertexProps, edgeProps, vertexLabels, edgeLabel);
    LOG.debug("graph size after undirect: N = " + mutationResult.getGraph().numNodes() + " E = " + mutationResult.getGraph().numEdges());
    return new RawGraph(mutationResult);
  }

  /**
   * Heterogenize works on a graph that carries its own properties, so no separate property maps or
   * labels are passed in.
   */
  public RawGraph createHeterogeneousGraph(TaskContext origin, GmGraphWithProperties graphWP, HeterogenizeStrategy heterogenizeStrategy) {
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    GmGraphWithProperties result = Heterogenize.heterogenize(dataStructureFactory, graphWP, heterogenizeStrategy);
    return new RawGraph(result);
  }

  public RawGraph createTransposedGraph(TaskContext origin, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
                                        GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, MutationStrategy mutationStrategy) {
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    MutationResult mutationResult = Transposer.transpose(dataStructureFactory, graph, mutationStrategy, vertexProps, edgeProps, vertexLabels, edgeLabel);
    return new RawGraph(mutationResult);
  }

  public RawGraph simplifyGraph(TaskContext origin, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
                                GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, MutationStrategy mutationStrategy) {
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    final MutationResult mutationResult = Simplifier.simplify(dataStructureFactory, graph, mutationStrategy, vertexProps, edgeProps, vertexLabels, edgeLabel);
    // Same identity rule as for sorting, but the in-place decision comes from
    // mutationStrategy.isInPlace() instead of a boolean argument.
    assert !mutationStrategy.isInPlace() || graph == mutationResult.getGraph();
    return new RawGraph(mutationResult);
  }

  /**
   * The nodeSet is cast to VertexSet before the call. Any other GmCollection kind fails with a
   * ClassCastException before BipartiteSubgraph runs.
   */
  public RawGraph createBipartiteSubgraphFromLeftSet(TaskContext origin, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
                                                     GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, GmCollection nodeSet) {
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    MutationResult mutationResult = BipartiteSubgraph.fromLeftSet(dataStructureFactory, graph, (VertexSet) nodeSet, vertexProps, edgeProps, vertexLabels, edgeLabel);
    return new RawGraph(mutationResult);
  }

  public RawGraph createSparseSubgraph(TaskContext origin, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel,
                                       GmProperty<?> keepCountProperty, GmProperty<?> simRankProperty, List<CachedProperty> cachedProps, boolean useVertexKey) {
    // The asserts compare exact classes, so a subclass of IntegerProperty or DoubleProperty fails
    // them. With assertions disabled, the casts below still throw ClassCastException for a
    // property of an unrelated type.
    assert keepCountProperty.getClass() == IntegerProperty.class;
    IntegerProperty keepCount = (IntegerProperty) keepCountProperty;
    assert simRankProperty.getClass() == DoubleProperty.class;
    DoubleProperty simRank = (DoubleProperty) simRankProperty;
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    MutationResult mutationResult = Sparsification.createSparsifiedSubgraph(dataStructureFactory, graph, keepCount, simRank, useVertexKey, vertexProps, edgeProps, vertexLabels, edgeLabel);
    return new RawGraph(mutationResult);
  }

  public RawGraph createSubgraphFromFilter(TaskContext origin, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
                                           GmStringProperty edgeLabel, GraphFilter graphFilter, List<CachedProperty> cachedVertexProps,
                                           List<CachedProperty> cachedEdgeProps, UdfManager udfManager) {
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    // Runs before the main tables are read, because the filter context below is built only from
    // the main vertex table and main edge table.
    graph.throwIfMultiTable();
    GmVertexTable mainVertexTable = graph.getMainVertexTable();
    GmEdgeTable mainEdgeTable = graph.getMainEdgeTable();
    // The context gathers the main tables, vertex key mapping, cached vertex and edge properties,
    // labels, directedness and UDF manager so that Subgraph can evaluate the filter against this
    // graph.
    PrepareContext context = new JavaPrepareContext(mainVertexTable, mainEdgeTable, graph.getVertexKeyMapping(), cachedVertexProps, cachedEdgeProps, vertexLabels, edgeLabel, graph.isDirected(), udfManager, true);
    MutationResult mutationResult = Subgraph.createSubgraphFromFilter(dataStructureFactory, graph, graphFilter, context, vertexProps, edgeProps, vertexLabels, edgeLabel);
    return new RawGraph(mutationResult);
  }

  /**
   * Builds a subgraph from an already computed result collection rather than by evaluating the
   * filter expression. The filter only selects which kind of collection to expect.
   */
  public RawGraph createSubgraphFromResultSetFilter(TaskContext origin, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel, GraphFilter graphFilter, GmCollection resultSetCollection) {
    assert graphFilter.isResultSetFilter();
    graph.throwIfMultiTable();
    MutationResult mutationResult;
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    // EDGE expects an EdgeCollection and VERTEX expects a VertexCollection; a collection of the
    // other kind fails its cast. Any other filter type throws UnsupportedOperationException, with
    // a message looked up by key that includes the filter.
    switch (graphFilter.getType()) {
      case EDGE:
        mutationResult = Subgraph.createSubgraphFromResultEdgeSetFilter(dataStructureFactory, graph, vertexProps, edgeProps, vertexLabels, edgeLabel,
            (EdgeCollection) resultSetCollection);
        break;
      case VERTEX:
        mutationResult = Subgraph.createSubgraphFromResultVertexSetFilter(dataStructureFactory, graph, vertexProps, edgeProps, vertexLabels, edgeLabel,
            (VertexCollection) resultSetCollection);
        break;
      default:
        throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_SUBGRAPH_FILTER", graphFilter));
    }
    return new RawGraph(mutationResult);
  }
}
