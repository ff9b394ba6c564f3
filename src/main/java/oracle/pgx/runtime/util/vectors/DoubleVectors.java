/*
 * Static helpers that read or write element k of a DoubleVect, counted from the start of its row.
 */
package oracle.pgx.runtime.util.vectors;

/**
 * Element access on {@link DoubleVect}s.
 */
public final class DoubleVectors {

  private DoubleVectors() {
  }

  public static double getValue(DoubleVect vect, int k) {
    return vect.get(k);
  }

  public static void setValue(DoubleVect vect, int k, double value) {
    vect.set(k, value);
  }
}
