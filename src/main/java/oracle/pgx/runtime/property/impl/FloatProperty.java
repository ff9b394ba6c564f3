/*
 * Implements GmFloatProperty with one float array from the factory, addressed directly by entity
 * index.
 */
package oracle.pgx.runtime.property.impl;

import java.util.Arrays;

import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A float property kept in one array.
 */
public class FloatProperty extends GmFloatProperty {

  private float[] values;

  public FloatProperty(DataStructureFactory factory, long size) {
    super(factory, size);
    values = factory.allocateFloatArray(size);
  }

  @Override
  public float get(long idx) {
    // idx is narrowed to int, so it must lie in [0, size).
    return values[(int) idx];
  }

  @Override
  public void set(long idx, float value) {
    values[(int) idx] = value;
  }

  @Override
  public void fill(Float value, long from, long to) {
    // Arrays.fill covers [from, to) in one call; a null value throws NullPointerException on
    // unboxing.
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected Object backingArray() {
    // Enables the System.arraycopy path of GmProperty.copy only when the target is also a
    // FloatProperty.
    return values;
  }

  @Override
  protected void release() {
    values = null;
  }
}
