package oracle.pgx.runtime.util.vectors;

/**
 * A vector of float values: either its own array (a vector scalar) or a row of a
 * {@link FloatVectProperty}.
 */
public class FloatVect extends AbstractVect<Float> {

  private float[] data;

  public FloatVect(int dimension) {
    this(new float[dimension], 0, dimension);
  }

  FloatVect(float[] data, int offset, int dimension) {
    super(offset, dimension, Float.BYTES);
    this.data = data;
  }

  public float get(int k) {
    return data[offset + k];
  }

  public void set(int k, float value) {
    data[offset + k] = value;
  }

  @Override
  Float[] newArray(int length) {
    return new Float[length];
  }

  @Override
  Float value(int k) {
    return get(k);
  }

  @Override
  void setValue(int k, Number value) {
    set(k, value.floatValue());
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
