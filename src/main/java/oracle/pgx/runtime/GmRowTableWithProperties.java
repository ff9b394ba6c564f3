/*
 * Pairs a row table with its property map through the generic entity-table base. Row tables have
 * no labels, so getLabels returns null.
 */
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A row table (frame) with its column properties.
 */
public class GmRowTableWithProperties extends GmEntityTableWithProperties<GmRowTable> {

  public GmRowTableWithProperties(GmRowTable table, PropertyMap properties) {
    // The two-argument form makes the wrapper own the table.
    this(table, properties, true);
  }

  public GmRowTableWithProperties(GmRowTable table, PropertyMap properties, boolean ownsTable) {
    super(table, properties, ownsTable);
  }

  public GmRowTable getRowTable() {
    return getEntityTable();
  }

  @Override
  public GmProperty<?> getLabels() {
    return null;
  }
}
