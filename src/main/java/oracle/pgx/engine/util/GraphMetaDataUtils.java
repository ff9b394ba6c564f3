/*
 * Copies a graph's size and shape into a new GraphMetaData. It reads the memory footprint from the
 * wrapper, and it reads counts, key types and directedness from the inner graph.
 */
package oracle.pgx.engine.util;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.common.util.ConversionHelper;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;

public final class GraphMetaDataUtils {

  private GraphMetaDataUtils() {
  }

  public static GraphMetaData createFromGraphWithProperties(GmGraphWithProperties graphWithProperties) {

    // heterogeneous graphs report no vertex or edge id type
    boolean heterogeneousGraph = graphWithProperties.isHeterogeneous();

    final GraphMetaData metaData = new GraphMetaData();
    GmGraph graph = graphWithProperties.getGraph();
    // The size in bytes is converted to megabytes and then cast to long, so any fractional
    // megabyte is dropped.
    metaData.setMemoryMb((long) ConversionHelper.toMB(graphWithProperties.getSizeInBytes()));
    metaData.setNumEdges(graph.numEdges());
    metaData.setNumVertices(graph.numVertices());
    // The null id types are set explicitly, so callers must handle a missing type.
    metaData.setVertexIdType(heterogeneousGraph ? null : graph.getVertexKeyType());
    metaData.setEdgeIdType(heterogeneousGraph ? null : graph.getEdgeKeyType());
    metaData.setDirected(graph.isDirected());

    return metaData;
  }

}
