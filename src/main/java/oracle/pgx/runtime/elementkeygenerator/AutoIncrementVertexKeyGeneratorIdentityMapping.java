package oracle.pgx.runtime.elementkeygenerator;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.GmGraph;

/**
 * With identity keys the keys in use are 0 .. numVertices - 1, so new keys count on from there.
 */
public class AutoIncrementVertexKeyGeneratorIdentityMapping implements VertexKeyGenerator {

  private final AtomicLong next;
  private final boolean longKeys;

  public AutoIncrementVertexKeyGeneratorIdentityMapping(GmGraph graph) {
    next = new AtomicLong(graph.numVertices());
    longKeys = graph.getVertexKeyType() == IdType.LONG;
  }

  @Override
  public Object getNextKey() {
    long key = next.getAndIncrement();
    return longKeys ? (Object) key : (Object) Math.toIntExact(key);
  }
}
