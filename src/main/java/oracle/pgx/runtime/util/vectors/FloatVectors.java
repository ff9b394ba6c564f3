/*
 * Reads or writes element k of a FloatVect through the vector, which adds its row offset.
 */
package oracle.pgx.runtime.util.vectors;

/**
 * Element access on {@link FloatVect}s.
 */
public final class FloatVectors {

  private FloatVectors() {
  }

  public static float getValue(FloatVect vect, int k) {
    return vect.get(k);
  }

  public static void setValue(FloatVect vect, int k, float value) {
    vect.set(k, value);
  }
}
