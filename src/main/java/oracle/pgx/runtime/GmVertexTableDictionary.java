package oracle.pgx.runtime;

/**
 * The vertex tables a vertex or edge property's values may point into.
 */
public class GmVertexTableDictionary extends GmTableDictionary<GmVertexTable> {

  public GmVertexTableDictionary(Iterable<? extends GmVertexTable> tables) {
    super(tables);
  }
}
