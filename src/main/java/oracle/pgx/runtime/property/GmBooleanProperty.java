/*
 * Stores one primitive boolean per entity in a single array and implements every storage hook
 * GmProperty needs, so it can be used directly.
 */
package oracle.pgx.runtime.property;

import java.util.Arrays;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of boolean values.
 */
public class GmBooleanProperty extends GmProperty<Boolean> {

  private boolean[] values;

  public GmBooleanProperty(DataStructureFactory factory, long size) {
    super(factory, size);
    values = factory.allocateBooleanArray(size);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.BOOLEAN;
  }

  public boolean get(long idx) {
    return values[(int) idx];
  }

  public void set(long idx, boolean value) {
    values[(int) idx] = value;
  }

  @Override
  public Boolean GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Boolean value) {
    set(idx, value);
  }

  @Override
  public void fill(Boolean value, long from, long to) {
    // Arrays.fill writes [from, to) in one call rather than through the base class's SET loop;
    // unboxing a null value throws NullPointerException.
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected long bytesPerElement() {
    // Counted as one byte per value, so a property of size 1000 reports 1000 bytes until it is
    // closed.
    return 1;
  }

  @Override
  protected Object backingArray() {
    // Exposing the array lets GmProperty.copy use System.arraycopy when the target is also a
    // GmBooleanProperty.
    return values;
  }

  @Override
  protected void release() {
    // Called by close() after the bytes are freed; any get or set afterwards fails on the null
    // array.
    values = null;
  }
}
