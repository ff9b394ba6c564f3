/*
 * Holds all float vectors back to back in one array, and the factory counts size times dimension
 * floats for it; get wraps one row as a FloatVect.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are float vectors of a fixed dimension.
 */
public class FloatVectProperty extends AbstractVectProperty {

  private float[] data;

  public FloatVectProperty(DataStructureFactory factory, long size, int dimension) {
    super(factory, size, PropertyType.FLOAT, dimension, Float.BYTES);
    data = factory.allocateFloatArray(size * dimension);
  }

  @Override
  public FloatVect get(long idx) {
    // toIntExact throws instead of wrapping once idx * dimension passes the int range.
    return new FloatVect(data, Math.toIntExact(idx * dimension), dimension);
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
