/*
 * Binds GmObjectProperty to OffsetTime values under the TIME_WITH_TIMEZONE type; slots start as
 * the factory's object array gives them.
 */
package oracle.pgx.runtime.property;

import java.time.OffsetTime;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of OffsetTime values.
 */
public class GmTimeWithTimezoneProperty extends GmObjectProperty<OffsetTime> {

  public GmTimeWithTimezoneProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.TIME_WITH_TIMEZONE, size);
  }
}
