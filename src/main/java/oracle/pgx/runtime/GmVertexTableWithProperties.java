/*
 * Holds a vertex table and its property map through the generic entity-table base, and adds a
 * label property that can be replaced later. getLabels and getVertexLabels read the same field, so
 * a call to setVertexLabels changes what both return.
 */
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A vertex table with its properties and vertex labels (null if it has none).
 */
public class GmVertexTableWithProperties extends GmEntityTableWithProperties<GmVertexTable> {

  private GmSetProperty<String> vertexLabels;

  public GmVertexTableWithProperties(GmVertexTable table, PropertyMap properties, GmSetProperty<String> vertexLabels) {
    // Without an explicit flag, the wrapper owns the table.
    this(table, properties, vertexLabels, true);
  }

  public GmVertexTableWithProperties(GmVertexTable table, PropertyMap properties, GmSetProperty<String> vertexLabels,
      boolean ownsTable) {
    super(table, properties, ownsTable);
    this.vertexLabels = vertexLabels;
  }

  public GmVertexTable getVertexTable() {
    return getEntityTable();
  }

  public GmSetProperty<String> getVertexLabels() {
    return vertexLabels;
  }

  /**
   * Replaces the label property that both getters return, so later calls see the new value.
   */
  public void setVertexLabels(GmSetProperty<String> vertexLabels) {
    this.vertexLabels = vertexLabels;
  }

  @Override
  public GmSetProperty<String> getLabels() {
    return vertexLabels;
  }
}
