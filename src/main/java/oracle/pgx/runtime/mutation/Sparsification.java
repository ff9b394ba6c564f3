package oracle.pgx.runtime.mutation;

import it.unimi.dsi.fastutil.longs.LongArrays;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Sparsifies a graph: every vertex stays and keeps its keepCount out-edges with the highest score
 * (of equal scores, the smaller edge ids).
 */
public final class Sparsification {

  private Sparsification() {
  }

  /**
   * @param useVertexKey whether the vertices keep their keys; otherwise their ids become the keys
   */
  public static MutationResult createSparsifiedSubgraph(DataStructureFactory factory, GmGraph graph,
      IntegerProperty keepCount, DoubleProperty score, boolean useVertexKey, PropertyMap vertexProps,
      PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    MutationSupport.Edges edges = new MutationSupport.Edges();
    for (int v = 0; v < graph.numVertices(); v++) {
      long begin = graph.begin(v);
      long[] out = new long[(int) (graph.begin(v + 1) - begin)];
      for (int i = 0; i < out.length; i++) {
        out[i] = begin + i;
      }
      LongArrays.mergeSort(out, (a, b) -> Double.compare(score.get(b), score.get(a)));
      int keep = Math.min(Math.max(keepCount.get(v), 0), out.length);
      for (int i = 0; i < keep; i++) {
        edges.add(v, graph.nodeIdx(out[i]), out[i]);
      }
    }
    return MutationSupport.build(factory, graph, graph.isDirected(), null, edges, useVertexKey, false, vertexProps,
        edgeProps, vertexLabels, edgeLabel);
  }
}
