/*
 * Each entry point turns its selection into a boolean array over vertex ids or edge indices.
 * Vertex selections go through induced and edge selections through fromEdges, and both end in the
 * private build. That build numbers the kept vertices in old-id order and hands the kept edges to
 * MutationSupport.build, with vertex keys kept and no in-place change.
 */
package oracle.pgx.runtime.mutation;

import java.util.function.LongPredicate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Subgraphs of a graph. Chosen vertices give the subgraph they induce; chosen edges give those
 * edges and their end points. Vertices keep their keys and their order.
 */
public final class Subgraph {

  private Subgraph() {
  }

  public static MutationResult createSubgraphFromFilter(DataStructureFactory factory, GmGraph graph,
      GraphFilter filter, PrepareContext context, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    FilterEvaluator evaluator = ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(filter, context, graph);
    boolean[] vertices = new boolean[graph.numVertices()];
    // Any filter type other than VERTEX is evaluated on every edge index instead.
    if (filter.getType() == FilterType.VERTEX) {
      for (int v = 0; v < vertices.length; v++) {
        vertices[v] = evaluator.evaluateVertex(v);
      }
      return induced(factory, graph, vertices, vertexProps, edgeProps, vertexLabels, edgeLabel);
    }
    // Math.toIntExact throws ArithmeticException if the edge count exceeds the int range.
    boolean[] edges = new boolean[Math.toIntExact(graph.numEdges())];
    for (int e = 0; e < edges.length; e++) {
      edges[e] = evaluator.evaluateEdge(e);
    }
    return fromEdges(factory, graph, edges, vertexProps, edgeProps, vertexLabels, edgeLabel);
  }

  public static MutationResult createSubgraphFromResultVertexSetFilter(DataStructureFactory factory, GmGraph graph,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel,
      VertexCollection vertexSet) {
    boolean[] vertices = new boolean[graph.numVertices()];
    // A vertex listed twice just sets the same flag again.
    for (IntIterator it = vertexSet.iterator(); it.hasNext(); ) {
      vertices[it.nextInt()] = true;
    }
    return induced(factory, graph, vertices, vertexProps, edgeProps, vertexLabels, edgeLabel);
  }

  public static MutationResult createSubgraphFromResultEdgeSetFilter(DataStructureFactory factory, GmGraph graph,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel,
      EdgeCollection edgeSet) {
    boolean[] edges = new boolean[Math.toIntExact(graph.numEdges())];
    for (LongIterator it = edgeSet.iterator(); it.hasNext(); ) {
      edges[(int) it.nextLong()] = true;
    }
    return fromEdges(factory, graph, edges, vertexProps, edgeProps, vertexLabels, edgeLabel);
  }

  private static MutationResult induced(DataStructureFactory factory, GmGraph graph, boolean[] vertices,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    return build(factory, graph, vertices, e -> true, vertexProps, edgeProps, vertexLabels, edgeLabel);
  }

  private static MutationResult fromEdges(DataStructureFactory factory, GmGraph graph, boolean[] edges,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    // Both end points of every chosen edge are kept, and vertices with no chosen edge are left
    // out.
    boolean[] vertices = new boolean[graph.numVertices()];
    for (int v = 0; v < vertices.length; v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        if (edges[(int) e]) {
          vertices[v] = true;
          vertices[graph.nodeIdx(e)] = true;
        }
      }
    }
    // Without this predicate, build would keep every edge between kept vertices, including edges
    // that were not chosen.
    return build(factory, graph, vertices, e -> edges[(int) e], vertexProps, edgeProps, vertexLabels, edgeLabel);
  }

  /** The chosen vertices and the chosen edges between them. */
  private static MutationResult build(DataStructureFactory factory, GmGraph graph, boolean[] vertices,
      LongPredicate keepEdge, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel) {
    // Example: flags [true, false, true] give oldToNew [0, -1, 1], n = 2 and newToOld [0, 2].
    int[] oldToNew = new int[vertices.length];
    int n = 0;
    for (int v = 0; v < vertices.length; v++) {
      oldToNew[v] = vertices[v] ? n++ : -1;
    }
    int[] newToOld = new int[n];
    // The default Edges keeps self edges and repeated edges, so each selected edge is kept once.
    MutationSupport.Edges edges = new MutationSupport.Edges();
    for (int v = 0; v < vertices.length; v++) {
      if (!vertices[v]) {
        continue;
      }
      newToOld[oldToNew[v]] = v;
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        int d = graph.nodeIdx(e);
        // The source vertex is known to be kept at this point, so an edge stays only if its
        // destination is kept and it passes keepEdge.
        if (vertices[d] && keepEdge.test(e)) {
          edges.add(oldToNew[v], oldToNew[d], e);
        }
      }
    }
    return MutationSupport.build(factory, graph, graph.isDirected(), newToOld, edges, true, false, vertexProps,
        edgeProps, vertexLabels, edgeLabel);
  }
}
