/*
 * Builds the single-table, string-keyed graph that the mutation tests start from, and renders any
 * GmGraphWithProperties as text so a test can compare whole graphs with one assertEquals. vertices
 * lists vertices in table and id order, after validating the graph. edges sorts its lines, so edge
 * comparisons do not depend on CSR order. Both prefix each line with the table name only for
 * multi-table graphs, and both use appendProps to print property values.
 */
package oracle.pgx.runtime.mutation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/** The graph the mutation tests start from, and a readable description of a graph. */
final class MutationFixture {

  /**
   * One factory is shared by every mutation test through static import.
   */
  static final DataStructureFactory FACTORY = new DataStructureFactory();

  private MutationFixture() {
  }

  /**
   * Vertices a[P] b[P] c[Q] d[] with age 1..4; edges (key weight label) a>b 10 1.0 x, a>c 11 2.0 y,
   * b>c 12 3.0 x, c>a 13 4.0 z, c>c 14 5.0 z, a>b 15 6.0 x.
   */
  static GmGraphWithProperties graph() {
    GmGraph.Builder builder = new GmGraph.Builder(FACTORY, true);
    builder.addVertexTable("V", VertexKeyMapping.of(IdType.STRING, new Object[] {"a", "b", "c", "d"}));
    // Source and destination table index 0 refer to the vertex table just added. The edges are
    // given in key order, 10 to 15.
    builder.addEdgeTable("E", 0, 0, new int[] {0, 0, 1, 2, 2, 0}, new int[] {1, 2, 2, 0, 2, 1},
        new long[] {10, 11, 12, 13, 14, 15});
    GmGraph graph = builder.build();
    // Properties are indexed by CSR edge id, so the values of input edge i are written at idx[i].
    // For example, input 3 (c>a) follows a's three edges and b>c, so it lands at CSR id 4.
    long[] idx = builder.getEdgeIndices(0);
    IntegerProperty age = new IntegerProperty(FACTORY, 4);
    GmStringSetProperty labels = new GmStringSetProperty(FACTORY, 4);
    // A null entry becomes an empty label set, which vertices prints as [].
    String[] vertexLabels = {"P", "P", "Q", null};
    for (int v = 0; v < 4; v++) {
      age.set(v, v + 1);
      labels.set(v, vertexLabels[v] == null ? Collections.emptySet() : Set.of(vertexLabels[v]));
    }
    DoubleProperty weight = new DoubleProperty(FACTORY, 6);
    GmStringProperty edgeLabel = new GmStringProperty(FACTORY, 6);
    String[] edgeLabels = {"x", "y", "x", "z", "z", "x"};
    for (int i = 0; i < 6; i++) {
      // Weights 1.0 to 6.0 follow input order, so key 10 has w=1.0 and key 15 has w=6.0.
      weight.set(idx[i], i + 1);
      edgeLabel.set(idx[i], edgeLabels[i]);
    }
    PropertyMap vertexProps = new PropertyMap();
    vertexProps.put("age", age);
    PropertyMap edgeProps = new PropertyMap();
    edgeProps.put("w", weight);
    return GmGraphWithProperties.create(graph, vertexProps, edgeProps, labels, edgeLabel);
  }

  /** The vertices in id order: [table:]key{labels} prop=value..., after checking the graph validates. */
  static String vertices(GmGraphWithProperties g) {
    // Validation runs first, so a malformed graph fails before anything is printed.
    g.validate();
    List<String> out = new ArrayList<>();
    for (Map.Entry<String, GmVertexTableWithProperties> t : g.getVertexTablesWithNames().entrySet()) {
      GmVertexTableWithProperties table = t.getValue();
      for (int i = 0; i < table.numElements(); i++) {
        StringBuilder s = new StringBuilder(g.isMultiTable() ? t.getKey() + ":" : "");
        // idToKey takes a global id, so the table's start id is added to the row index.
        s.append(table.getVertexTable().idToKey(table.getVertexTable().getStartId() + i));
        if (table.getVertexLabels() != null) {
          // Labels are copied into a TreeSet so that several labels always print in sorted order.
          s.append(new TreeSet<>(table.getVertexLabels().get(i)));
        }
        appendProps(s, table.getPropertiesWithNames(), i);
        out.add(s.toString());
      }
    }
    return String.join(" ", out);
  }

  /** The edges, sorted: [table:]src>dst #key label prop=value... */
  static List<String> edges(GmGraphWithProperties g) {
    GmGraph graph = g.getGraph();
    List<String> out = new ArrayList<>();
    for (Map.Entry<String, GmEdgeTableWithProperties> t : g.getEdgeTablesWithNames().entrySet()) {
      GmEdgeTableWithProperties table = t.getValue();
      for (int i = 0; i < table.numElements(); i++) {
        // Maps table row i to its global edge id, which is used for the endpoints and the key.
        long e = table.getEdgeTable().getEdgeId(i);
        StringBuilder s = new StringBuilder(g.isMultiTable() ? t.getKey() + ":" : "");
        s.append(graph.vertexIdToKey(graph.nodeIdxSrc(e))).append('>').append(graph.vertexIdToKey(graph.nodeIdx(e)))
            .append(" #").append(graph.edgeId2LongKey(e));
        if (table.getEdgeLabel() != null) {
          s.append(' ').append(table.getEdgeLabel().get(i));
        }
        appendProps(s, table.getPropertiesWithNames(), i);
        out.add(s.toString());
      }
    }
    // Sorting makes the list independent of the order in which edges sit in the CSR.
    Collections.sort(out);
    return out;
  }

  /**
   * Values are appended in the map's iteration order, and i is the table-local row index.
   */
  private static void appendProps(StringBuilder s, PropertyMap props, long i) {
    for (Map.Entry<String, GmProperty<?>> p : props.entrySet()) {
      s.append(' ').append(p.getKey()).append('=').append(p.getValue().GET(i));
    }
  }
}
