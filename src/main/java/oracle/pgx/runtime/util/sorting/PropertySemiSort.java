package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.ints.IntArrays;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Semi-sorts an edge property: orders the out-edges of every vertex by the property's values.
 */
public final class PropertySemiSort {

  private PropertySemiSort() {
  }

  /**
   * Writes into index, at the positions begin(v) .. begin(v + 1) - 1 of each vertex v, the ids of
   * v's out-edges ordered by their value of property (highest first unless ascending; equal values
   * in edge id order).
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void semiSortPropertyIntoIndex(DataStructureFactory dataStructureFactory, GmGraph graph,
      GmProperty<?> property, GmIntegerProperty index, boolean ascending) {
    GmProperty<Comparable> values = (GmProperty<Comparable>) property;
    int[] edges = new int[Math.toIntExact(graph.numEdges())];
    for (int e = 0; e < edges.length; e++) {
      edges[e] = e;
    }
    for (int v = 0; v < graph.numVertices(); v++) {
      IntArrays.mergeSort(edges, (int) graph.begin(v), (int) graph.begin(v + 1), (a, b) -> {
        int c = values.GET(a).compareTo(values.GET(b));
        return ascending ? c : -c;
      });
    }
    for (int e = 0; e < edges.length; e++) {
      index.set(e, edges[e]);
    }
  }
}
