/*
 * Runs in two passes over the same name lists. The first turns each vertex table's key column into
 * a key-to-id mapping registered with the builder, then resolves every edge row's source and
 * destination keys through those mappings before the builder yields the graph. The second copies
 * the remaining columns into property maps, wraps each table around the graph's matching table,
 * and pairs each edge table with its source and destination vertex tables by index.
 */
package oracle.pgx.runtime.mutation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Builds a directed graph from tables (frames): each vertex table's rows are vertices keyed by its
 * key column; each edge table's rows are edges whose end points are found by looking up the
 * source and destination key columns in the named vertex tables. All other columns become
 * properties; edges keep their row numbers as keys.
 */
public final class GraphFromTables {

  private GraphFromTables() {
  }

  /** A table whose rows are vertices, with the column holding their keys. */
  public static final class VertexTableFromTable {
    final GmEntityTableWithProperties<?> table;
    final String keyColumnName;

    public VertexTableFromTable(GmEntityTableWithProperties<?> table, String keyColumnName) {
      this.table = table;
      this.keyColumnName = keyColumnName;
    }
  }

  /** A table whose rows are edges, with the vertex tables and key columns of their end points. */
  public static final class EdgeTableFromTable {
    final GmEntityTableWithProperties<?> table;
    final String sourceVertexTable;
    final String sourceKeyColumnName;
    final String destinationVertexTable;
    final String destinationKeyColumnName;

    public EdgeTableFromTable(GmEntityTableWithProperties<?> table, String sourceVertexTable,
        String sourceKeyColumnName, String destinationVertexTable, String destinationKeyColumnName) {
      this.table = table;
      this.sourceVertexTable = sourceVertexTable;
      this.sourceKeyColumnName = sourceKeyColumnName;
      this.destinationVertexTable = destinationVertexTable;
      this.destinationKeyColumnName = destinationKeyColumnName;
    }
  }

  /**
   * Throws IllegalArgumentException when a named column or vertex table is missing, an edge key
   * has no vertex, or a key column is not int, long or string; tables with more rows than fit in
   * an int throw ArithmeticException.
   */
  public static GmGraphWithProperties createGraphFromTables(DataStructureFactory factory,
      Map<String, VertexTableFromTable> vertexTables, Map<String, EdgeTableFromTable> edgeTables) {
    GmGraph.Builder builder = new GmGraph.Builder(factory, true);
    Map<String, Integer> vertexIndex = new HashMap<>();
    List<VertexKeyMapping> mappings = new ArrayList<>();
    // Copying the key set fixes one order for both passes, so index t names the same table when
    // building and when wrapping.
    List<String> vertexNames = new ArrayList<>(vertexTables.keySet());
    for (String name : vertexNames) {
      VertexTableFromTable t = vertexTables.get(name);
      GmProperty<?> keyColumn = column(t.table, t.keyColumnName);
      // Keys are gathered into an array, so Math.toIntExact caps a table at Integer.MAX_VALUE
      // rows.
      Object[] keys = new Object[Math.toIntExact(t.table.numElements())];
      for (int i = 0; i < keys.length; i++) {
        keys[i] = keyColumn.GET(i);
      }
      VertexKeyMapping mapping = VertexKeyMapping.of(keyType(keyColumn), keys);
      // mappings is filled in name order but read below with the index addVertexTable returned, so
      // the two numberings must agree.
      mappings.add(mapping);
      vertexIndex.put(name, builder.addVertexTable(name, mapping));
    }
    List<String> edgeNames = new ArrayList<>(edgeTables.keySet());
    // Remembers each edge table's source and destination vertex table index for pairing in the
    // second pass.
    int[][] ends = new int[edgeNames.size()][];
    for (int t = 0; t < edgeNames.size(); t++) {
      EdgeTableFromTable table = edgeTables.get(edgeNames.get(t));
      int src = vertexTable(vertexIndex, table.sourceVertexTable);
      int dst = vertexTable(vertexIndex, table.destinationVertexTable);
      ends[t] = new int[] {src, dst};
      long[] rows = new long[Math.toIntExact(table.table.numElements())];
      for (int r = 0; r < rows.length; r++) {
        rows[r] = r;
      }
      // End points are resolved before build, so a key with no vertex aborts before any graph
      // exists.
      builder.addEdgeTable(edgeNames.get(t), src, dst,
          endPoints(table.table, table.sourceKeyColumnName, mappings.get(src)),
          endPoints(table.table, table.destinationKeyColumnName, mappings.get(dst)), rows);
    }
    GmGraph graph = builder.build();

    Map<String, GmVertexTableWithProperties> vertexResult = new LinkedHashMap<>();
    List<GmVertexTableWithProperties> byIndex = new ArrayList<>();
    for (int t = 0; t < vertexNames.size(); t++) {
      VertexTableFromTable source = vertexTables.get(vertexNames.get(t));
      long n = source.table.numElements();
      PropertyMap props = copyColumns(factory, graph, source.table, n, null, source.keyColumnName);
      // The t-th name is paired with graph.getVertexTables().get(t), relying on tables being
      // numbered in the order they were added.
      GmVertexTableWithProperties table = new GmVertexTableWithProperties(graph.getVertexTables().get(t), props, null);
      vertexResult.put(vertexNames.get(t), table);
      byIndex.add(table);
    }
    Map<String, GmEdgeTableWithProperties> edgeResult = new LinkedHashMap<>();
    for (int t = 0; t < edgeNames.size(); t++) {
      EdgeTableFromTable source = edgeTables.get(edgeNames.get(t));
      // getEdgeIndices(t) gives, per row, where the builder placed that edge, so each row's values
      // follow its edge; both key columns are left out.
      PropertyMap props = copyColumns(factory, graph, source.table, source.table.numElements(),
          builder.getEdgeIndices(t), source.sourceKeyColumnName, source.destinationKeyColumnName);
      // ends[t] holds builder indices, which byIndex can serve only because it was filled in the
      // same order.
      edgeResult.put(edgeNames.get(t), new GmEdgeTableWithProperties(byIndex.get(ends[t][0]),
          byIndex.get(ends[t][1]), graph.getEdgeTables().get(t), props, null));
    }
    return new GmGraphWithProperties(factory, graph, vertexResult, edgeResult);
  }

  /** Copies of the columns other than the excluded ones, row r going to index rowTo[r] (r if null). */
  private static PropertyMap copyColumns(DataStructureFactory factory, GmGraph graph,
      GmEntityTableWithProperties<?> table, long n, long[] rowTo, String... excluded) {
    PropertyMap props = new PropertyMap();
    table.getPropertiesWithNames().forEach((name, column) -> {
      // List.of throws NullPointerException if an excluded name is null.
      if (!List.of(excluded).contains(name)) {
        // The target index is chosen once per column: identity when rowTo is null, otherwise a
        // lookup, e.g. row 2 goes to rowTo[2].
        props.put(name, MutationSupport.copy(factory, graph, column, n, n, r -> r,
            rowTo == null ? r -> r : r -> rowTo[(int) r], null, null));
      }
    });
    return props;
  }

  private static int[] endPoints(GmEntityTableWithProperties<?> table, String keyColumnName,
      VertexKeyMapping mapping) {
    GmProperty<?> keyColumn = column(table, keyColumnName);
    int[] ids = new int[Math.toIntExact(table.numElements())];
    for (int r = 0; r < ids.length; r++) {
      Object key = keyColumn.GET(r);
      ids[r] = mapping.getVertexId(key);
      // getVertexId returns -1 for a key absent from the vertex table; the error names that key.
      if (ids[r] == -1) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", key));
      }
    }
    return ids;
  }

  /**
   * Turns a vertex table name into the builder index recorded in the first pass.
   */
  private static int vertexTable(Map<String, Integer> vertexIndex, String name) {
    Integer idx = vertexIndex.get(name);
    if (idx == null) {
      throw new IllegalArgumentException("no vertex table " + name);
    }
    return idx;
  }

  private static GmProperty<?> column(GmEntityTableWithProperties<?> table, String name) {
    GmProperty<?> column = table.getProperty(name);
    if (column == null) {
      throw new IllegalArgumentException("no column " + name);
    }
    return column;
  }

  /**
   * A column of any other type, for example double, fails here before any mapping is built.
   */
  private static IdType keyType(GmProperty<?> keyColumn) {
    switch (keyColumn.getType()) {
      case INTEGER:
        return IdType.INTEGER;
      case LONG:
        return IdType.LONG;
      case STRING:
        return IdType.STRING;
      default:
        throw new IllegalArgumentException("vertex keys cannot be of type " + keyColumn.getType());
    }
  }
}
