/*
 * Implements GmDoubleProperty with one double array from the factory, addressed directly by entity
 * index.
 */
package oracle.pgx.runtime.property.impl;

import java.util.Arrays;

import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A double property kept in one array.
 */
public class DoubleProperty extends GmDoubleProperty {

  private double[] values;

  public DoubleProperty(DataStructureFactory factory, long size) {
    super(factory, size);
    values = factory.allocateDoubleArray(size);
  }

  @Override
  public double get(long idx) {
    // idx is narrowed to int, so it must lie in [0, size).
    return values[(int) idx];
  }

  @Override
  public void set(long idx, double value) {
    values[(int) idx] = value;
  }

  @Override
  public void fill(Double value, long from, long to) {
    // Arrays.fill covers [from, to) in one call; a null value throws NullPointerException on
    // unboxing.
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected Object backingArray() {
    // Enables the System.arraycopy path of GmProperty.copy only when the target is also a
    // DoubleProperty.
    return values;
  }

  @Override
  protected void release() {
    values = null;
  }
}
