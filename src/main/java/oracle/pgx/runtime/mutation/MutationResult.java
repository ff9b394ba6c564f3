package oracle.pgx.runtime.mutation;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * The homogeneous graph a mutation gives: its topology with the vertex and edge properties (under
 * the names of the properties they were copied from) and labels.
 */
public class MutationResult {

  private final GmGraph graph;
  private final PropertyMap vertexProperties;
  private final PropertyMap edgeProperties;
  private final GmSetProperty<String> vertexLabels;
  private final GmStringProperty edgeLabel;

  public MutationResult(GmGraph graph, PropertyMap vertexProperties, PropertyMap edgeProperties,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    this.graph = graph;
    this.vertexProperties = vertexProperties;
    this.edgeProperties = edgeProperties;
    this.vertexLabels = vertexLabels;
    this.edgeLabel = edgeLabel;
  }

  public GmGraph getGraph() {
    return graph;
  }

  public GmGraphWithProperties toGmGraphWithProperties() {
    return GmGraphWithProperties.create(graph, vertexProperties, edgeProperties, vertexLabels, edgeLabel);
  }
}
