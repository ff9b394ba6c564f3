package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A graph topology with its named vertex and edge tables and their properties and labels. A
 * homogeneous graph has one vertex table "V" and one edge table "E"; build one with
 * {@link #create(GmGraph, PropertyMap, PropertyMap, GmSetProperty, GmStringProperty)}.
 */
public class GmGraphWithProperties implements Measurable, MemoryResource {

  public static final String DEFAULT_VERTEX_TABLE_NAME = "V";
  public static final String DEFAULT_EDGE_TABLE_NAME = "E";

  private final DataStructureFactory factory;
  private final GmGraph graph;
  private final Map<String, GmVertexTableWithProperties> vertexTables;
  private final Map<String, GmEdgeTableWithProperties> edgeTables;
  private final boolean ownsGraph;

  public GmGraphWithProperties(DataStructureFactory factory, GmGraph graph,
      Map<String, GmVertexTableWithProperties> vertexTables, Map<String, GmEdgeTableWithProperties> edgeTables) {
    this(factory, graph, vertexTables, edgeTables, true);
  }

  /**
   * @param ownsGraph false if the topology is shared with another graph and must stay open when
   *                  this one is closed
   */
  public GmGraphWithProperties(DataStructureFactory factory, GmGraph graph,
      Map<String, GmVertexTableWithProperties> vertexTables, Map<String, GmEdgeTableWithProperties> edgeTables,
      boolean ownsGraph) {
    this.factory = factory;
    this.graph = graph;
    this.vertexTables = new LinkedHashMap<>(vertexTables);
    this.edgeTables = new LinkedHashMap<>(edgeTables);
    this.ownsGraph = ownsGraph;
  }

  /** A homogeneous graph: the single vertex table "V" and edge table "E" of graph with the given properties. */
  public static GmGraphWithProperties create(GmGraph graph, PropertyMap vertexProperties, PropertyMap edgeProperties,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    GmVertexTableWithProperties v =
        new GmVertexTableWithProperties(graph.getMainVertexTable(), vertexProperties, vertexLabels);
    GmEdgeTableWithProperties e =
        new GmEdgeTableWithProperties(v, v, graph.getMainEdgeTable(), edgeProperties, edgeLabel);
    Map<String, GmVertexTableWithProperties> vs = new LinkedHashMap<>();
    vs.put(DEFAULT_VERTEX_TABLE_NAME, v);
    Map<String, GmEdgeTableWithProperties> es = new LinkedHashMap<>();
    es.put(DEFAULT_EDGE_TABLE_NAME, e);
    return new GmGraphWithProperties(graph.getArrayFactory(), graph, vs, es);
  }

  public GmGraph getGraph() {
    return graph;
  }

  public DataStructureFactory getArrayFactory() {
    return factory;
  }

  public Map<String, GmVertexTableWithProperties> getVertexTablesWithNames() {
    return vertexTables;
  }

  public Map<String, GmEdgeTableWithProperties> getEdgeTablesWithNames() {
    return edgeTables;
  }

  public List<GmVertexTableWithProperties> getVertexTables() {
    return new ArrayList<>(vertexTables.values());
  }

  public List<GmEdgeTableWithProperties> getEdgeTables() {
    return new ArrayList<>(edgeTables.values());
  }

  public GmVertexTableWithPropertiesDictionary getVertexTableWithPropertiesDictionary() {
    return new GmVertexTableWithPropertiesDictionary(vertexTables.values());
  }

  public GmEdgeTableWithPropertiesDictionary getEdgeTableWithPropertiesDictionary() {
    return new GmEdgeTableWithPropertiesDictionary(edgeTables.values());
  }

  /** Adds the vertex table under its entity table's name unless it is already in this graph. */
  public void addVertexTable(GmVertexTableWithProperties table) {
    if (!vertexTables.containsValue(table)) {
      vertexTables.put(table.getEntityTable().getName(), table);
    }
  }

  /** Adds the edge table under its entity table's name unless it is already in this graph. */
  public void addEdgeTable(GmEdgeTableWithProperties table) {
    if (!edgeTables.containsValue(table)) {
      edgeTables.put(table.getEntityTable().getName(), table);
    }
  }

  public boolean isMultiTable() {
    return vertexTables.size() > 1 || edgeTables.size() > 1;
  }

  /** Multi-table, or a single table not named "V" or "E". */
  public boolean isHeterogeneous() {
    return isMultiTable() || (vertexTables.size() == 1 && !vertexTables.containsKey(DEFAULT_VERTEX_TABLE_NAME))
        || (edgeTables.size() == 1 && !edgeTables.containsKey(DEFAULT_EDGE_TABLE_NAME));
  }

  public void throwIfMultiTable() {
    if (isMultiTable()) {
      throw new UnsupportedOperationException("UNSUPPORTED_OP_ON_MULTITABLE_GRAPH");
    }
  }

  public GmVertexTableWithProperties getMainVertexTable() {
    throwIfMultiTable();
    return vertexTables.isEmpty() ? null : vertexTables.values().iterator().next();
  }

  public GmEdgeTableWithProperties getMainEdgeTable() {
    throwIfMultiTable();
    return edgeTables.isEmpty() ? null : edgeTables.values().iterator().next();
  }

  public PropertyMap getVertexPropertiesWithNames() {
    return getMainVertexTable().getPropertiesWithNames();
  }

  public PropertyMap getEdgePropertiesWithNames() {
    return getMainEdgeTable().getPropertiesWithNames();
  }

  public List<GmProperty<?>> getVertexProps() {
    return new ArrayList<>(getVertexPropertiesWithNames().values());
  }

  public List<GmProperty<?>> getNodeProps() {
    return getVertexProps();
  }

  public List<GmProperty<?>> getEdgeProps() {
    return new ArrayList<>(getEdgePropertiesWithNames().values());
  }

  public GmSetProperty<String> getVertexLabels() {
    return getMainVertexTable().getVertexLabels();
  }

  public GmStringProperty getEdgeLabel() {
    return getMainEdgeTable().getEdgeLabel();
  }

  /**
   * Checks that every table belongs to the topology and that every property and label has one
   * value per entity of its table; throws IllegalStateException otherwise.
   */
  public void validate() {
    for (Map.Entry<String, GmVertexTableWithProperties> e : vertexTables.entrySet()) {
      if (!graph.getVertexTables().contains(e.getValue().getEntityTable())) {
        throw new IllegalStateException("vertex table " + e.getKey() + " is not part of the graph");
      }
      validateSizes(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, GmEdgeTableWithProperties> e : edgeTables.entrySet()) {
      GmEdgeTableWithProperties table = e.getValue();
      if (!graph.getEdgeTables().contains(table.getEntityTable())) {
        throw new IllegalStateException("edge table " + e.getKey() + " is not part of the graph");
      }
      if (table.getSourceTable() == null || table.getDestinationTable() == null
          || table.getSourceTable().getEntityTable() != table.getEntityTable().getSourceVertexTable()
          || table.getDestinationTable().getEntityTable() != table.getEntityTable().getDestinationVertexTable()) {
        throw new IllegalStateException("edge table " + e.getKey() + " has wrong source or destination table");
      }
      validateSizes(e.getKey(), table);
    }
  }

  private static void validateSizes(String name, GmEntityTableWithProperties<?> table) {
    long n = table.numElements();
    table.getPropertiesWithNames().forEach((propName, prop) -> {
      if (prop == null || prop.size() != n) {
        throw new IllegalStateException("property " + propName + " of table " + name + " does not have " + n
            + " values");
      }
    });
    GmProperty<?> labels = table.getLabels();
    if (labels != null && labels.size() != n) {
      throw new IllegalStateException("labels of table " + name + " do not have " + n + " values");
    }
  }

  /**
   * Prepares the graph for analysis: makes the reverse edges if asked. The topology is always
   * built semi-sorted and degrees come from the CSR arrays, so the other two flags need no work.
   */
  public void empower(boolean reverseEdges, boolean semiSort, boolean degreeCache) {
    if (reverseEdges) {
      graph.makeReverseEdges();
    }
  }

  @Override
  public long getSizeInBytes() {
    long size = graph.getSizeInBytes();
    for (GmEntityTableWithProperties<?> table : vertexTables.values()) {
      size += table.getSizeInBytes() - table.getEntityTable().getSizeInBytes();
    }
    for (GmEntityTableWithProperties<?> table : edgeTables.values()) {
      size += table.getSizeInBytes() - table.getEntityTable().getSizeInBytes();
    }
    return size;
  }

  /** Frees the topology if this graph owns it; properties and labels are freed by their owners. */
  @Override
  public void close() {
    if (ownsGraph) {
      graph.close();
    }
  }
}
