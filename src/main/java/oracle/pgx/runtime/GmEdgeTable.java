package oracle.pgx.runtime;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import oracle.pgx.common.types.IdType;

/**
 * The edges of one table. An edge has a global id in the graph (its position in the CSR) and an
 * index in its table, by which the table's edge properties are indexed; in a graph with a single
 * edge table both are the same. Edge keys are longs; with the identity mapping the key of an edge
 * is its index in the table.
 */
public class GmEdgeTable implements EntityTable {

  private final String name;
  private final GmVertexTable sourceTable;
  private final GmVertexTable destinationTable;
  private final long numEdges;
  /** Global edge id of each table index, null if they are the same. */
  final long[] edgeIds;
  private long[] keys;
  private Long2LongOpenHashMap keyIndex;
  /** The graph whose topology holds these edges. */
  GmGraph graph;

  GmEdgeTable(String name, GmVertexTable sourceTable, GmVertexTable destinationTable, long numEdges, long[] edgeIds,
      long[] keys) {
    this.name = name;
    this.sourceTable = sourceTable;
    this.destinationTable = destinationTable;
    this.numEdges = numEdges;
    this.edgeIds = edgeIds;
    setKeys(keys);
  }

  private void setKeys(long[] keys) {
    this.keys = keys;
    if (keys != null) {
      keyIndex = new Long2LongOpenHashMap(keys.length);
      keyIndex.defaultReturnValue(-1);
      for (int i = 0; i < keys.length; i++) {
        if (keyIndex.put(keys[i], i) != -1) {
          throw new IllegalArgumentException("duplicate edge key " + keys[i]);
        }
      }
    }
  }

  @Override
  public String getName() {
    return name;
  }

  public GmGraph getGraph() {
    return graph;
  }

  public GmVertexTable getSourceVertexTable() {
    return sourceTable;
  }

  public GmVertexTable getDestinationVertexTable() {
    return destinationTable;
  }

  public long numEdges() {
    return numEdges;
  }

  @Override
  public long numElements() {
    return numEdges;
  }

  @Override
  public IdType getEntityKeyType() {
    return IdType.LONG;
  }

  public boolean isIdentityKeyMapping() {
    return keys == null;
  }

  /** Global edge id of the edge at the given table index. */
  public long getEdgeId(long index) {
    return edgeIds == null ? index : edgeIds[(int) index];
  }

  /** Table index of the edge with the given key, or -1. */
  public long keyToIndex(long key) {
    if (keys != null) {
      return keyIndex.get(key);
    }
    return key >= 0 && key < numEdges ? key : -1;
  }

  public long indexToKey(long index) {
    return keys == null ? index : keys[(int) index];
  }

  /** Replaces the identity mapping by explicit keys equal to the table indices. */
  public void createBasicEdgeKeyMapping() {
    if (keys == null) {
      long[] k = new long[Math.toIntExact(numEdges)];
      for (int i = 0; i < k.length; i++) {
        k[i] = i;
      }
      setKeys(k);
    }
  }

  /** Replaces the keys by the identity mapping. */
  public void dropEdgeKeyMapping() {
    keys = null;
    keyIndex = null;
  }

  @Override
  public long getSizeInBytes() {
    return (edgeIds == null ? 0 : edgeIds.length * 8L) + (keys == null ? 0 : keys.length * 32L);
  }

  @Override
  public String toString() {
    return "GmEdgeTable[" + name + "]";
  }
}
