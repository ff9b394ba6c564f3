package oracle.pgx.runtime.util.vectors;

/**
 * A vector of long values: either its own array (a vector scalar) or a row of a
 * {@link LongVectProperty}.
 */
public class LongVect extends AbstractVect<Long> {

  private long[] data;

  public LongVect(int dimension) {
    this(new long[dimension], 0, dimension);
  }

  LongVect(long[] data, int offset, int dimension) {
    super(offset, dimension, Long.BYTES);
    this.data = data;
  }

  public long get(int k) {
    return data[offset + k];
  }

  public void set(int k, long value) {
    data[offset + k] = value;
  }

  @Override
  Long[] newArray(int length) {
    return new Long[length];
  }

  @Override
  Long value(int k) {
    return get(k);
  }

  @Override
  void setValue(int k, Number value) {
    set(k, value.longValue());
  }

  @Override
  int arrayLength() {
    return data.length;
  }

  @Override
  void release() {
    data = null;
  }
}
