package oracle.pgx.runtime.util.vectors;

import java.util.Arrays;

import oracle.pgx.common.Mutable;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;

/**
 * The part of the typed vectors that does not depend on the element type: a vector is either its
 * own array (a vector scalar) or a row of a vector property. As a scalar, GET gives the vector
 * itself and SET copies the values of another vector into it.
 */
abstract class AbstractVect<T> extends SynchronizedMemoryResource implements Vect<T>, Mutable<Vect<?>> {

  protected final int offset;
  protected final int dimension;
  private final int bytesPerValue;

  AbstractVect(int offset, int dimension, int bytesPerValue) {
    this.offset = offset;
    this.dimension = dimension;
    this.bytesPerValue = bytesPerValue;
  }

  /** A new array of the element's box type. */
  abstract T[] newArray(int length);

  /** Element k, boxed. */
  abstract T value(int k);

  /** Writes value, converted to the element type, at element k. */
  abstract void setValue(int k, Number value);

  /** Length of the backing array. */
  abstract int arrayLength();

  /** Drops the backing array. */
  abstract void release();

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public T[] toArray() {
    T[] values = newArray(dimension);
    for (int k = 0; k < dimension; k++) {
      values[k] = value(k);
    }
    return values;
  }

  @Override
  public Vect<?> GET() {
    return this;
  }

  /** Copies the values of the given vector, which must have this dimension. */
  @Override
  public void SET(Vect<?> value) {
    Object[] values = value.toArray();
    if (values.length != dimension) {
      throw new IllegalArgumentException("expected a vector of dimension " + dimension);
    }
    for (int k = 0; k < dimension; k++) {
      setValue(k, (Number) values[k]);
    }
  }

  @Override
  public long getSizeInBytes() {
    return (long) dimension * bytesPerValue;
  }

  @Override
  public void close() {
    if (offset == 0 && arrayLength() == dimension) {
      release();
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Vect && Arrays.equals(toArray(), ((Vect<?>) o).toArray());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(toArray());
  }

  @Override
  public String toString() {
    return Arrays.toString(toArray());
  }
}
