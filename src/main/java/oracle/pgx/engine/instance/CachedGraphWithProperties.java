/*
 * Bundles a cached graph with, per vertex and edge table name, that table's cached properties and
 * labels, and turns the bundle into a runtime GmGraphWithProperties. The two public factories
 * differ only in how properties and labels are obtained: one pins them through an InstanceManager
 * for a session, the other reads what each table already holds. Both pass their getters to one
 * shared builder, which wraps every table and calls the constructor. The constructor reads the
 * graph config from the cached graph's metadata and, for a single-table graph with a config,
 * reorders the main tables' properties to match it. The single-table accessors go through the
 * default vertex and edge tables and first call cachedGraph.throwIfMultiTable().
 */
package oracle.pgx.engine.instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public class CachedGraphWithProperties {

  private final CachedGraph cachedGraph;
  private final GraphConfig graphConfig;

  /**
   * Keyed by table name; toGmGraphWithProperties reuses these keys for the runtime tables it
   * builds.
   */
  private final Map<String, CachedVertexTableWithProperties> cachedVertexTablesWithProperties;
  private final Map<String, CachedEdgeTableWithProperties> cachedEdgeTablesWithProperties;

  public CachedGraphWithProperties(
      CachedGraph cachedGraph,
      Map<String, CachedVertexTableWithProperties> cachedVertexTablesWithProperties,
      Map<String, CachedEdgeTableWithProperties> cachedEdgeTablesWithProperties) {

    // All fields are assigned before the ordering step below, because getMainVertexTable and
    // getMainEdgeTable read cachedGraph and these maps.
    this.cachedVertexTablesWithProperties = cachedVertexTablesWithProperties;
    this.cachedEdgeTablesWithProperties = cachedEdgeTablesWithProperties;
    this.cachedGraph = cachedGraph;
    // The config may be null; hasConfig and getGraphConfig expose that case.
    this.graphConfig = cachedGraph.getMetaData().getConfig();

    // Ordering is done only when a config exists and the graph is single-table, and the maps must
    // then hold the default table names, since a missing key gives null from HashMap.get.
    if (hasConfig() && !cachedGraph.isMultiTable()) {
      getMainVertexTable().fixPropOrder(graphConfig.getVertexProps());
      getMainEdgeTable().fixPropOrder(graphConfig.getEdgeProps());
    }
  }

  /**
   * The graph and every table's properties and labels come from InstanceManager's pin methods,
   * called on behalf of the given session.
   */
  public static CachedGraphWithProperties createFromGraphName(
      InstanceManager instanceManager, Session session, String graphName) {
    CachedGraph cachedGraph = instanceManager.pinGraph(session, graphName);

    // One getter serves both vertex and edge tables through the common CachedEntityTable<?> type.
    Function<CachedEntityTable<?>,Collection<CachedProperty>> propertiesGetter =
      table -> instanceManager.pinAllProperties(session, table);

    Function<CachedVertexTable,CachedVertexLabels> vertexLabelsGetter = 
      instanceManager::pinVertexLabels;

    Function<CachedEdgeTable,CachedEdgeLabel> edgeLabelsGetter = 
      instanceManager::pinEdgeLabel;

    return createCachedGraphWithProperties(
        cachedGraph, propertiesGetter,
        vertexLabelsGetter,
        edgeLabelsGetter);
  }

  /**
   * Uses the properties and labels each table already holds, with no InstanceManager involved.
   */
  public static CachedGraphWithProperties createFromGraph(CachedGraph cachedGraph) {
    Function<CachedEntityTable<?>,Collection<CachedProperty>> propertiesGetter =
      table -> table.getProperties().values();

    Function<CachedVertexTable,CachedVertexLabels> vertexLabelsGetter = 
      CachedVertexTable::getVertexLabels;

    Function<CachedEdgeTable,CachedEdgeLabel> edgeLabelsGetter = 
      CachedEdgeTable::getEdgeLabel;

    return createCachedGraphWithProperties(
        cachedGraph, propertiesGetter,
        vertexLabelsGetter,
        edgeLabelsGetter);
  }

  private static CachedGraphWithProperties createCachedGraphWithProperties(
      CachedGraph cachedGraph,
      Function<CachedEntityTable<?>,Collection<CachedProperty>> propertiesGetter,
      Function<CachedVertexTable,CachedVertexLabels> vertexLabelsGetter, 
      Function<CachedEdgeTable,CachedEdgeLabel> edgeLabelsGetter) {

    Map<String, CachedVertexTableWithProperties> cachedVertexTablesWithProperties = new HashMap<>();
    Map<String, CachedEdgeTableWithProperties> cachedEdgeTablesWithProperties = new HashMap<>();

    // Each getter is applied once per table, and the source map's table names are kept as keys.
    cachedGraph.getVertexTables().forEach((tableName, table) -> {
      Collection<CachedProperty> vertexProperties = propertiesGetter.apply(table);
      CachedVertexLabels cachedVertexLabels = vertexLabelsGetter.apply(table);
      cachedVertexTablesWithProperties.put(tableName,
          new CachedVertexTableWithProperties(table, vertexProperties, cachedVertexLabels));
    });

    cachedGraph.getEdgeTables().forEach((tableName, table) -> {
      Collection<CachedProperty> edgeProperties = propertiesGetter.apply(table);
      CachedEdgeLabel cachedEdgeLabel = edgeLabelsGetter.apply(table);
      cachedEdgeTablesWithProperties.put(tableName,
          new CachedEdgeTableWithProperties(table, edgeProperties, cachedEdgeLabel));
    });

    return new CachedGraphWithProperties(cachedGraph,
        cachedVertexTablesWithProperties,
        cachedEdgeTablesWithProperties);
  }

  /**
   * Returns this object's equivalent {@link GmGraphWithProperties}
   *
   * @return {@link GmGraphWithProperties}
   */
  public GmGraphWithProperties toGmGraphWithProperties() {

    // The loaded GmGraph is reused as is; only the properties and labels of its tables are
    // rebuilt.
    GmGraph graph = cachedGraph.get().getGraph();

    // Maps each original runtime vertex table to its rebuilt copy, so edge tables can point at the
    // rebuilt source and destination tables; it must be complete before the edge loop runs.
    Map<GmVertexTableWithProperties, GmVertexTableWithProperties> oldToNewTables = new HashMap<>();
    Map<String, GmVertexTableWithProperties> vertexTableWithProperties = new HashMap<>();

    cachedVertexTablesWithProperties.forEach((tableName, table) -> {
      // A fresh PropertyMap per table, filled with the currently loaded runtime property of each
      // cached property under its name.
      PropertyMap properties = new PropertyMap();
      table.getProperties().forEach((propertyName, cachedProperty) -> {
        properties.put(propertyName, cachedProperty.get());
      });

      GmSetProperty<String>  labels = table.getLabels().get();
      GmVertexTableWithProperties origTableWithProperties = table.getTable().get();
      // The original entity table is kept; the new wrapper gets only the cached properties and
      // labels.
      GmVertexTable origTable = origTableWithProperties.getEntityTable();
      GmVertexTableWithProperties newTableWithProperties =
          new GmVertexTableWithProperties(origTable, properties, labels);
      oldToNewTables.put(origTableWithProperties, newTableWithProperties);
      vertexTableWithProperties.put(tableName, newTableWithProperties);
    });


    Map<String, GmEdgeTableWithProperties> edgeTableWithProperties = new HashMap<>();

    // Runs after the vertex loop because edge tables look up their endpoint tables in
    // oldToNewTables.
    cachedEdgeTablesWithProperties.forEach((tableName, table) -> {
      PropertyMap properties = new PropertyMap();
      table.getProperties().forEach((propertyName, cachedProperty) -> {
        properties.put(propertyName, cachedProperty.get());
      });

      GmStringProperty labels = table.getLabels().get();
      GmEdgeTableWithProperties origTableWithProperties = table.getTable().get();
      GmEdgeTable origTable = origTableWithProperties.getEntityTable();
      // For example, an edge table whose original source is vertex table A gets A's rebuilt copy
      // from oldToNewTables as its new source.
      GmVertexTableWithProperties newSourceTable = oldToNewTables.get(origTableWithProperties.getSourceTable());
      GmVertexTableWithProperties newDestinationTable = oldToNewTables.get(origTableWithProperties.getDestinationTable());
      GmEdgeTableWithProperties newTableWithProperties =
          new GmEdgeTableWithProperties(newSourceTable, newDestinationTable, origTable,properties, labels);
      edgeTableWithProperties.put(tableName, newTableWithProperties);
    });

    // The array factory is taken from the same GmGraph, so the result shares its allocation
    // source.
    return new GmGraphWithProperties(graph.getArrayFactory(), graph, vertexTableWithProperties,
        edgeTableWithProperties);

  }

  public boolean hasConfig() {
    return graphConfig != null;
  }

  public Optional<GraphConfig> getGraphConfig() {
    return Optional.ofNullable(graphConfig);
  }

  public CachedGraph getCachedGraph() {
    return cachedGraph;
  }

  /**
   * Returns the table stored under the default vertex table name, or null when no table has that
   * name.
   */
  protected CachedVertexTableWithProperties getMainVertexTable() {
    cachedGraph.throwIfMultiTable();
    // Default vertex table name is "V"
    return cachedVertexTablesWithProperties.get(GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME);
  }

  protected CachedEdgeTableWithProperties getMainEdgeTable() {
    cachedGraph.throwIfMultiTable();
    // Default edge table name is "E"
    return cachedEdgeTablesWithProperties.get(GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME);
  }

  public List<CachedProperty> getCachedVertexProperties() {
    cachedGraph.throwIfMultiTable();
    // Copied into a new list, so a caller that changes the list leaves the table's property map as
    // it was.
    return new ArrayList<>(getMainVertexTable().getProperties().values());
  }

  public List<CachedProperty> getCachedEdgeProperties() {
    cachedGraph.throwIfMultiTable();
    return new ArrayList<>(getMainEdgeTable().getProperties().values());
  }

  public CachedVertexLabels getCachedVertexLabels() {
    cachedGraph.throwIfMultiTable();
    return getMainVertexTable().getLabels();
  }

  public CachedEdgeLabel getCachedEdgeLabel() {
    cachedGraph.throwIfMultiTable();
    return getMainEdgeTable().getLabels();
  }
}
