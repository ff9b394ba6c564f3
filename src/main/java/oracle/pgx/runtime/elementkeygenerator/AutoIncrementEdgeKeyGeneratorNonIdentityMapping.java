/*
 * Finds the largest edge key in one pass at construction, then hands out consecutive keys from an
 * atomic counter, so concurrent callers get distinct values.
 */
package oracle.pgx.runtime.elementkeygenerator;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.runtime.GmGraph;

/**
 * New keys count on from the largest edge key.
 */
public class AutoIncrementEdgeKeyGeneratorNonIdentityMapping implements EdgeKeyGenerator {

  private final AtomicLong next;

  public AutoIncrementEdgeKeyGeneratorNonIdentityMapping(GmGraph graph) {
    // With no edges the maximum stays -1, so keys start at 0.
    long max = -1;
    for (long e = 0; e < graph.numEdges(); e++) {
      max = Math.max(max, graph.edgeId2LongKey(e));
    }
    next = new AtomicLong(max + 1);
  }

  @Override
  public long getNextKey() {
    return next.getAndIncrement();
  }
}
