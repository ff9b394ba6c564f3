package oracle.pgx.runtime;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * An entity table together with its properties and labels.
 */
public interface EntityTableWithProperties<T extends EntityTable> extends Measurable, MemoryResource {

  T getEntityTable();

  PropertyMap getPropertiesWithNames();

  /** The labels property (vertex label sets or edge label), or null. */
  GmProperty<?> getLabels();

  /** Frees the entity table if this owns it; properties and labels are freed by their owners. */
  @Override
  void close();
}
