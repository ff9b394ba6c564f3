/*
 * Static element access for IntVect; index k counts from the vector's own row start, not from the
 * array's start.
 */
package oracle.pgx.runtime.util.vectors;

/**
 * Element access on {@link IntVect}s.
 */
public final class IntVectors {

  private IntVectors() {
  }

  public static int getValue(IntVect vect, int k) {
    return vect.get(k);
  }

  public static void setValue(IntVect vect, int k, int value) {
    vect.set(k, value);
  }
}
