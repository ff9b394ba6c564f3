package oracle.pgx.runtime.mutation;

import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Drops self edges and multiple edges (keeping the one with the smallest edge id) unless the
 * strategy keeps them; a strategy keeping both (clone) copies the graph.
 */
public final class Simplifier {

  private Simplifier() {
  }

  public static MutationResult simplify(DataStructureFactory factory, GmGraph graph, MutationStrategy strategy,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel) {
    MutationSupport.Edges edges = new MutationSupport.Edges(strategy.isKeepSelfEdges(), strategy.isKeepMultiEdges(),
        graph.isDirected());
    for (int v = 0; v < graph.numVertices(); v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        edges.add(v, graph.nodeIdx(e), e);
      }
    }
    return MutationSupport.build(factory, graph, graph.isDirected(), null, edges, true, strategy.isInPlace(),
        vertexProps, edgeProps, vertexLabels, edgeLabel);
  }
}
