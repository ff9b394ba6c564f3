package oracle.pgx.engine.instance.builder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphPropertyConfigBuilder;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.delta.changeset.ChangeSet;

/**
 * Specific updater drivers should create the graph using the change set.
 */
public abstract class GraphUpdater {

  final GraphBuilderConfig graphBuilderConfig;
  final List<GraphPropertyConfig> vertexPropertyConfig;
  final List<GraphPropertyConfig> edgePropertyConfig;

  /**
   * Both timestamps are set only by buildGraph and stay 0 until it has run.
   */
  private long startTimeStamp;
  private long endTimeStamp;

  /**
   * Difference between this method and {@link #GraphUpdater(List, List, GraphBuilderConfig)}
   * is the property configuration.
   */
  GraphUpdater(Map<String, PropertyType> vertexPropertyTypes,
      Map<String, PropertyType> edgePropertyTypes, GraphBuilderConfig graphBuilderConfig) {
    this.graphBuilderConfig = graphBuilderConfig;
    this.vertexPropertyConfig = createGraphPropertyConfig(vertexPropertyTypes);
    this.edgePropertyConfig = createGraphPropertyConfig(edgePropertyTypes);
  }

  /**
   * Difference between this method and {@link #GraphUpdater(Map, Map, GraphBuilderConfig)} is
   * the property configuration.
   */
  GraphUpdater(List<GraphPropertyConfig> vertexPropertyConfig,
      List<GraphPropertyConfig> edgePropertyConfig, GraphBuilderConfig graphBuilderConfig) {
    this.graphBuilderConfig = graphBuilderConfig;
    this.vertexPropertyConfig = vertexPropertyConfig;
    this.edgePropertyConfig = edgePropertyConfig;
  }

  /**
   * Builds a graph from the given changes.
   * This methods runs a post processing step after {@linkplain #doBuildGraph(ChangeSet) doBuildGraph} which drops
   * the ID mapping for vertices (if retainVertexId is FALSE) and edges (if retainEdgeId is FALSE).
   */
  public final GmGraphWithProperties buildGraph(ChangeSet changeSet) {
    // The timed span covers doBuildGraph only; dropping key mappings in postProcess is excluded.
    this.startTimeStamp = System.currentTimeMillis();
    GmGraphWithProperties graphWithProperties = doBuildGraph(changeSet);
    this.endTimeStamp = System.currentTimeMillis();

    // Runs after the build for both new and changed graphs, so subclasses need not handle the
    // retain flags themselves.
    postProcess(graphWithProperties);
    return graphWithProperties;
  }

  protected abstract GmGraphWithProperties doBuildGraph(ChangeSet changeSet);

  private void postProcess(GmGraphWithProperties graphWithProperties) {
    GmGraph graph = graphWithProperties.getGraph();

    // Vertex and edge flags are independent; each loop drops the mapping on every table of that
    // kind.
    if (!graphBuilderConfig.isRetainVertexId()) {
      for (GmVertexTable vertexTable : graph.getVertexTables()) {
        vertexTable.dropVertexKeyMapping();
      }
    }

    if (!graphBuilderConfig.isRetainEdgeId()) {
      for (GmEdgeTable edgeTable : graph.getEdgeTables()) {
        edgeTable.dropEdgeKeyMapping();
      }
    }
  }

  public final long getStartTimeStamp() {
    return startTimeStamp;
  }

  public final long getEndTimeStamp() {
    return endTimeStamp;
  }

  /**
   * Only name and type are carried over; any other setting of the cached property is not copied.
   */
  protected static List<GraphPropertyConfig> createGraphPropertyConfig(List<CachedProperty> properties) {
    return properties.stream().map(property -> GraphPropertyConfigBuilder.buildGraphPropertyConfig(b -> b
        .setName(property.getName())
        .setType(property.getType()))).collect(Collectors.toList());
  }

  protected static List<GraphPropertyConfig> createGraphPropertyConfig(Map<String, PropertyType> propertyTypeMap) {
    // Iteration order of the config list follows the map's entry order.
    return propertyTypeMap.entrySet().stream().map(entry -> GraphPropertyConfigBuilder.buildGraphPropertyConfig(b -> b
        .setName(entry.getKey())
        .setType(entry.getValue()))).collect(Collectors.toList());
  }
}
