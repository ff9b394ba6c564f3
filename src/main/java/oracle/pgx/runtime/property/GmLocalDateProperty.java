/*
 * Binds GmObjectProperty to LocalDate values under the LOCAL_DATE type; slots start as whatever
 * the factory's object array holds.
 */
package oracle.pgx.runtime.property;

import java.time.LocalDate;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of LocalDate values.
 */
public class GmLocalDateProperty extends GmObjectProperty<LocalDate> {

  public GmLocalDateProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.LOCAL_DATE, size);
  }
}
