package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Helpers for vector properties.
 */
public final class VectHelpers {

  private VectHelpers() {
  }

  /**
   * Writes element k of the vector at each row of source into row i of flattened[k], for the
   * first numRows rows and the first dimension elements.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void flattenVectorProperty(long numRows, int dimension, GmProperty<? extends Vect<?>> source,
      GmProperty[] flattened) {
    for (long i = 0; i < numRows; i++) {
      Object[] values = source.GET(i).toArray();
      for (int k = 0; k < dimension; k++) {
        flattened[k].SET(i, values[k]);
      }
    }
  }
}
