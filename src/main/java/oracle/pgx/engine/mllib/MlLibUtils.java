/*
 * Builds a view of a named graph for the machine-learning code. The graph is pinned in the
 * session, and each of its vertex and edge tables is rewrapped with a fresh property map. That map
 * holds only the properties cached for that table, each pinned as it is collected. Vertex tables
 * are rebuilt first and remembered by their old wrapper, so that each rebuilt edge table points at
 * the rebuilt source and destination tables rather than the originals. The result reuses the
 * original graph object, its topology tables and its array factory.
 */
package oracle.pgx.engine.mllib;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedEntityTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.ShareableGraph;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

final class MlLibUtils {

  private MlLibUtils() {

  }

  public static GmGraphWithProperties extractGraphWithProperties(InstanceManager instanceManager, Session session,
      String graphName) {
    ShareableGraph graph = instanceManager.pinGraph(session, graphName);
    GmGraphWithProperties originalGraphWithProperties = graph.get();
    GmGraph originalGraph = originalGraphWithProperties.getGraph();
    DataStructureFactory dataStructureFactory = originalGraph.getArrayFactory();
    Map<String, GmVertexTableWithProperties> mutantVertexTables = new HashMap<>();
    Map<String, GmEdgeTableWithProperties> mutantEdgeTables = new HashMap<>();
    // Keys are the original vertex wrappers and values their rebuilt forms. The edge pass below
    // reads this map, so the vertex loop must finish first. An edge table whose endpoint is not
    // among the graph's vertex tables gets null from the lookup.
    Map<GmVertexTableWithProperties, GmVertexTableWithProperties> oldVertexTablesToMutantVertexTables = new HashMap<>();
    graph.getVertexTables().forEach((tableName, cachedVertexTable) -> {
      GmVertexTableWithProperties vertexTableWithProperties = cachedVertexTable.get();
      GmVertexTable vertexTable = vertexTableWithProperties.getVertexTable();
      // Only the underlying vertex table and its labels are carried over. The properties come from
      // the cached property list, not from the original wrapper's own map.
      PropertyMap vertexProp = collectCachedProps(instanceManager, cachedVertexTable);
      GmVertexTableWithProperties mutantVertexTable = new GmVertexTableWithProperties(vertexTable, vertexProp,
          vertexTableWithProperties.getVertexLabels(), false);
      mutantVertexTables.put(tableName, mutantVertexTable);
      oldVertexTablesToMutantVertexTables.put(vertexTableWithProperties, mutantVertexTable);
    });
    graph.getEdgeTables().forEach((tableName, cachedEdgeTable) -> {
      GmEdgeTableWithProperties edgeTableWithProperties = cachedEdgeTable.get();
      GmEdgeTable edgeTable = edgeTableWithProperties.getEdgeTable();
      PropertyMap edgeProp = collectCachedProps(instanceManager, cachedEdgeTable);
      GmVertexTableWithProperties sourceTable =
          oldVertexTablesToMutantVertexTables.get(edgeTableWithProperties.getSourceTable());
      GmVertexTableWithProperties destinationTable =
          oldVertexTablesToMutantVertexTables.get(edgeTableWithProperties.getDestinationTable());
      GmEdgeTableWithProperties mutantEdgeTable = new GmEdgeTableWithProperties(sourceTable, destinationTable,
          edgeTable, edgeProp, edgeTableWithProperties.getEdgeLabel(), false);
      mutantEdgeTables.put(tableName, mutantEdgeTable);
    });

    return new GmGraphWithProperties(dataStructureFactory, originalGraph, mutantVertexTables, mutantEdgeTables, false);

  }

  /**
   * Fills a new map with each cached property of the table, pinning it through the instance
   * manager before reading its value. A table with no cached properties yields an empty map.
   */
  private static PropertyMap collectCachedProps(InstanceManager instanceManager, CachedEntityTable<?> table) {
    PropertyMap properties = new PropertyMap();
    table.getProperties().forEach((propName, cachedProp) -> {
      instanceManager.pinProperty(table, cachedProp);
      properties.put(propName, cachedProp.get());
    });
    return properties;
  }
}
