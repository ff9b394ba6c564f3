package oracle.pgx.runtime.mutation;

import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Reverses every edge of a graph; self and multiple edges are kept as the strategy says.
 */
public final class Transposer {

  private Transposer() {
  }

  public static MutationResult transpose(DataStructureFactory factory, GmGraph graph, MutationStrategy strategy,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel) {
    MutationSupport.Edges edges = new MutationSupport.Edges(strategy.isKeepSelfEdges(), strategy.isKeepMultiEdges(),
        graph.isDirected());
    for (int v = 0; v < graph.numVertices(); v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        edges.add(graph.nodeIdx(e), v, e);
      }
    }
    return MutationSupport.build(factory, graph, graph.isDirected(), null, edges, true, strategy.isInPlace(),
        vertexProps, edgeProps, vertexLabels, edgeLabel);
  }
}
