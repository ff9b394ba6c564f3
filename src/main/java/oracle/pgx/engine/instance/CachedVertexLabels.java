/*
 * Cached vertex label property with the fixed name __vertex_labels__ and the RO_STRING_SET type,
 * in a read-only persistent form and a writable transient form. get casts the loaded value to
 * GmSetProperty<String>.
 */
package oracle.pgx.engine.instance;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;

public class CachedVertexLabels extends CachedLabels {

  private static final String NAME = "__vertex_labels__";

  private CachedVertexLabels(CachedGraph parent, boolean readOnly) {
    super(NAME, parent, EntityType.VERTEX, PropertyType.RO_STRING_SET, readOnly);
  }

  @Override
  @SuppressWarnings("unchecked")
  public GmSetProperty<String> get() {
    return (GmSetProperty<String>) super.get();
  }

  public static class PersistentVertexLabels extends CachedVertexLabels {
    public PersistentVertexLabels(CachedGraph parent) {
      super(parent, true);
    }
  }

  public static class TransientVertexLabels extends CachedVertexLabels {
    public TransientVertexLabels(CachedGraph parent) {
      super(parent, false);
    }
  }
}
