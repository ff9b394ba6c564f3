package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * The part of the typed vector properties that does not depend on the element type: values are
 * vectors of a fixed dimension, kept row after row in one array. {@code get(long)} gives a view of
 * a row: writing into it writes into the property.
 */
abstract class AbstractVectProperty extends GmProperty<Vect<?>> {

  private final PropertyType type;
  protected final int dimension;
  private final int bytesPerValue;

  AbstractVectProperty(DataStructureFactory factory, long size, PropertyType type, int dimension,
      int bytesPerValue) {
    super(factory, size);
    this.type = type;
    this.dimension = dimension;
    this.bytesPerValue = bytesPerValue;
  }

  /** The view of row idx. */
  public abstract AbstractVect<?> get(long idx);

  /** The array holding all rows. */
  abstract Object rows();

  @Override
  public PropertyType getType() {
    return type;
  }

  @Override
  public int getDimension() {
    return dimension;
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
    if (target.getClass() == getClass() && ((AbstractVectProperty) target).dimension == dimension) {
      System.arraycopy(rows(), Math.toIntExact(from * dimension), ((AbstractVectProperty) target).rows(),
          Math.toIntExact(targetFrom * dimension), Math.toIntExact(len * dimension));
    } else {
      super.copy(from, target, targetFrom, len);
    }
  }

  @Override
  protected long bytesPerElement() {
    return (long) dimension * bytesPerValue;
  }

  @Override
  protected Object backingArray() {
    return null;
  }
}
