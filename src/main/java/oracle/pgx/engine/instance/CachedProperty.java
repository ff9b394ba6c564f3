/*
 * Cached graph property in two forms: persistent properties are read-only, while transient ones
 * are writable and get an owning session at construction. The private constructor leaves these two
 * nested subclasses as the only way to create one, and it forwards the type and dimension to
 * AbstractCachedProperty.
 */
package oracle.pgx.engine.instance;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.property.GmProperty;

public class CachedProperty extends AbstractCachedProperty<GmProperty<?>> implements RenamableResource {

  public static class PersistentProperty extends CachedProperty {
    public PersistentProperty(String name, CachedGraph parent, EntityType entityType,
        PropertyType type, int dimension) {
      super(name, parent, entityType, type, dimension, true);
    }
  }

  public static class TransientProperty extends CachedProperty {
    public TransientProperty(String name, CachedGraph parent, EntityType entityType, PropertyType type,
        int dimension, Session owner) {
      super(name, parent, entityType, type, dimension, false);
      setOwner(owner);
    }
  }

  private CachedProperty(String name, CachedGraph parent, EntityType entityType, PropertyType type, int dimension, boolean readOnly) {
    super(name, parent, entityType, type, dimension, readOnly);
  }

}
