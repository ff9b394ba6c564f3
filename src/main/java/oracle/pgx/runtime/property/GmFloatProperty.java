/*
 * Fixes the type and byte size for float properties and leaves storage to subclasses, which must
 * still supply get, set, backingArray and release.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of float values.
 */
public abstract class GmFloatProperty extends GmProperty<Float> {

  protected GmFloatProperty(DataStructureFactory factory, long size) {
    super(factory, size);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.FLOAT;
  }

  public abstract float get(long idx);

  public abstract void set(long idx, float value);

  @Override
  public Float GET(long idx) {
    // Boxes the primitive value; SET unboxes, so a null value throws NullPointerException.
    return get(idx);
  }

  @Override
  public void SET(long idx, Float value) {
    set(idx, value);
  }

  @Override
  protected long bytesPerElement() {
    // Four bytes per value: a size of 100 is accounted as 400 bytes.
    return Float.BYTES;
  }
}
