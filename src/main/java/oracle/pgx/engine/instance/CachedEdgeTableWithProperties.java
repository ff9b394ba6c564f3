package oracle.pgx.engine.instance;

import java.util.Collection;

public class CachedEdgeTableWithProperties extends
    CachedEntityTableWithProperties<CachedEdgeTable, CachedEdgeLabel> {

  /**
   * Properties are keyed by name in iteration order, and a later duplicate name replaces the
   * earlier one.
   */
  public CachedEdgeTableWithProperties(
      CachedEdgeTable table,
      Collection<CachedProperty> properties,
      CachedEdgeLabel edgeLabel
  ) {
    super(table, properties, edgeLabel);
  }
}
