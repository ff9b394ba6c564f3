/*
 * Builds the transpose of a graph by giving MutationSupport.mapEdges a mapper that re-adds each
 * edge with its endpoints swapped and its edge id kept, and passes the property maps and label
 * properties on to it unchanged.
 */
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
    // Passes the input graph's own directedness, where Undirect passes false; an edge 3→7 with id
    // e is added as 7→3, still with id e.
    return MutationSupport.mapEdges(factory, graph, strategy, graph.isDirected(),
        (edges, s, d, e) -> edges.add(d, s, e), vertexProps, edgeProps, vertexLabels, edgeLabel);
  }
}
