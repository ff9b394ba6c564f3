/*
 * Applies a change set to an existing graph. Construction turns either the stored graph config or
 * the cached property list into mutable property config lists. It copies the old graph's named
 * vertex and edge properties into PropertyMaps and adds an empty property for each requested name
 * the config lacks. doBuildGraph hands all of this to ChangeSetUtils.updateGraphFromChangeSet, and
 * the base class buildGraph then drops key mappings as configured.
 */
package oracle.pgx.engine.instance.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphPropertyConfigBuilder;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetUtils;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Implementation of {@code GraphUpdater} for the case where an existing graph is modified.
 */
final class ChangedGraphUpdater extends GraphUpdater {

  final GmGraphWithProperties oldGraph;
  final PropertyMap vertexProperties;
  final PropertyMap edgeProperties;

  final IdType vertexIdType;

  ChangedGraphUpdater(GmGraphWithProperties oldGraph, GraphConfig oldGraphConfig,
      Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes,
      GraphBuilderConfig graphBuilderConfig) {
    // The config's property lists are copied into new ArrayLists because addNewProperties appends
    // to them; the later arguments follow the private constructor's order, not this one's.
    this(oldGraph,
        new ArrayList<>(oldGraphConfig.getVertexProps()),
        new ArrayList<>(oldGraphConfig.getEdgeProps()),
        graphBuilderConfig, vertexPropertyTypes, edgePropertyTypes, oldGraphConfig.getVertexIdType());
  }

  ChangedGraphUpdater(GmGraphWithProperties oldGraph, List<CachedProperty> cachedVertexProperties,
      List<CachedProperty> cachedEdgeProperties, Map<String, PropertyType> vertexPropertyTypes,
      Map<String, PropertyType> edgePropertyTypes, GraphBuilderConfig graphBuilderConfig, IdType vertexIdType) {
    // Cached properties give only name and type, so each GraphPropertyConfig built here holds just
    // those two.
    this(oldGraph, createGraphPropertyConfig(cachedVertexProperties),
        createGraphPropertyConfig(cachedEdgeProperties), graphBuilderConfig, vertexPropertyTypes, edgePropertyTypes,
        vertexIdType);
  }

  private ChangedGraphUpdater(GmGraphWithProperties oldGraph, List<GraphPropertyConfig> vertexPropertyConfig,
      List<GraphPropertyConfig> edgePropertyConfig, GraphBuilderConfig graphBuilderConfig,
      Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes,
      IdType vertexIdType) {
    // The base class keeps these same list objects, which are extended below, so its config lists
    // also show the added properties.
    super(vertexPropertyConfig, edgePropertyConfig, graphBuilderConfig);
    this.oldGraph = oldGraph;
    this.vertexIdType = vertexIdType;

    // New properties are allocated with the old graph's own array factory.
    final DataStructureFactory dataStructureFactory = oldGraph.getGraph().getArrayFactory();

    this.vertexProperties = new PropertyMap(oldGraph.getVertexPropertiesWithNames());
    ChangedGraphUpdater.addNewProperties(dataStructureFactory, this.vertexProperties, vertexPropertyConfig,
        vertexPropertyTypes);

    this.edgeProperties = new PropertyMap(oldGraph.getEdgePropertiesWithNames());
    ChangedGraphUpdater.addNewProperties(dataStructureFactory, this.edgeProperties, edgePropertyConfig,
        edgePropertyTypes);
  }

  @Override
  public GmGraphWithProperties doBuildGraph(ChangeSet changeSet) {
    // When edge IDs are retained and the old graph maps edge keys by identity, a basic edge key
    // mapping is created on the old graph first; without retainEdgeId, buildGraph drops edge key
    // mappings afterwards anyway.
    if (oldGraph.getGraph().isIdentityEdgeKeyMapping() && graphBuilderConfig.isRetainEdgeId()) {
      oldGraph.getGraph().createBasicEdgeKeyMapping();
    }
    return ChangeSetUtils.updateGraphFromChangeSet(oldGraph, vertexPropertyConfig, edgePropertyConfig,
        vertexProperties, edgeProperties, changeSet, vertexIdType);
  }

  /**
   * Goes through the supplied list of property names and types and adds each of them to the PropertyMap unless a
   * property with this name already exists.
   * <p>
   * New properties are allocated with size 0.
   */
  private static void addNewProperties(
      DataStructureFactory dataStructureFactory,
      PropertyMap elementProps,
      List<GraphPropertyConfig> graphPropertyConfig,
      Map<String, PropertyType> propertyMap) {
    // Example: config holds "age" and the map requests "age" and "name"; only "name" gets a size-0
    // property and a config entry, while "age" keeps its data and config whatever type was
    // requested.
    for (Map.Entry<String, PropertyType> property : propertyMap.entrySet()) {
      String propName = property.getKey();
      PropertyType propType = property.getValue();

      if (propertyNotDefined(graphPropertyConfig, propName)) {
        elementProps.put(propName, JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, propType, 0L));
        GraphPropertyConfig newPropertyConfig = GraphPropertyConfigBuilder.buildGraphPropertyConfig(b -> b
            .setName(propName)
            .setType(propType));
        graphPropertyConfig.add(newPropertyConfig);
      }
    }
  }

  private static boolean propertyNotDefined(final List<GraphPropertyConfig> graphPropertyConfig,
      final String propertyName) {
    // Linear scan comparing names with equals, so matching is case-sensitive.
    return !graphPropertyConfig.stream().anyMatch(prop -> prop.getName().equals(propertyName));
  }
}
