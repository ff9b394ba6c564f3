package oracle.pgx.runtime.elementkeygenerator;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.runtime.GmGraph;

/**
 * With identity keys the keys in use are 0 .. numEdges - 1, so new keys count on from there.
 */
public class AutoIncrementEdgeKeyGeneratorIdentityMapping implements EdgeKeyGenerator {

  private final AtomicLong next;

  public AutoIncrementEdgeKeyGeneratorIdentityMapping(GmGraph graph) {
    next = new AtomicLong(graph.numEdges());
  }

  @Override
  public long getNextKey() {
    return next.getAndIncrement();
  }
}
