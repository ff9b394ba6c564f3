/*
 * Groups the vertices of a single-table graph by their label set, and the edges by label plus the
 * groups of their two end points, then builds a multi-table graph with one vertex table per vertex
 * group and one edge table per edge group. The first pass records, for each old vertex, its group
 * and its position in that group (tableOf, indexOf). Edge end points, the mapping from old to new
 * ids and the property copies all read these two arrays. Tables are added to the builder in group
 * order, so index t names the same group in every later loop. After the build, old vertex and edge
 * ids are mapped to new ones, so that properties holding ids can be rewritten while they are
 * copied.
 */
package oracle.pgx.runtime.mutation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Splits a homogeneous graph into one vertex table per vertex label and one edge table per edge
 * label. A vertex with several labels goes to the table named by its sorted labels joined with
 * "_"; unlabeled vertices and edges go to tables "V" and "E". An edge label used between several
 * pairs of vertex tables gives one table per pair, named label_source_destination. Every table
 * gets the properties of the source graph's table, with the values of its elements.
 */
public final class Heterogenize {

  private Heterogenize() {
  }

  public static GmGraphWithProperties heterogenize(DataStructureFactory factory, GmGraphWithProperties graphWP,
      HeterogenizeStrategy strategy) {
    GmGraph graph = graphWP.getGraph();
    GmVertexTableWithProperties vertexTable = graphWP.getMainVertexTable();
    GmEdgeTableWithProperties edgeTable = graphWP.getMainEdgeTable();
    GmSetProperty<String> vertexLabels = vertexTable.getVertexLabels();
    GmStringProperty edgeLabel = edgeTable.getEdgeLabel();

    // Groups are numbered in order of first appearance, and members are added in ascending old id.
    // Example: vertices 0..3 labelled {A}, {B}, {A}, {} give group 0 "A" (0, 2), group 1 "B" (1)
    // and group 2 "V" (3), with indexOf 0, 0, 1, 0.
    int n = graph.numVertices();
    List<String> vertexNames = new ArrayList<>();
    List<IntArrayList> vertexGroups = new ArrayList<>();
    Map<String, Integer> vertexGroupOf = new HashMap<>();
    int[] tableOf = new int[n];
    int[] indexOf = new int[n];
    for (int v = 0; v < n; v++) {
      String name = vertexTableName(vertexLabels == null ? null : vertexLabels.get(v));
      int t = vertexGroupOf.computeIfAbsent(name, k -> {
        vertexNames.add(k);
        vertexGroups.add(new IntArrayList());
        return vertexGroups.size() - 1;
      });
      tableOf[v] = t;
      indexOf[v] = vertexGroups.get(t).size();
      vertexGroups.get(t).add(v);
    }
    // With no vertices at all, one empty default vertex table is still made; the check for a
    // label-free, edge-free graph below compares against exactly this name list.
    if (vertexGroups.isEmpty()) {
      vertexNames.add(GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME);
      vertexGroups.add(new IntArrayList());
    }

    List<String> edgeLabels = new ArrayList<>();
    List<int[]> edgeEnds = new ArrayList<>();
    List<LongArrayList> edgeGroups = new ArrayList<>();
    Map<String, Integer> edgeGroupOf = new HashMap<>();
    Map<String, Integer> pairsPerLabel = new HashMap<>();
    // Edges are visited in CSR order, so each edge group lists its edge indices in ascending
    // order. In the group key, '\0' separates the label and the two group indices, so that ("x",
    // 1, 23) and ("x", 12, 3) get different keys.
    for (int v = 0; v < n; v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        String label = edgeLabel == null || edgeLabel.get(e) == null || edgeLabel.get(e).isEmpty()
            ? GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME : edgeLabel.get(e);
        int s = tableOf[v];
        int d = tableOf[graph.nodeIdx(e)];
        int t = edgeGroupOf.computeIfAbsent(label + '\0' + s + '\0' + d, k -> {
          edgeLabels.add(label);
          edgeEnds.add(new int[] {s, d});
          edgeGroups.add(new LongArrayList());
          // pairsPerLabel counts the distinct (source group, destination group) pairs per label;
          // the edge table naming depends on it.
          pairsPerLabel.merge(label, 1, Integer::sum);
          return edgeGroups.size() - 1;
        });
        edgeGroups.get(t).add(e);
      }
    }
    if (edgeGroups.isEmpty() && vertexNames.equals(List.of(GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME))) {
      // a graph without labels and edges (or empty) stays homogeneous, with empty default tables
      edgeLabels.add(GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME);
      // Both ends point at vertex group 0, which is the only group at this point.
      edgeEnds.add(new int[] {0, 0});
      edgeGroups.add(new LongArrayList());
      pairsPerLabel.put(GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME, 1);
    }

    GmVertexTable source = vertexTable.getVertexTable();
    GmEdgeTable sourceEdges = edgeTable.getEdgeTable();
    GmGraph.Builder builder = new GmGraph.Builder(factory, graph.isDirected());
    // Each new vertex keeps the key of its old vertex. Vertex group t becomes the t-th built
    // vertex table, which the id mapping and the property tables rely on.
    for (int t = 0; t < vertexGroups.size(); t++) {
      IntArrayList members = vertexGroups.get(t);
      Object[] keys = new Object[members.size()];
      for (int i = 0; i < keys.length; i++) {
        keys[i] = source.idToKey(members.getInt(i));
      }
      builder.addVertexTable(vertexNames.get(t), VertexKeyMapping.of(source.getEntityKeyType(), keys));
    }
    for (int t = 0; t < edgeGroups.size(); t++) {
      LongArrayList members = edgeGroups.get(t);
      int[] src = new int[members.size()];
      int[] dst = new int[members.size()];
      long[] keys = new long[members.size()];
      for (int i = 0; i < src.length; i++) {
        long e = members.getLong(i);
        // End points are given as positions within their own vertex tables, not as old global ids;
        // ends supplies which tables those are.
        src[i] = indexOf[graph.nodeIdxSrc(e)];
        dst[i] = indexOf[graph.nodeIdx(e)];
        keys[i] = sourceEdges.indexToKey(e);
      }
      String label = edgeLabels.get(t);
      int[] ends = edgeEnds.get(t);
      // Example: "knows" used only from A to B gives a table named "knows". If it is used from A
      // to B and from A to A, the tables are "knows_A_B" and "knows_A_A".
      String name = pairsPerLabel.get(label) == 1 ? label
          : label + "_" + vertexNames.get(ends[0]) + "_" + vertexNames.get(ends[1]);
      builder.addEdgeTable(name, ends[0], ends[1], src, dst, keys);
    }
    GmGraph result = builder.build();

    // A new vertex id is the start id of its table plus its position in it. Example: if table 1
    // starts at id 2, old vertex 1 at index 0 becomes 2.
    int[] oldToNew = new int[n];
    for (int v = 0; v < n; v++) {
      oldToNew[v] = result.getVertexTables().get(tableOf[v]).getStartId() + indexOf[v];
    }
    // getEdgeIndices(t)[i] is the builder's index for the i-th edge passed to table t, and
    // getEdgeId turns it into a result edge id. Math.toIntExact throws ArithmeticException if the
    // edge count exceeds the int range.
    long[] oldToNewEdge = new long[Math.toIntExact(graph.numEdges())];
    for (int t = 0; t < edgeGroups.size(); t++) {
      long[] idx = builder.getEdgeIndices(t);
      for (int i = 0; i < idx.length; i++) {
        oldToNewEdge[(int) edgeGroups.get(t).getLong(i)] = result.getEdgeTables().get(t).getEdgeId(idx[i]);
      }
    }

    Map<String, GmVertexTableWithProperties> vertexTables = new LinkedHashMap<>();
    List<GmVertexTableWithProperties> byIndex = new ArrayList<>();
    // For member j of the group (old id members[j]), its value goes to index j. Vertex-valued and
    // edge-valued properties are remapped to new ids, while labels are copied without remapping.
    for (int t = 0; t < vertexGroups.size(); t++) {
      IntArrayList members = vertexGroups.get(t);
      int size = members.size();
      PropertyMap props = new PropertyMap();
      for (Map.Entry<String, GmProperty<?>> p : vertexTable.getPropertiesWithNames().entrySet()) {
        props.put(p.getKey(), MutationSupport.copy(factory, result, p.getValue(), size, size,
            j -> members.getInt((int) j), j -> j, oldToNew, oldToNewEdge));
      }
      GmSetProperty<String> labels = vertexLabels == null ? null : MutationSupport.copy(factory, result,
          vertexLabels, size, size, j -> members.getInt((int) j), j -> j, null, null);
      GmVertexTableWithProperties table =
          new GmVertexTableWithProperties(result.getVertexTables().get(t), props, labels);
      vertexTables.put(vertexNames.get(t), table);
      byIndex.add(table);
    }
    Map<String, GmEdgeTableWithProperties> edgeTables = new LinkedHashMap<>();
    // For member j, its value lands at idx[j], the builder's index for that edge in table t, which
    // need not equal j.
    for (int t = 0; t < edgeGroups.size(); t++) {
      LongArrayList members = edgeGroups.get(t);
      long[] idx = builder.getEdgeIndices(t);
      int size = members.size();
      PropertyMap props = new PropertyMap();
      for (Map.Entry<String, GmProperty<?>> p : edgeTable.getPropertiesWithNames().entrySet()) {
        props.put(p.getKey(), MutationSupport.copy(factory, result, p.getValue(), size, size,
            j -> members.getLong((int) j), j -> idx[(int) j], oldToNew, oldToNewEdge));
      }
      GmStringProperty labels = edgeLabel == null ? null : MutationSupport.copy(factory, result, edgeLabel, size,
          size, j -> members.getLong((int) j), j -> idx[(int) j], null, null);
      GmEdgeTable table = result.getEdgeTables().get(t);
      int[] ends = edgeEnds.get(t);
      // Edge tables are keyed by the name the built table holds, and they are linked to the
      // property vertex tables of their source and destination groups through byIndex.
      edgeTables.put(table.getName(),
          new GmEdgeTableWithProperties(byIndex.get(ends[0]), byIndex.get(ends[1]), table, props, labels));
    }
    return new GmGraphWithProperties(factory, result, vertexTables, edgeTables);
  }

  /**
   * Labels are sorted through a TreeSet, so their order does not matter: {B, A} and {A, B} both
   * give "A_B". A null or empty set gives the default vertex table name.
   */
  private static String vertexTableName(Set<String> labels) {
    if (labels == null || labels.isEmpty()) {
      return GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME;
    }
    return String.join("_", new TreeSet<>(labels));
  }
}
