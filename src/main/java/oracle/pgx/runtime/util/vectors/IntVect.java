package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.Mutable;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;

/**
 * A vector of int values: either its own array (a vector scalar) or a row of a
 * {@link IntVectProperty}. As a scalar, GET gives the vector itself and SET copies the values of
 * another vector into it.
 */
public class IntVect extends SynchronizedMemoryResource implements Vect<Integer>, Mutable<Vect<?>> {

  private int[] data;
  private final int offset;
  private final int dimension;

  public IntVect(int dimension) {
    this(new int[dimension], 0, dimension);
  }

  IntVect(int[] data, int offset, int dimension) {
    this.data = data;
    this.offset = offset;
    this.dimension = dimension;
  }

  public int get(int k) {
    return data[offset + k];
  }

  public void set(int k, int value) {
    data[offset + k] = value;
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public Integer[] toArray() {
    Integer[] values = new Integer[dimension];
    for (int k = 0; k < dimension; k++) {
      values[k] = get(k);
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
      set(k, ((Number) values[k]).intValue());
    }
  }

  @Override
  public long getSizeInBytes() {
    return (long) dimension * 4;
  }

  @Override
  public void close() {
    if (offset == 0 && data.length == dimension) {
      data = null;
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Vect && java.util.Arrays.equals(toArray(), ((Vect<?>) o).toArray());
  }

  @Override
  public int hashCode() {
    return java.util.Arrays.hashCode(toArray());
  }

  @Override
  public String toString() {
    return java.util.Arrays.toString(toArray());
  }
}
