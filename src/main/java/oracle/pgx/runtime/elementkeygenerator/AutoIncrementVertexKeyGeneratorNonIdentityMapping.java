/*
 * Scans the numeric vertex keys once at construction for their maximum, then hands out consecutive
 * keys from an atomic counter, boxed as Long or Integer according to the graph's key type.
 */
package oracle.pgx.runtime.elementkeygenerator;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.GmGraph;

/**
 * New keys count on from the largest numeric vertex key; string keys cannot be generated.
 */
public class AutoIncrementVertexKeyGeneratorNonIdentityMapping implements VertexKeyGenerator {

  private final AtomicLong next;
  private final IdType keyType;

  public AutoIncrementVertexKeyGeneratorNonIdentityMapping(GmGraph graph) {
    keyType = graph.getVertexKeyType();
    // Starting at -1 makes an empty graph hand out 0 first.
    long max = -1;
    if (keyType != IdType.STRING) {
      for (int v = 0; v < graph.numVertices(); v++) {
        max = Math.max(max, ((Number) graph.vertexIdToKey(v)).longValue());
      }
    }
    next = new AtomicLong(max + 1);
  }

  @Override
  public Object getNextKey() {
    if (keyType == IdType.STRING) {
      throw new UnsupportedOperationException("cannot generate string vertex keys");
    }
    long key = next.getAndIncrement();
    // For int keys Math.toIntExact throws ArithmeticException once the counter passes
    // Integer.MAX_VALUE, after the counter has already advanced.
    return keyType == IdType.LONG ? (Object) key : (Object) Math.toIntExact(key);
  }
}
