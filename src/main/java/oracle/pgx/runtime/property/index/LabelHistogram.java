package oracle.pgx.runtime.property.index;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Label statistics of a graph, for query planning: how many vertices have each label, how many
 * edges have each label, and how many edges have each (source label, edge label, destination
 * label) combination. A null label stands for entities without labels.
 */
public class LabelHistogram {

  private final long numVertices;
  private final long numEdges;
  private final Map<String, Long> vertexLabelCounts;
  private final Map<String, Long> edgeLabelCounts;
  private final Map<List<String>, Long> tripleCounts;

  public LabelHistogram(long numVertices, long numEdges, Map<String, Long> vertexLabelCounts,
      Map<String, Long> edgeLabelCounts, Map<List<String>, Long> tripleCounts) {
    this.numVertices = numVertices;
    this.numEdges = numEdges;
    this.vertexLabelCounts = new HashMap<>(vertexLabelCounts);
    this.edgeLabelCounts = new HashMap<>(edgeLabelCounts);
    this.tripleCounts = new HashMap<>(tripleCounts);
  }

  public long getNumVertices() {
    return numVertices;
  }

  public long getNumEdges() {
    return numEdges;
  }

  public long getVertexLabelCount(String label) {
    return vertexLabelCounts.getOrDefault(label, 0L);
  }

  public long getEdgeLabelCount(String label) {
    return edgeLabelCounts.getOrDefault(label, 0L);
  }

  /** Number of edges with the edge label from a vertex with the source label to one with the destination label. */
  public long getTripleCount(String sourceLabel, String edgeLabel, String destinationLabel) {
    return tripleCounts.getOrDefault(java.util.Arrays.asList(sourceLabel, edgeLabel, destinationLabel), 0L);
  }

  public Map<String, Long> getVertexLabelCounts() {
    return Collections.unmodifiableMap(vertexLabelCounts);
  }

  public Map<String, Long> getEdgeLabelCounts() {
    return Collections.unmodifiableMap(edgeLabelCounts);
  }
}
