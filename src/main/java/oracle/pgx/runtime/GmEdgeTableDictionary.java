package oracle.pgx.runtime;

/**
 * The edge tables a vertex or edge property's values may point into.
 */
public class GmEdgeTableDictionary extends GmTableDictionary<GmEdgeTable> {

  public GmEdgeTableDictionary(Iterable<? extends GmEdgeTable> tables) {
    super(tables);
  }
}
