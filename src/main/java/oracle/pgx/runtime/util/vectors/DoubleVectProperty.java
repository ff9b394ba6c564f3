package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are double vectors of a fixed dimension, kept row after row in one array.
 * {@link #get(long)} gives a view of a row: writing into it writes into the property.
 */
public class DoubleVectProperty extends GmProperty<Vect<?>> {

  private final int dimension;
  private double[] data;

  public DoubleVectProperty(DataStructureFactory factory, long size, int dimension) {
    super(factory, size);
    this.dimension = dimension;
    data = factory.allocateDoubleArray(size * dimension);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.DOUBLE;
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  public DoubleVect get(long idx) {
    return new DoubleVect(data, Math.toIntExact(idx * dimension), dimension);
  }

  @Override
  public Vect<?> GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Vect<?> value) {
    get(idx).SET(value);
  }

  @Override
  public void copy(long from, GmProperty target, long targetFrom, long len) {
    if (target instanceof DoubleVectProperty && ((DoubleVectProperty) target).dimension == dimension) {
      System.arraycopy(data, Math.toIntExact(from * dimension), ((DoubleVectProperty) target).data,
          Math.toIntExact(targetFrom * dimension), Math.toIntExact(len * dimension));
    } else {
      super.copy(from, target, targetFrom, len);
    }
  }

  @Override
  protected long bytesPerElement() {
    return (long) dimension * 8;
  }

  @Override
  protected Object backingArray() {
    return null;
  }

  @Override
  protected void release() {
    data = null;
  }
}
