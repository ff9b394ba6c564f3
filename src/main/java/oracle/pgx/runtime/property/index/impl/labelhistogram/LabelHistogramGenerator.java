/*
 * Makes one pass over every vertex table and one over every edge table. It counts each vertex
 * under each of its labels, each edge under its edge label, and each edge under every pairing of a
 * source-vertex label with a destination-vertex label. Unlabeled vertices are counted under a null
 * label, as are edges whose table has no label property.
 */
package oracle.pgx.runtime.property.index.impl.labelhistogram;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.index.LabelHistogram;

/**
 * Counts the labels of a graph's vertices and edges into a {@link LabelHistogram}.
 */
public final class LabelHistogramGenerator {

  /**
   * A one-element set holding null, so an unlabeled vertex still counts once, under the null
   * label.
   */
  private static final Set<String> NO_LABEL = Collections.singleton(null);

  private LabelHistogramGenerator() {
  }

  public static LabelHistogram generate(GmGraphWithProperties graphWithProperties) {
    GmGraph graph = graphWithProperties.getGraph();
    Map<String, Long> vertexCounts = new HashMap<>();
    Map<String, Long> edgeCounts = new HashMap<>();
    Map<List<String>, Long> tripleCounts = new HashMap<>();
    for (GmVertexTableWithProperties table : graphWithProperties.getVertexTables()) {
      for (long i = 0; i < table.numElements(); i++) {
        for (String label : labelsOf(table, i)) {
          vertexCounts.merge(label, 1L, Long::sum);
        }
      }
    }
    for (GmEdgeTableWithProperties table : graphWithProperties.getEdgeTables()) {
      GmEdgeTable edges = table.getEdgeTable();
      GmStringProperty edgeLabel = table.getEdgeLabel();
      // Endpoint ids are graph-wide; subtracting the start id of the endpoint's table gives its
      // row in that table.
      int srcStart = edges.getSourceVertexTable().getStartId();
      int dstStart = edges.getDestinationVertexTable().getStartId();
      for (long i = 0; i < edges.numEdges(); i++) {
        long e = edges.getEdgeId(i);
        // The label property is read by position in the table, while e is the graph-wide edge id
        // used to find the endpoints.
        String label = edgeLabel == null ? null : edgeLabel.get(i);
        edgeCounts.merge(label, 1L, Long::sum);
        Set<String> srcLabels = labelsOf(table.getSourceTable(), graph.nodeIdxSrc(e) - srcStart);
        Set<String> dstLabels = labelsOf(table.getDestinationTable(), graph.nodeIdx(e) - dstStart);
        for (String s : srcLabels) {
          for (String d : dstLabels) {
            // Source and destination label sets multiply. An edge labelled l from a vertex
            // labelled {A,B} to one labelled {C} adds one to both (A,l,C) and (B,l,C).
            tripleCounts.merge(Arrays.asList(s, label, d), 1L, Long::sum);
          }
        }
      }
    }
    return new LabelHistogram(graph.numVertices(), graph.numEdges(), vertexCounts, edgeCounts, tripleCounts);
  }

  private static Set<String> labelsOf(GmVertexTableWithProperties table, long idx) {
    GmSetProperty<String> labels = table.getVertexLabels();
    Set<String> set = labels == null ? null : labels.get(idx);
    return set == null || set.isEmpty() ? NO_LABEL : set;
  }
}
