package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.IdType;

/**
 * Maps the keys of the vertices of one table to their indices in the table and back. With the
 * identity mapping the key of index i is i itself.
 */
public class VertexKeyMapping implements Measurable {

  private final IdType keyType;
  private final int size;
  private Object[] keys;
  private Object2IntOpenHashMap<Object> index;

  private VertexKeyMapping(IdType keyType, int size, Object[] keys) {
    this.keyType = keyType;
    this.size = size;
    this.keys = keys;
    if (keys != null) {
      index = new Object2IntOpenHashMap<>(keys.length);
      index.defaultReturnValue(-1);
      for (int i = 0; i < keys.length; i++) {
        keys[i] = normalize(keys[i]);
        if (index.put(keys[i], i) != -1) {
          throw new IllegalArgumentException("duplicate vertex key " + keys[i]);
        }
      }
    }
  }

  /** The identity mapping of size vertices. */
  public static VertexKeyMapping identity(IdType keyType, int size) {
    return new VertexKeyMapping(keyType, size, null);
  }

  /** The mapping of vertex i to keys[i]; keys are Integer, Long or String as keyType says. */
  public static VertexKeyMapping of(IdType keyType, Object[] keys) {
    return new VertexKeyMapping(keyType, keys.length, keys.clone());
  }

  public IdType getKeyType() {
    return keyType;
  }

  public int size() {
    return size;
  }

  public boolean isIdentity() {
    return keys == null;
  }

  /** Returns the index of the vertex with the given key, or -1 if there is none. */
  public int getVertexId(Object key) {
    if (key == null) {
      return -1;
    }
    Object k = normalize(key);
    if (keys != null) {
      return index.getInt(k);
    }
    if (!(k instanceof Number)) {
      return -1;
    }
    long id = ((Number) k).longValue();
    return id >= 0 && id < size ? (int) id : -1;
  }

  public Object getVertexKey(int id) {
    if (keys != null) {
      return keys[id];
    }
    return keyType == IdType.LONG ? (Object) (long) id : (Object) id;
  }

  /** Turns this into the identity mapping, dropping the keys. */
  public VertexKeyMapping dropKeys() {
    return identity(keyType == IdType.LONG ? IdType.LONG : IdType.INTEGER, size);
  }

  private Object normalize(Object key) {
    if (keyType == IdType.STRING) {
      return key.toString();
    }
    if (key instanceof Number) {
      Number n = (Number) key;
      return keyType == IdType.LONG ? (Object) n.longValue() : (Object) n.intValue();
    }
    return key;
  }

  @Override
  public long getSizeInBytes() {
    // keys plus one hash entry per key
    return keys == null ? 0 : keys.length * 40L;
  }
}
