/*
 * Reads each vertex's in-degree or out-degree, stably sorts the vertex ids by it into newToOld,
 * and inverts that into oldToNew. It then adds every edge with its end points renumbered, and
 * MutationSupport.build makes the result, in place if asked.
 */
package oracle.pgx.runtime.mutation;

import it.unimi.dsi.fastutil.ints.IntArrays;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Renumbers the vertices of a graph by degree; keys, properties and labels move with their
 * vertices and edges.
 */
public final class Sorter {

  private Sorter() {
  }

  /** Vertices of equal degree keep their order. */
  public static MutationResult sortByDegree(DataStructureFactory factory, GmGraph graph, boolean ascending,
      boolean useOutDegree, boolean inPlace, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    int n = graph.numVertices();
    long[] degree = new long[n];
    for (int v = 0; v < n; v++) {
      degree[v] = useOutDegree ? graph.outDegree(v) : graph.inDegree(v);
    }
    int[] newToOld = new int[n];
    for (int v = 0; v < n; v++) {
      newToOld[v] = v;
    }
    // mergeSort is stable, so ties keep their old order. Example: out-degrees [2, 0, 2] sorted
    // descending give newToOld [0, 2, 1].
    IntArrays.mergeSort(newToOld, (a, b) -> ascending ? Long.compare(degree[a], degree[b])
        : Long.compare(degree[b], degree[a]));
    int[] oldToNew = new int[n];
    for (int v = 0; v < n; v++) {
      oldToNew[newToOld[v]] = v;
    }
    // The default Edges keeps self edges and repeated edges, so the result has as many edges as
    // the source.
    MutationSupport.Edges edges = new MutationSupport.Edges();
    for (int v = 0; v < n; v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        edges.add(oldToNew[v], oldToNew[graph.nodeIdx(e)], e);
      }
    }
    return MutationSupport.build(factory, graph, graph.isDirected(), newToOld, edges, true, inPlace, vertexProps,
        edgeProps, vertexLabels, edgeLabel);
  }
}
