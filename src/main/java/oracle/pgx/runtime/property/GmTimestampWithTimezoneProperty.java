/*
 * Binds GmObjectProperty to OffsetDateTime values under the TIMESTAMP_WITH_TIMEZONE type; slots
 * start as the factory's object array gives them.
 */
package oracle.pgx.runtime.property;

import java.time.OffsetDateTime;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of OffsetDateTime values.
 */
public class GmTimestampWithTimezoneProperty extends GmObjectProperty<OffsetDateTime> {

  public GmTimestampWithTimezoneProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.TIMESTAMP_WITH_TIMEZONE, size);
  }
}
