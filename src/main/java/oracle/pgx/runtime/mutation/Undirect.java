package oracle.pgx.runtime.mutation;

import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Makes the undirected version of a graph: each edge is kept once, stored from its smaller to its
 * larger vertex id; an edge u-v and an edge v-u are multiple edges.
 */
public final class Undirect {

  private Undirect() {
  }

  public static MutationResult undirect(DataStructureFactory factory, GmGraph graph, MutationStrategy strategy,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel) {
    MutationSupport.Edges edges =
        new MutationSupport.Edges(strategy.isKeepSelfEdges(), strategy.isKeepMultiEdges(), false);
    for (int v = 0; v < graph.numVertices(); v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        int d = graph.nodeIdx(e);
        edges.add(Math.min(v, d), Math.max(v, d), e);
      }
    }
    return MutationSupport.build(factory, graph, false, null, edges, true, strategy.isInPlace(), vertexProps,
        edgeProps, vertexLabels, edgeLabel);
  }
}
