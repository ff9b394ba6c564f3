/*
 * Keeps values of any reference type in one Object array, with the property type given by the
 * caller, and is the base of the string, set, temporal and point properties.
 */
package oracle.pgx.runtime.property;

import java.util.Arrays;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are objects (strings, dates and times, points, label sets), all of the
 * given property type.
 */
public class GmObjectProperty<T> extends GmProperty<T> {

  private final PropertyType type;
  /**
   * An Object array, since a T[] cannot be created for a generic T; reads cast back to T.
   */
  private Object[] values;

  public GmObjectProperty(DataStructureFactory factory, PropertyType type, long size) {
    super(factory, size);
    this.type = type;
    values = factory.allocateObjectArray(size);
  }

  @Override
  public PropertyType getType() {
    return type;
  }

  @SuppressWarnings("unchecked")
  public T get(long idx) {
    // The unchecked cast holds only while every stored value came through set or fill with a T.
    return (T) values[(int) idx];
  }

  public void set(long idx, T value) {
    values[(int) idx] = value;
  }

  @Override
  public T GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, T value) {
    set(idx, value);
  }

  @Override
  public void fill(T value, long from, long to) {
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected long bytesPerElement() {
    // Eight bytes per slot, counting the reference and not the object it points to: a size of 10
    // is accounted as 80 bytes.
    return 8;
  }

  @Override
  protected Object backingArray() {
    // Lets GmProperty.copy use System.arraycopy when the target has exactly this class, copying
    // references, not objects.
    return values;
  }

  @Override
  protected void release() {
    values = null;
  }
}
