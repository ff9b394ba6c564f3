package oracle.pgx.runtime;

/**
 * The edge tables with their properties a vertex or edge property's values may point into.
 */
public class GmEdgeTableWithPropertiesDictionary extends GmTableDictionary<GmEdgeTableWithProperties> {

  public GmEdgeTableWithPropertiesDictionary(Iterable<? extends GmEdgeTableWithProperties> tables) {
    super(tables);
  }
}
