package oracle.pgx.runtime.property;

import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are sets, e.g. the label sets of vertices.
 */
public class GmSetProperty<T> extends GmObjectProperty<Set<T>> {

  public GmSetProperty(DataStructureFactory factory, PropertyType type, long size) {
    super(factory, type, size);
  }
}
