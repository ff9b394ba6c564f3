/*
 * The int vectors of every entry share one array laid out row by row, so IntVect views from get
 * write straight into the property.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are int vectors of a fixed dimension.
 */
public class IntVectProperty extends AbstractVectProperty {

  private int[] data;

  public IntVectProperty(DataStructureFactory factory, long size, int dimension) {
    super(factory, size, PropertyType.INTEGER, dimension, Integer.BYTES);
    data = factory.allocateIntArray(size * dimension);
  }

  @Override
  public IntVect get(long idx) {
    return new IntVect(data, Math.toIntExact(idx * dimension), dimension);
  }

  @Override
  Object rows() {
    return data;
  }

  @Override
  protected void release() {
    // Views that get has already handed out keep their own reference to the old array.
    data = null;
  }
}
