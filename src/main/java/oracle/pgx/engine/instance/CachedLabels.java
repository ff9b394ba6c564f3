/*
 * Cached label property of a graph, passing its name, owning graph, entity type, property type and
 * read-only flag straight to AbstractCachedProperty.
 */
package oracle.pgx.engine.instance;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;

public class CachedLabels extends AbstractCachedProperty<GmProperty<?>> {
 
  public CachedLabels(String name, CachedGraph parent, EntityType entityType, PropertyType propertyType,
      boolean readOnly) {
    super(name, parent, entityType, propertyType, readOnly);
  }

}
