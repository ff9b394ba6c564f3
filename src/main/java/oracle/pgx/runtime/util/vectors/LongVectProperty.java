/*
 * Packs each entry's long vector at offset index times dimension in one array; copy between
 * properties of the same class and dimension uses rows() for a single arraycopy.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are long vectors of a fixed dimension.
 */
public class LongVectProperty extends AbstractVectProperty {

  private long[] data;

  public LongVectProperty(DataStructureFactory factory, long size, int dimension) {
    super(factory, size, PropertyType.LONG, dimension, Long.BYTES);
    data = factory.allocateLongArray(size * dimension);
  }

  @Override
  public LongVect get(long idx) {
    // With dimension 4, entry 10 starts at element 40 and ends at element 43.
    return new LongVect(data, Math.toIntExact(idx * dimension), dimension);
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
