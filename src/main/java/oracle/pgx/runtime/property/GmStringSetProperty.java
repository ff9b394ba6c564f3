package oracle.pgx.runtime.property;

import java.util.Collections;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of string sets (vertex labels); every slot starts as the empty set.
 */
public class GmStringSetProperty extends GmSetProperty<String> {

  public GmStringSetProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.RO_STRING_SET, size);
    fill(Collections.emptySet(), 0, size);
  }
}
