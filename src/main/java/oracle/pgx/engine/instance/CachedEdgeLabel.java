/*
 * Edge-label property of a cached graph: a string property under a fixed name, whose two nested
 * subclasses fix the read-only flag, the persistent one read-only and the transient one writable.
 */
package oracle.pgx.engine.instance;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * Special case for a cached string property for edge label.
 */
public class CachedEdgeLabel extends CachedLabels {

  private static final String NAME = "__edge_label__";

  /**
   * Private, so only the nested subclasses can create instances.
   */
  private CachedEdgeLabel(CachedGraph parent, boolean readOnly) {
    super(NAME, parent, EntityType.EDGE, PropertyType.STRING, readOnly);
  }

  @Override
  public GmStringProperty get() {
    // The cast throws ClassCastException if the loaded value is not a string property.
    return (GmStringProperty) super.get();
  }

  public static class PersistentEdgeLabel extends CachedEdgeLabel {

    public PersistentEdgeLabel(CachedGraph parent) {
      super(parent, true);
    }
  }

  public static class TransientEdgeLabel extends CachedEdgeLabel {

    public TransientEdgeLabel(CachedGraph parent) {
      super(parent, false);
    }
  }
}
