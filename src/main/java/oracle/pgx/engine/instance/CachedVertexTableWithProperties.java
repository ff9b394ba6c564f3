/*
 * Pairs a cached vertex table with its selected properties and vertex labels, all stored by
 * CachedEntityTableWithProperties.
 */
package oracle.pgx.engine.instance;

import java.util.Collection;

public class CachedVertexTableWithProperties extends CachedEntityTableWithProperties<CachedVertexTable, CachedVertexLabels> {

  public CachedVertexTableWithProperties(CachedVertexTable table, Collection<CachedProperty> properties, 
      CachedVertexLabels vertexLabels) {
    super(table, properties, vertexLabels);  }

}
