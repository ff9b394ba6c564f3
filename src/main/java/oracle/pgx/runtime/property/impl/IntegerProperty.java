/*
 * Implements GmIntegerProperty with one int array from the factory, addressed directly by entity
 * index.
 */
package oracle.pgx.runtime.property.impl;

import java.util.Arrays;

import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A int property kept in one array.
 */
public class IntegerProperty extends GmIntegerProperty {

  private int[] values;

  public IntegerProperty(DataStructureFactory factory, long size) {
    super(factory, size);
    values = factory.allocateIntArray(size);
  }

  @Override
  public int get(long idx) {
    // idx is narrowed to int, so it must lie in [0, size).
    return values[(int) idx];
  }

  @Override
  public void set(long idx, int value) {
    values[(int) idx] = value;
  }

  @Override
  public void fill(Integer value, long from, long to) {
    // Arrays.fill covers [from, to) in one call; a null value throws NullPointerException on
    // unboxing.
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected Object backingArray() {
    // Enables the System.arraycopy path of GmProperty.copy only when the target is also an
    // IntegerProperty.
    return values;
  }

  @Override
  protected void release() {
    values = null;
  }
}
