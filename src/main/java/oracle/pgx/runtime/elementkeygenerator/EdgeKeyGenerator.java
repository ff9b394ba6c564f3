package oracle.pgx.runtime.elementkeygenerator;

/**
 * Hands out keys for new edges that no edge of the graph has.
 */
public interface EdgeKeyGenerator extends AutoCloseable {

  long getNextKey();

  @Override
  default void close() {
  }
}
