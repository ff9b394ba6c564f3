package oracle.pgx.runtime.property;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property: one value per entity (vertex, edge or row), indexed by the entity's id in its table.
 * Typed subclasses add primitive {@code get}/{@code set}; {@link #GET}/{@link #SET} work on boxed
 * values for any type. Scalar properties have dimension 0.
 */
public abstract class GmProperty<T> extends SynchronizedMemoryResource implements Measurable {

  protected final DataStructureFactory factory;
  protected long size;
  private boolean closed;

  protected GmProperty(DataStructureFactory factory, long size) {
    this.factory = factory;
    this.size = size;
  }

  public abstract PropertyType getType();

  public int getDimension() {
    return 0;
  }

  public long size() {
    return size;
  }

  public abstract T GET(long idx);

  public abstract void SET(long idx, T value);

  /** Bytes per element, used for the memory size. */
  protected abstract long bytesPerElement();

  /** Writes value into the slots [from, to). */
  public void fill(T value, long from, long to) {
    for (long i = from; i < to; i++) {
      SET(i, value);
    }
  }

  /**
   * Copies len values starting at from into target starting at targetFrom. Same-class
   * properties copy their backing arrays; otherwise values go through GET/SET.
   */
  @SuppressWarnings("unchecked")
  public void copy(long from, GmProperty target, long targetFrom, long len) {
    Object src = backingArray();
    if (src != null && target.getClass() == getClass()) {
      System.arraycopy(src, Math.toIntExact(from), target.backingArray(), Math.toIntExact(targetFrom),
          Math.toIntExact(len));
      return;
    }
    for (long i = 0; i < len; i++) {
      target.SET(targetFrom + i, GET(from + i));
    }
  }

  /** The array holding the values, or null if values are not kept in one array. */
  protected abstract Object backingArray();

  /** Drops the values; the property is unusable afterwards. */
  protected abstract void release();

  public boolean isAllocated() {
    return !closed;
  }

  @Override
  public long getSizeInBytes() {
    return closed ? 0 : size * bytesPerElement();
  }

  @Override
  public void close() {
    if (!closed) {
      if (factory != null) {
        factory.free(getSizeInBytes());
      }
      closed = true;
      release();
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getType() + ", size=" + size + "]";
  }
}
