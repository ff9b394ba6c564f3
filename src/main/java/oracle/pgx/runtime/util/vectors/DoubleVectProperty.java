/*
 * Stores each entry's double vector row after row in one array from the factory, and hands out
 * DoubleVect views that read and write that array in place.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are double vectors of a fixed dimension.
 */
public class DoubleVectProperty extends AbstractVectProperty {

  private double[] data;

  public DoubleVectProperty(DataStructureFactory factory, long size, int dimension) {
    super(factory, size, PropertyType.DOUBLE, dimension, Double.BYTES);
    data = factory.allocateDoubleArray(size * dimension);
  }

  @Override
  public DoubleVect get(long idx) {
    // Row idx begins at idx * dimension, so with dimension 3 row 2 covers elements 6 to 8.
    return new DoubleVect(data, Math.toIntExact(idx * dimension), dimension);
  }

  @Override
  Object rows() {
    return data;
  }

  @Override
  protected void release() {
    data = null;
  }
}
