/*
 * Stores one long per entity index in a single array from the factory. Indices are cast to int, so
 * they must lie within the array. After release the array is gone, and get, set and fill throw
 * NullPointerException.
 */
package oracle.pgx.runtime.property.impl;

import java.util.Arrays;

import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A long property kept in one array.
 */
public class LongProperty extends GmLongProperty {

  private long[] values;

  public LongProperty(DataStructureFactory factory, long size) {
    super(factory, size);
    values = factory.allocateLongArray(size);
  }

  @Override
  public long get(long idx) {
    return values[(int) idx];
  }

  @Override
  public void set(long idx, long value) {
    values[(int) idx] = value;
  }

  @Override
  public void fill(Long value, long from, long to) {
    // The boxed value is unboxed, so a null value throws. from is inclusive and to is exclusive.
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected Object backingArray() {
    return values;
  }

  @Override
  protected void release() {
    values = null;
  }
}
