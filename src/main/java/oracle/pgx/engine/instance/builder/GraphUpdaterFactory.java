package oracle.pgx.engine.instance.builder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.AbstractCachedProperty;
import oracle.pgx.engine.instance.CachedGraphWithProperties;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.Loadable;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;

/**
 * {@code GraphUpdaterFactory} provides the createGraphUpdater() method to obtain specialized updater drivers.
 */
public final class GraphUpdaterFactory {

  /**
   * Returns a specialized updater based on the given parameters. The method can be used for both
   * updating an existing graph or rebuilding from scratch.
   *
   * @param origin task context providing the data structure factory for a newly created graph
   * @param instanceManager instance manager associated with the given session
   * @param session session used to look up the existing graph
   * @param graphName name of the graph that a new graph is to be derived from. In case an original graph does not
   *                  exist, a null can be passed.
   * @param vertexIdType Type of ID mapping to be used for (newly created) vertices
   * @param vertexPropertyTypes map of vertex property names to their corresponding data types
   * @param edgePropertyTypes map of edge property names to their corresponding data types
   * @param graphBuilderConfig builder configuration deciding whether vertex and edge IDs are retained
   * @return a specialized updater driver based on the given parameters.
   * @throws UnsupportedOperationException In case the graph named {@code graphName} is undirected.
   * @throws IllegalArgumentException In case a given property type differs from the type of an existing property.
   */
  public static GraphUpdater createGraphUpdater(
      TaskContext origin, InstanceManager instanceManager, Session session, String graphName,
      IdType vertexIdType, Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes,
      GraphBuilderConfig graphBuilderConfig) {

    // A null name means there is no source graph, so vertexIdType decides vertex IDs of a graph
    // built from nothing.
    if (graphName == null) {
      return new NewGraphCreator(origin.getDataStructureFactory(), vertexPropertyTypes, edgePropertyTypes, vertexIdType,
          graphBuilderConfig);
    }

    final CachedGraphWithProperties cachedGraphWithProperties = instanceManager.getGraphWithProperties(session,
        graphName);
    // The check for direction comes after lookup, so a graph that is missing fails in the instance
    // manager before this point.
    final GmGraphWithProperties oldGraph = cachedGraphWithProperties.toGmGraphWithProperties();

    if (!oldGraph.getGraph().isDirected()) {
      throw new UnsupportedOperationException(ErrorMessages
          .getMessage("UPDATING_UNDIRECTED_GRAPHS_NOT_SUPPORTED"));
    }
    // A graph with a config takes its ID type from that config; vertexIdType is passed on only for
    // graphs without one.
    if (cachedGraphWithProperties.hasConfig()) {
      return getGraphUpdaterWithConfig(cachedGraphWithProperties, vertexPropertyTypes, edgePropertyTypes,
          graphBuilderConfig, oldGraph);
    }
    return getGraphUpdaterWithoutConfig(cachedGraphWithProperties, vertexPropertyTypes, edgePropertyTypes,
        graphBuilderConfig, oldGraph, vertexIdType);
  }

  private static GraphUpdater getGraphUpdaterWithConfig(final CachedGraphWithProperties cachedGraphWithProperties,
      final Map<String, PropertyType> vertexPropertyTypes,
      final Map<String, PropertyType> edgePropertyTypes,
      final GraphBuilderConfig graphBuilderConfig, final GmGraphWithProperties oldGraph) {
    // hasConfig was just true, so an empty Optional here means the cached graph changed state
    // between the two calls.
    GraphConfig graphConfig = cachedGraphWithProperties.getGraphConfig().orElseThrow(IllegalStateException::new);
    verifyConfigPropertyTypes(graphConfig.getVertexProps(), vertexPropertyTypes);
    verifyConfigPropertyTypes(graphConfig.getEdgeProps(), edgePropertyTypes);

    return new ChangedGraphUpdater(oldGraph, graphConfig, vertexPropertyTypes, edgePropertyTypes, graphBuilderConfig);
  }

  private static void verifyConfigPropertyTypes(final Collection<GraphPropertyConfig> propertyConfigs,
      final Map<String, PropertyType> propertyTypeMap) {
    for (GraphPropertyConfig graphPropertyConfig : propertyConfigs) {
      final String propName = graphPropertyConfig.getName();
      final PropertyType expectedType = graphPropertyConfig.getType();
      final PropertyType actualType = propertyTypeMap.get(propName);
      // containsKey is checked because get returns null both for an absent name and for a null
      // value; absent names are new properties and are allowed.
      if (propertyTypeMap.containsKey(propName) && actualType != expectedType) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("FILTER_EXPECTED_OTHER_PROPERTY_TYPE", propName,
            expectedType, actualType));
      }
    }
  }

  private static GraphUpdater getGraphUpdaterWithoutConfig(CachedGraphWithProperties cachedGraphWithProperties,
      Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes,
      GraphBuilderConfig graphBuilderConfig, GmGraphWithProperties oldGraph, IdType vertexIdType) {
    List<CachedProperty> cachedVertexProperties = cachedGraphWithProperties.getCachedVertexProperties();
    List<CachedProperty> cachedEdgeProperties = cachedGraphWithProperties.getCachedEdgeProperties();
    verifyPropertyTypes(cachedVertexProperties, vertexPropertyTypes);
    verifyPropertyTypes(cachedEdgeProperties, edgePropertyTypes);

    return new ChangedGraphUpdater(oldGraph, cachedVertexProperties, cachedEdgeProperties, vertexPropertyTypes,
        edgePropertyTypes, graphBuilderConfig, vertexIdType);
  }

  private static void verifyPropertyTypes(Collection<CachedProperty> properties,
      Map<String, PropertyType> unverifiedPropertyTypes) {
    // toMap throws IllegalStateException if two cached properties share a name.
    Map<String, PropertyType> actualPropertyTypes = properties.stream()
        .collect(Collectors.toMap(Loadable::getName, AbstractCachedProperty::getType));
    unverifiedPropertyTypes.forEach((propertyName, propertyType) -> {
      PropertyType actualPropertyType = actualPropertyTypes.get(propertyName);
      // A null actual type means the property is new to the graph and passes; only a differing
      // type of an existing property fails.
      if (actualPropertyType != null && actualPropertyType != propertyType) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("FILTER_EXPECTED_OTHER_PROPERTY_TYPE",
            propertyName, actualPropertyType, propertyType));
      }
    });
  }

}
