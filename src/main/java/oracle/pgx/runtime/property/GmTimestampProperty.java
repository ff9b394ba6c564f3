/*
 * Binds GmObjectProperty to LocalDateTime values under the TIMESTAMP type; slots start as the
 * factory's object array gives them.
 */
package oracle.pgx.runtime.property;

import java.time.LocalDateTime;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of LocalDateTime values.
 */
public class GmTimestampProperty extends GmObjectProperty<LocalDateTime> {

  public GmTimestampProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.TIMESTAMP, size);
  }
}
