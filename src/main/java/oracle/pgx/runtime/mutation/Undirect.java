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
    return MutationSupport.mapEdges(factory, graph, strategy, false,
        (edges, s, d, e) -> edges.add(Math.min(s, d), Math.max(s, d), e), vertexProps, edgeProps,
        vertexLabels, edgeLabel);
  }
}
