package oracle.pgx.engine.instance;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmEdgeTableDictionary;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableDictionary;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchEdgeTablesContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchVertexTablesContext;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cached graph represents one graph with its vertex and edge tables.
 */
public abstract class CachedGraph extends Loadable<GmGraphWithProperties> {

  protected static final Logger LOG = LoggerFactory.getLogger(CachedGraph.class);

  /** All vertex tables of this graph. */
  private final Map<String, CachedVertexTable> vertexTables = new HashMap<>();

  /** All edge tables of this graph. Namespace is different to vertex tables. */
  private final Map<String, CachedEdgeTable> edgeTables = new HashMap<>();

  /** Label histogram of this graph. */
  private LabelHistogram labelHistogram;

  /** Graph meta-data. */
  private final GraphMetaData metaData;

  /** Cache of reachability graphs, created lazily. */
  private ReachabilityGraphCache reachabilityGraphCache;

  /** Whether this graph is published. */
  private boolean published = false;

  /** Context for vertex tables. */
  private SubgraphMatchVertexTablesContext vertexTablesContext;

  /** Context for edge tables. */
  private SubgraphMatchEdgeTablesContext edgeTablesContext;

  /**
   * Creates a new cached graph.
   *
   * @param metaData
   *          the graph meta-data
   *
   * @param name
   *          the name
   */
  protected CachedGraph(String name, GraphMetaData metaData) {
    super(name);
    this.metaData = metaData;
  }

  /**
   * Gets this graph's meta-data.
   *
   * @return the meta data
   */
  public GraphMetaData getMetaData() {
    return metaData;
  }

  /**
   * Returns an exception to be thrown by derived classes when trying to add a vertex table with the
   * same name as another vertex table in the graph.
   *
   * @param tableName
   *    the new vertex table's name
   * @return the exception to be thrown
   */
  protected RuntimeException vertexTableNameTaken(String tableName) {
    return new IllegalArgumentException(ErrorMessages.getMessage("VERTEX_TABLE_NAME_TAKEN",
        new Object[]{tableName, getName()}));
  }

  /**
   * Returns an exception to be thrown by derived classes, e.g. when lookup of a vertex table fails.
   *
   * @param tableName
   *    the vertex table's name
   * @return the exception to be thrown
   */
  protected RuntimeException vertexTableNotFound(String tableName) {
    return new IllegalArgumentException(ErrorMessages.getMessage("VERTEX_TABLE_NOT_FOUND",
        new Object[]{tableName, getName()}));
  }

  /**
   * Adds a vertex table to this graph.
   *
   * @param table
   *    the vertex table to be added
   * @throws RuntimeException if the vertex table cannot be added
   */
  public void addVertexTable(CachedVertexTable table) {
    // The name check comes before any change, so a duplicate leaves both the runtime graph and
    // this map untouched. Both this graph and the table must already be loaded.
    assert (table != null);
    assert (table.getName() != null);

    if (vertexTables.containsKey(table.getName())) {
      throw vertexTableNameTaken(table.getName());
    }
    // add the underlying GmVertexTableWithProperties to the underlying graph
    GmGraphWithProperties graphWithProperties = get();
    GmVertexTableWithProperties vertexTable = table.get();
    assert (graphWithProperties != null);
    assert (vertexTable != null);
    graphWithProperties.addVertexTable(vertexTable);
    vertexTables.put(table.getName(), table);
    addVertexTableToVertexEdgePropertiesDictionaries(table);
    invalidateVertexTablesContext();
  }

  /**
   * Only loaded vertex-typed properties register the new table in their table dictionary;
   * putIfAbsent keeps this idempotent.
   */
  private void addVertexTableToVertexEdgePropertiesDictionaries(CachedVertexTable table) {
    table.getProperties().forEach((propName, cachedProp) -> {
      PropertyType propType = cachedProp.getType();
      if (cachedProp.isLoaded() && propType == PropertyType.VERTEX) {
        GmNodeProperty property = (GmNodeProperty) cachedProp.get();
        ((GmVertexTableDictionary)property.getTableDictionary()).putIfAbsent(table.get().getEntityTable());
      }
    });
  }

  /**
   * Renames a vertex table in this graph.
   * @param table the vertex table
   * @param newName the new name
   */
  public void renameVertexTable(CachedVertexTable table, String newName) {
    // The subgraph-match context is cleared because it was built from the old table names.
    RenamableResource.renameResource(this.vertexTables, table, newName);
    invalidateVertexTablesContext();
  }

  /**
   * Gets all vertex tables of this graph.
   *
   * @return the vertex tables
   */
  public Map<String, CachedVertexTable> getVertexTables() {
    return vertexTables;
  }

  /**
   * Returns the vertex table with the given name.
   *
   * @param tableName
   *    the vertex table's name
   * @return the vertex table (or {@code null} if no vertex table with the given name exists)
   */
  public CachedVertexTable getVertexTableByName(String tableName) {
    return vertexTables.get(tableName);
  }

  /**
   * Returns an exception to be thrown by derived classes when trying to add an edge table with the
   * same name as another edge table in the graph.
   *
   * @param tableName
   *    the new edge table's name
   * @return the exception to be thrown
   */
  protected RuntimeException edgeTableNameTaken(String tableName) {
    return new IllegalArgumentException(ErrorMessages.getMessage("EDGE_TABLE_NAME_TAKEN",
        new Object[]{tableName, getName()}));
  }

  /**
   * Returns an exception to be thrown by derived classes when a lookup of an edge table fails.
   *
   * @param tableName
   *    the edge table's name
   * @return the exception to be thrown
   */
  protected RuntimeException edgeTableNotFound(String tableName) {
    return new IllegalArgumentException(ErrorMessages.getMessage("EDGE_TABLE_NOT_FOUND",
        new Object[]{tableName, getName()}));
  }

  /**
   * Adds an edge table to this graph.
   *
   * @param table
   *    the edge table to be added
   * @throws RuntimeException if the edge table cannot be added
   */
  public void addEdgeTable(CachedEdgeTable table) {
    // Same order as addVertexTable: check the name, add to the runtime graph, record the table,
    // update property dictionaries, then clear the cached context.
    assert (table != null);
    assert (table.getName() != null);

    if (edgeTables.containsKey(table.getName())) {
      throw edgeTableNameTaken(table.getName());
    }
    // add the underlying GmEdgeTableWithProperties to the underlying graph
    GmGraphWithProperties graphWithProperties = get();
    GmEdgeTableWithProperties edgeTable = table.get();
    assert (graphWithProperties != null);
    assert (edgeTable != null);
    graphWithProperties.addEdgeTable(edgeTable);
    edgeTables.put(table.getName(), table);
    addEdgeTableToVertexEdgePropertiesDictionaries(table);
    invalidateEdgeTablesContext();
  }

  /**
   * Only loaded edge-typed properties register the new table in their table dictionary.
   */
  private void addEdgeTableToVertexEdgePropertiesDictionaries(CachedEdgeTable table) {
    table.getProperties().forEach((propName, cachedProp) -> {
      PropertyType propType = cachedProp.getType();
      if (cachedProp.isLoaded() && propType == PropertyType.EDGE) {
        GmEdgeProperty property = (GmEdgeProperty) cachedProp.get();
        ((GmEdgeTableDictionary)property.getTableDictionary()).putIfAbsent(table.get().getEntityTable());
      }
    });
  }

  /**
   * Renames an edge table in this graph.
   * @param table the edge table
   * @param newName the new name
   */
  public void renameEdgeTable(CachedEdgeTable table, String newName) {
    RenamableResource.renameResource(edgeTables, table, newName);
    invalidateEdgeTablesContext();
  }

  /**
   * Gets all edge tables of this graph.
   *
   * @return the edge tables
   */
  public Map<String, CachedEdgeTable> getEdgeTables() {
    return edgeTables;
  }

  /**
   * Returns the edge table with the given name.
   *
   * @param tableName
   *    the edge table's name
   * @return the edge table (or {@code null} if no edge table with the given name exists)
   */
  public CachedEdgeTable getEdgeTableByName(String tableName) {
    return edgeTables.get(tableName);
  }

  /**
   * Returns the table in this graph with the given name and the given type, if any.
   *
   * @param name
   *    the table's name
   * @param entityType
   *    the table's type (or {@code null} if type should be looked up for table)
   * @return the table (or {@code null} if no table  with the given name and type exists)
   * @throws RuntimeException if multiple tables with the same name are found
   */
  public CachedEntityTable<?> getTableByName(String name, EntityType entityType) {
    // A null type searches both kinds and throws if a vertex and an edge table share the name.
    if (entityType == null) {
      return lookupTableByName(name);
    }
    switch (entityType) {
      case VERTEX:
        return getVertexTableByName(name);
      case EDGE:
        return getEdgeTableByName(name);
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE",
            new Object[]{entityType}));
    }
  }

  /**
   * Returns all tables of the given type in this graph.
   *
   * @param entityType
   *    the tables types
   * @return the tables
   */
  public Map<String, CachedEntityTable<?>> getTables(EntityType entityType) {
    // To avoid ClassCastExceptions, the tables cannot be added directly to the map,
    // so the map only supports a get operation, but no put ones.
    switch (entityType) {
      case VERTEX:
        return Collections.unmodifiableMap(getVertexTables());
      case EDGE:
        return Collections.unmodifiableMap(getEdgeTables());
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE",
            new Object[]{entityType}));
    }
  }

  /**
   * Returns the vertex or edge table with the given name in this graph, if any. It is an error if
   * this graph contains both a vertex and an edge table with the given name.
   *
   * @param name
   *    the table's name
   * @return the table (or {@code null} if no table with the given name exists)
   * @throws RuntimeException if multiple tables with the same name are found
   */
  private CachedEntityTable<?> lookupTableByName(String name) {
    return getLeftOrRightIfNonAmbiguous(getVertexTableByName(name), getEdgeTableByName(name),
        ErrorMessages.getMessage("AMBIGUOUS_TABLE_NAME", new Object[]{name, getName()}));
  }

  /**
   * @return true iff the graph consists of multiple vertex and/or edge tables
   */
  public boolean isMultiTable() {
    // A graph with one vertex table and one edge table is not multi-table, whatever their names.
    return vertexTables.size() > 1 || edgeTables.size() > 1;
  }

  /**
   * @return true iff the graph consists of one vertex table
   */
  private boolean hasSingleVertexTable() {
    return vertexTables.size() == 1;
  }

  /**
   * @return true iff the graph consists of one edge table
   */
  private boolean hasSingleEdgeTable() {
    return edgeTables.size() == 1;
  }

  /**
   * @return true iff the graph has a vertex table named "V"
   */
  private boolean hasVertexTableWithDefaultName() {
    return vertexTables.containsKey(GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME);
  }

  /**
   * @return true iff the graph has an edge table named "E"
   */
  private boolean hasEdgeTableWithDefaultName() {
    return edgeTables.containsKey(GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME);
  }

  /**
   * @return true iff the graph is heterogeneous
   */
  public boolean isHeterogeneous() {
    // A single table not named "V" or "E" also makes the graph heterogeneous, e.g. one vertex
    // table "Person" and one edge table "E".
    return isMultiTable() || (hasSingleVertexTable() && !hasVertexTableWithDefaultName())
        || (hasSingleEdgeTable() && !hasEdgeTableWithDefaultName());
  }


  /**
   * Returns the only vertex or edge table of this graph, if any.
   * It throws an {@code UnsupportedOperationException} if this graph is not single-table.
   *
   * @param entityType
   *   the table's type
   * @return the table
   */
  @Deprecated
  protected CachedEntityTable<?> getMainTable(EntityType entityType) {
    switch (entityType) {
    case VERTEX:
      return getMainVertexTable();
    case EDGE:
      return getMainEdgeTable();
    default:
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE",
          new Object[]{entityType}));
    }
  }

  /**
   * Returns the only vertex table of this graph, if any.
   * It throws an {@code UnsupportedOperationException} if this graph is not single-table.
   *
   * @return the vertex table
   */
  @Deprecated
  protected CachedVertexTable getMainVertexTable() {
    // Returns null when the only vertex table is not named "V", or when there is none.
    throwIfMultiTable();
    return vertexTables.get(GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME);
  }

  /**
   * Returns the only edge table of this graph, if any. It throws an
   * {@code UnsupportedOperationException} if this graph is not single-table.
   *
   * @return the edge table
   */
  @Deprecated
  protected CachedEdgeTable getMainEdgeTable() {
    // Returns null when the only edge table is not named "E", or when there is none.
    throwIfMultiTable();
    return edgeTables.get(GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME);
  }

  /**
   * Throws exception if this graph is multi-table.
   *
   * @throws UnsupportedOperationException iff this graph is multi-table
   */
  public final void throwIfMultiTable() {
    if (isMultiTable()) {
      // The exception message is the message key itself, not a resolved message.
      throw new UnsupportedOperationException("UNSUPPORTED_OP_ON_MULTITABLE_GRAPH");
    }
  }

  /**
   * Adds the given property to the main table of its entity type. To add a property to a
   * multi-table graph, the property should be added to a table directly. It throws an
   * {@code UnsupportedOperationException} if this graph is not single-table.
   *
   * @param prop
   *    the property
   */
  @Deprecated
  public void addProperty(CachedProperty prop) {
    assert (prop != null);
    assert (prop.getName() != null);
    assert (prop.getEntityType() != null);

    getMainTable(prop.getEntityType()).addProperty(prop);
  }

  /**
   * Renames a property in the main table of its entity type.
   *
   * @param prop
   *    the property
   * @param newName
   *    the new name
   */
  @Deprecated
  public void renameProperty(CachedProperty prop, String newName) {
    getMainTable(prop.getEntityType()).renameProperty(prop, newName);
  }

  /**
   * Looks up the table of a property with the given name in this graph. If the {@code entityType}
   * parameter is specified, it only looks up in tables of that type in this graph.
   *
   * @param name
   *    the name of the looked-up property
   * @param entityType
   *    the type of the properties tables that are looked-up (or {@code null} if entity type of
   *    property should be looked-up)
   * @return the table
   */
  public CachedEntityTable<?> lookupTableOfProperty(String name, EntityType entityType) {
    assert (name != null);
    if (entityType == null) {
      return lookupTableOfPropertyByName(name);
    }
    // Returns null if the main table has the property name mapped to null; a null main table
    // causes a NullPointerException.
    CachedEntityTable<?> table = getMainTable(entityType);
    return table.getProperties().get(name) != null ? table : null;
  }

  /**
   * Looks up the table of a property with the given name in this graph. It is an error if this
   * graph contains both a node table and an edge table with the given property.
   *
   * @param name
   *    the name of the looked-up property
   * @return the table
   * @throws RuntimeException if multiple properties with the same name are found
   */
  private CachedEntityTable<?> lookupTableOfPropertyByName(String name) {
    // Both main tables must exist; if neither has the property, the edge table is returned because
    // the null result equals the null vertex property.
    CachedProperty nodeProp = getMainVertexTable().lookupProperty(name);
    CachedProperty edgeProp = getMainEdgeTable().lookupProperty(name);
    return getLeftOrRightIfNonAmbiguous(nodeProp, edgeProp,
        ErrorMessages.getMessage("AMBIGUOUS_PROPERTY_NAME", new Object[]{name, getName()})) == nodeProp
            ? getMainVertexTable() : getMainEdgeTable();
  }

  /**
   * Looks up a property with the given name in this graph. If the {@code entityType} parameter is
   * specified, it only looks up properties of that type in this graph. To look up a property in a
   * multi-table graph, the property's associated table should be looked-up first. It throws an
   * {@code UnsupportedOperationException} if this graph is not single-table.
   *
   * @param name
   *    the name of the looked-up property
   * @param entityType
   *    the type of the properties that are looked-up (or {@code null} if entity type of property
   *    should be looked-up)
   * @return the property, or {@code null} if the property does not exist in the given graph
   */
  @Deprecated
  public CachedProperty lookupProperty(String name, EntityType entityType) {
    assert (name != null);
    if (entityType == null) {
      return lookupPropertyByName(name);
    }
    return getMainTable(entityType).lookupProperty(name);
  }

  /**
   * Looks up the properties with the given name in all tables. If the {@code entityType} parameter
   * is specified, it only looks up properties of that type in this graph.
   *
   * @param name
   *    the name of the looked-up properties
   * @param entityType
   *    the type of the looked-up properties (or {@code null} if entity type of property should be
   *    looked-up)
   * @return the properties with their associated tables
   * @throws RuntimeException if multiple properties with the same name are found
   */
  public Map<CachedEntityTable<?>, CachedProperty> lookupPropertiesByName(String name, EntityType entityType) {
    assert (name != null);

    // Tables of that type are searched in HashMap order; every table holding the name is returned
    // and none is an error.
    if (entityType != null) {
      Map<CachedEntityTable<?>, CachedProperty> foundProps = new HashMap<>();
      Collection<CachedEntityTable<?>> tables = getTables(entityType).values();
      tables.forEach(table -> {
        CachedProperty prop = table.lookupProperty(name);
        if (prop != null) {
          foundProps.put(table, prop);
        }
      });
      return foundProps;
    }

    // It is an error if both a vertex and an edge property have the given name.
    // Otherwise, look up a property first in vertex tables and then in edge tables.
    Map<CachedEntityTable<?>, CachedProperty> foundVertexProps = lookupPropertiesByName(name, EntityType.VERTEX);
    Map<CachedEntityTable<?>, CachedProperty> foundEdgeProps = lookupPropertiesByName(name, EntityType.EDGE);

    // For example, if "weight" is found in any vertex table and in any edge table, the lookup
    // fails instead of choosing one.
    if (foundVertexProps.size() > 0 && foundEdgeProps.size() > 0) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("AMBIGUOUS_PROPERTY_NAME",
          new Object[]{name, getName()}));
    }

    if (foundVertexProps.size() > 0) {
      return foundVertexProps;
    } else {
      return foundEdgeProps;
    }
  }

  /**
   * Looks up a property with the given name in the given table of this graph.
   *
   * @param name
   *    the name of the looked-up property
   * @param entityType
   *    the type of the property
   * @param tableName
   *    the name of the property's table
   * @return the property, or {@code null} if the property does not exist in the given table
   */
  public CachedProperty lookupProperty(String name, EntityType entityType, String tableName) {
    assert (name != null);
    assert (entityType != null);
    // Throws a NullPointerException when no table of that name and type exists.
    return getTableByName(tableName, entityType).lookupProperty(name);
  }

  /**
   * Looks up a property with the given name in this graph.
   *
   * @param name
   *    the name of the looked-up property
   * @return the property, or {@code null} if the property does not exist in the given graph
   */
  private CachedProperty lookupPropertyByName(String name) {
    // Returns null when neither main table has the name, and throws when both do.
    return getLeftOrRightIfNonAmbiguous(getMainVertexTable().lookupProperty(name),
        getMainEdgeTable().lookupProperty(name),
        ErrorMessages.getMessage("AMBIGUOUS_PROPERTY_NAME", new Object[]{name, getName()}));
  }

  /**
   * Sets the given vertex labels on the main vertex table.
   *
   * @param labels
   *    the labels
   */
  @Deprecated
  public void setVertexLabels(GmSetProperty<String> labels) {
    getMainVertexTable().setVertexLabels(labels);
  }

  @Deprecated
  public void setVertexLabelsIndex(GmLabelIndex labelIndex) {
    getMainVertexTable().setVertexLabelsIndex(labelIndex);
  }

  public void setLabelHistogram(LabelHistogram index) {
    labelHistogram = index;
  }

  /**
   * Sets the given edge labels on the main edge table.
   *
   * @param label
   *    the labels
   */
  @Deprecated
  public void setEdgeLabel(GmStringProperty label) {
    getMainEdgeTable().setEdgeLabel(label);
  }

  /**
   * Sets Published flag.
   *
   * @param published whether this graph is published
   */
  public void setPublished(boolean published) {
    this.published = published;
  }

  /**
   * Gets the pgx vertex properties dictionary.
   *
   * @deprecated This is a single-table API that is discouraged to be used.
   * This API will return for a single-table graph with v & e tables, the vertex table's properties dictionary.
   *
   * @return  the vertex properties dictionary.
   */
  @Deprecated
  public Map<String, CachedProperty> getVertexPropertiesWithNames() {
    return getMainVertexTable().getVertexProperties();
  }

  /**
   * Gets the pgx edge properties dictionary.
   *
   * @deprecated This is a single-table API that is discouraged to be used.
   * This API will return for a single-table graph with v & e tables, the edge table's properties dictionary.
   *
   * @return  the edge properties dictionary.
   */
  @Deprecated
  public Map<String,CachedProperty> getEdgePropertiesWithNames() {
    return getMainEdgeTable().getEdgeProperties();
  }
  
  /**
   * Get the pgx vertex properties collection
   * 
   * @deprecated This is a single-table API that is discouraged to be used.
   * This API will return for a single-table graph with v & e tables, only the vertex table's properties collection.
   * 
   * @return  the vertex properties collection
   */
  @Deprecated
  public Collection<CachedProperty> getVertexProperties() {
    return getMainVertexTable().getVertexProperties().values();
  }

  /**
   * Get the pgx edge properties collection
   * 
   * @deprecated This is a single-table API that is discouraged to be used.
   * This API will return for a single-table graph with v & e tables, only the edge table's properties collection.
   * 
   * @return  the edge properties collection
   */
  @Deprecated
  public Collection<CachedProperty> getEdgeProperties() {
    return getMainEdgeTable().getEdgeProperties().values();
  }
  /**
   * Gets the vertex labels.
   *
   * @deprecated This is a single-table API that is discouraged to be used.
   * This API will return for a single-table graph with v & e tables, the vertex table's labels.
   *
   * @return the vertex labels
   */
  @Deprecated
  public CachedVertexLabels getVertexLabels() {
    return getMainVertexTable().getVertexLabels();
  }

  public LabelHistogram getLabelHistogram() {
    return labelHistogram;
  }

  /**
   * Gets the edge labels.
   *
   * @deprecated This is a single-table API that is discouraged to be used.
   * This API will return for a single-table graph with v & e tables, the edge table's labels.
   *
   * @return the edge labels
   */
  @Deprecated
  public CachedEdgeLabel getEdgeLabel() {
    return getMainEdgeTable().getEdgeLabel();
  }

  @Deprecated
  public CachedLabelIndex getVertexLabelsIndex() {
    return getMainVertexTable().getVertexLabelsIndex();
  }

  /**
   * Gets the reachability graph cache for this graph.
   *
   * @return the cache
   */
  public ReachabilityGraphCache getReachabilityGraphCache() {
    // Created lazily on first use; this is not synchronized, so concurrent first calls can each
    // create a cache.
    if (reachabilityGraphCache == null) {
      this.reachabilityGraphCache = new ReachabilityGraphCache();
    }
    return reachabilityGraphCache;
  }

  public boolean isPublished() {
    return published;
  }

  public SubgraphMatchVertexTablesContext getVertexTablesContext() {
    return vertexTablesContext;
  }

  /**
   * Invalidates context of vertex tables.
   */
  private void invalidateVertexTablesContext() {
    vertexTablesContext = null;
  }

  public void setVertexTablesContext(SubgraphMatchVertexTablesContext vertexTablesContext) {
    this.vertexTablesContext = vertexTablesContext;
  }

  public SubgraphMatchEdgeTablesContext getEdgeTablesContext() {
    return edgeTablesContext;
  }

  /**
   * Invalidates context of edge tables.
   */
  private void invalidateEdgeTablesContext() {
    edgeTablesContext = null;
  }

  public void setEdgeTablesContext(SubgraphMatchEdgeTablesContext edgeTablesContext) {
    this.edgeTablesContext = edgeTablesContext;
  }

  /**
   * Invalidates context of tables of given type if entity type is not {@code null}, else
   * invalidates context of tables of any type.
   *
   * @param entityType entity type or {@code null}
   */
  public void invalidateTablesContext(EntityType entityType) {
    // A null type clears both contexts, for changes that affect tables of either kind.
    if (entityType == null) {
      invalidateVertexTablesContext();
      invalidateEdgeTablesContext();
    } else {
      switch (entityType) {
        case VERTEX:
          invalidateVertexTablesContext();
          break;
        case EDGE:
          invalidateEdgeTablesContext();
          break;
        default:
          throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE",
              new Object[]{entityType}));
      }
    }
  }

  /**
   * Remove property with the given name from the main table of its entity type. It throws an
   * {@code UnsupportedOperationException} if this graph is not single-table.
   *
   * @param prop
   *    the property
   * @return true if the property was removed
   */
  @Deprecated
  public boolean removeProperty(CachedProperty prop) {
    EntityType entityType = prop.getEntityType();
    return getMainTable(entityType).removeProperty(prop);
  }

  /**
   * Returns null when both are null and throws only when both are non-null.
   */
  private <R> R getLeftOrRightIfNonAmbiguous(R left, R right, String errorMessage) {
    if (left != null && right != null) {
      throw new IllegalArgumentException(errorMessage);
    } else if (left != null) {
      return left;
    }
    return right;
  }
}
