/*
 * Maps property names to properties in a LinkedHashMap, so iteration follows insertion order and
 * re-putting a name keeps its original position.
 */
package oracle.pgx.runtime.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties by name, in insertion order.
 */
public class PropertyMap extends LinkedHashMap<String, GmProperty<?>> {

  public PropertyMap() {
  }

  public PropertyMap(int initialCapacity) {
    super(initialCapacity);
  }

  public PropertyMap(Map<String, ? extends GmProperty<?>> properties) {
    super(properties);
  }
}
