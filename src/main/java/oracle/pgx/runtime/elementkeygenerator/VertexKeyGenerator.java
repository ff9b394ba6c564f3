package oracle.pgx.runtime.elementkeygenerator;

/**
 * Hands out keys for new vertices that no vertex of the graph has.
 */
public interface VertexKeyGenerator {

  Object getNextKey();
}
