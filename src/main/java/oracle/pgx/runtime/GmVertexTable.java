package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * The vertices of one table: the range of graph vertex ids [startId, startId + numVertices) and
 * their keys. Vertex properties of the table are indexed by {@code id - startId}.
 */
public class GmVertexTable implements EntityTable {

  private final String name;
  private final int startId;
  private VertexKeyMapping keyMapping;

  public GmVertexTable(String name, int startId, VertexKeyMapping keyMapping) {
    this.name = name;
    this.startId = startId;
    this.keyMapping = keyMapping;
  }

  @Override
  public String getName() {
    return name;
  }

  public int getStartId() {
    return startId;
  }

  public int numVertices() {
    return keyMapping.size();
  }

  @Override
  public long numElements() {
    return numVertices();
  }

  @Override
  public IdType getEntityKeyType() {
    return keyMapping.getKeyType();
  }

  public VertexKeyMapping getKeyMapping() {
    return keyMapping;
  }

  public boolean isIdentityKeyMapping() {
    return keyMapping.isIdentity();
  }

  /** Graph vertex id of the vertex with the given key, or -1. */
  public int keyToId(Object key) {
    int idx = keyMapping.getVertexId(key);
    return idx == -1 ? -1 : startId + idx;
  }

  /** Key of the vertex with the given graph vertex id. */
  public Object idToKey(int id) {
    return keyMapping.getVertexKey(id - startId);
  }

  public boolean containsId(int id) {
    return id >= startId && id < startId + numVertices();
  }

  /** Replaces the keys by the identity mapping. */
  public void dropVertexKeyMapping() {
    keyMapping = keyMapping.dropKeys();
  }

  @Override
  public long getSizeInBytes() {
    return keyMapping.getSizeInBytes();
  }

  @Override
  public String toString() {
    return "GmVertexTable[" + name + "]";
  }
}
