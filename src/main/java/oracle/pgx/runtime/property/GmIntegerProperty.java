/*
 * Fixes the type and byte size for int properties and leaves storage to subclasses, which must
 * still supply get, set, backingArray and release.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of int values.
 */
public abstract class GmIntegerProperty extends GmProperty<Integer> {

  protected GmIntegerProperty(DataStructureFactory factory, long size) {
    super(factory, size);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.INTEGER;
  }

  public abstract int get(long idx);

  public abstract void set(long idx, int value);

  @Override
  public Integer GET(long idx) {
    // Boxes the primitive value; SET unboxes, so a null value throws NullPointerException.
    return get(idx);
  }

  @Override
  public void SET(long idx, Integer value) {
    set(idx, value);
  }

  @Override
  protected long bytesPerElement() {
    // Four bytes per value: a size of 100 is accounted as 400 bytes.
    return Integer.BYTES;
  }
}
