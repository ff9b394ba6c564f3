package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of String values; every slot starts as the empty string.
 */
public class GmStringProperty extends GmObjectProperty<String> {

  public GmStringProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.STRING, size);
    fill("", 0, size);
  }
}
