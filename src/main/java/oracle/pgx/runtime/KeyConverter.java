package oracle.pgx.runtime;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * Converts the user keys of vertices or edges to their internal ids and back. An absent key gives
 * the id -1.
 */
public abstract class KeyConverter {

  /** The converter for vertex or edge typed values, null for any other type. */
  public static KeyConverter getKeyConverter(GmGraph graph, PropertyType type) {
    if (type == PropertyType.VERTEX) {
      return graph.getVertexKeyConverter();
    } else if (type == PropertyType.EDGE) {
      return graph.getEdgeKeyConverter();
    }
    return null;
  }

  /** The converter for vertices or edges, null for any other entity type. */
  public static KeyConverter getKeyConverter(GmGraph graph, EntityType type) {
    if (type == EntityType.VERTEX) {
      return graph.getVertexKeyConverter();
    } else if (type == EntityType.EDGE) {
      return graph.getEdgeKeyConverter();
    }
    return null;
  }

  /** The id of the given key: an Integer for vertices, a Long for edges; -1 if absent. */
  public abstract Number key2id(Object key);

  /** The key of the given id; null for no vertex or edge (a negative id). */
  public abstract Object id2key(long id);

  public int key2IntId(Object key) {
    return key2id(key).intValue();
  }

  public long key2LongId(Object key) {
    return key2id(key).longValue();
  }

  public long id2LongKey(long id) {
    return ((Number) id2key(id)).longValue();
  }
}
