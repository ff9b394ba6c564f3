/*
 * Fixes the type and byte size for long properties and leaves storage to subclasses, which must
 * still supply get, set, backingArray and release.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of long values.
 */
public abstract class GmLongProperty extends GmProperty<Long> {

  protected GmLongProperty(DataStructureFactory factory, long size) {
    super(factory, size);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LONG;
  }

  public abstract long get(long idx);

  public abstract void set(long idx, long value);

  @Override
  public Long GET(long idx) {
    // Boxes the primitive value; SET unboxes, so a null value throws NullPointerException.
    return get(idx);
  }

  @Override
  public void SET(long idx, Long value) {
    set(idx, value);
  }

  @Override
  protected long bytesPerElement() {
    // Eight bytes per value: a size of 100 is accounted as 800 bytes.
    return Long.BYTES;
  }
}
