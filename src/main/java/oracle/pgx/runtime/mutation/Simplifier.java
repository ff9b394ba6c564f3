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
    return MutationSupport.mapEdges(factory, graph, strategy, graph.isDirected(), MutationSupport.Edges::add,
        vertexProps, edgeProps, vertexLabels, edgeLabel);
  }
}
