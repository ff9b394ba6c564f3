package oracle.pgx.runtime;

/**
 * The vertex tables with their properties a vertex or edge property's values may point into.
 */
public class GmVertexTableWithPropertiesDictionary extends GmTableDictionary<GmVertexTableWithProperties> {

  public GmVertexTableWithPropertiesDictionary(Iterable<? extends GmVertexTableWithProperties> tables) {
    super(tables);
  }
}
