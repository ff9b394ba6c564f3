package oracle.pgx.runtime.mutation;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * The bipartite subgraph of a graph: all vertices (the is-left marker travels among the vertex
 * properties) and the edges from a left vertex to a right one.
 */
public final class BipartiteSubgraph {

  private BipartiteSubgraph() {
  }

  /** In an undirected graph an edge between a left and a right vertex is kept, stored from left to right. */
  public static MutationResult fromLeftSet(DataStructureFactory factory, GmGraph graph, VertexSet leftSet,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel) {
    MutationSupport.Edges edges = new MutationSupport.Edges();
    for (int v = 0; v < graph.numVertices(); v++) {
      boolean left = leftSet.contains(v);
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        int d = graph.nodeIdx(e);
        if (left && !leftSet.contains(d)) {
          edges.add(v, d, e);
        } else if (!graph.isDirected() && !left && leftSet.contains(d)) {
          edges.add(d, v, e);
        }
      }
    }
    return MutationSupport.build(factory, graph, graph.isDirected(), null, edges, true, false, vertexProps,
        edgeProps, vertexLabels, edgeLabel);
  }
}
