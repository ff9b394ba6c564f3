/*
 * Forwards element reads and writes to a LongVect, where k is offset by the row start.
 */
package oracle.pgx.runtime.util.vectors;

/**
 * Element access on {@link LongVect}s.
 */
public final class LongVectors {

  private LongVectors() {
  }

  public static long getValue(LongVect vect, int k) {
    return vect.get(k);
  }

  public static void setValue(LongVect vect, int k, long value) {
    vect.set(k, value);
  }
}
