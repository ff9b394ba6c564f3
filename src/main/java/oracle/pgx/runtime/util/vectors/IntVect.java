package oracle.pgx.runtime.util.vectors;

/**
 * A vector of int values: either its own array (a vector scalar) or a row of a
 * {@link IntVectProperty}.
 */
public class IntVect extends AbstractVect<Integer> {

  private int[] data;

  public IntVect(int dimension) {
    this(new int[dimension], 0, dimension);
  }

  IntVect(int[] data, int offset, int dimension) {
    super(offset, dimension, Integer.BYTES);
    this.data = data;
  }

  public int get(int k) {
    return data[offset + k];
  }

  public void set(int k, int value) {
    data[offset + k] = value;
  }

  @Override
  Integer[] newArray(int length) {
    return new Integer[length];
  }

  @Override
  Integer value(int k) {
    return get(k);
  }

  @Override
  void setValue(int k, Number value) {
    set(k, value.intValue());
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
