package oracle.pgx.runtime;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.IdType;

/**
 * A table of entities (vertices, edges or rows) without their properties.
 */
public interface EntityTable extends Measurable {

  String getName();

  /** Number of entities in this table. */
  long numElements();

  /** Type of the keys of the entities, or null if they have none. */
  IdType getEntityKeyType();
}
