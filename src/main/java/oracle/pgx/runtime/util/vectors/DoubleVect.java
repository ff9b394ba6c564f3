package oracle.pgx.runtime.util.vectors;

/**
 * A vector of double values: either its own array (a vector scalar) or a row of a
 * {@link DoubleVectProperty}.
 */
public class DoubleVect extends AbstractVect<Double> {

  private double[] data;

  public DoubleVect(int dimension) {
    this(new double[dimension], 0, dimension);
  }

  DoubleVect(double[] data, int offset, int dimension) {
    super(offset, dimension, Double.BYTES);
    this.data = data;
  }

  public double get(int k) {
    return data[offset + k];
  }

  public void set(int k, double value) {
    data[offset + k] = value;
  }

  @Override
  Double[] newArray(int length) {
    return new Double[length];
  }

  @Override
  Double value(int k) {
    return get(k);
  }

  @Override
  void setValue(int k, Number value) {
    set(k, value.doubleValue());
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
