/*
 * Binds GmObjectProperty to LocalTime values under the TIME type; slots start as the factory's
 * object array gives them.
 */
package oracle.pgx.runtime.property;

import java.time.LocalTime;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of LocalTime values.
 */
public class GmTimeProperty extends GmObjectProperty<LocalTime> {

  public GmTimeProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.TIME, size);
  }
}
