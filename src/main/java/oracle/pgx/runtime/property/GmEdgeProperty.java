package oracle.pgx.runtime.property;

import java.util.Arrays;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmEdgeTableWithPropertiesDictionary;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmTableDictionary;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are edge ids (-1 for none). The dictionaries name the edge tables the ids
 * belong to; T is the kind of table the values point into.
 */
public class GmEdgeProperty<T extends EntityTable>
    extends GmEntityIdProperty<Long, T, GmEdgeTableWithPropertiesDictionary> {

  private long[] values;

  public GmEdgeProperty(DataStructureFactory factory, long size, GmTableDictionary<T> tableDictionary) {
    super(factory, size, tableDictionary);
    values = factory.allocateLongArray(size);
    Arrays.fill(values, -1);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.EDGE;
  }

  public long get(long idx) {
    return values[(int) idx];
  }

  public void set(long idx, long value) {
    values[(int) idx] = value;
  }

  @Override
  public Long GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Long value) {
    set(idx, value);
  }

  @Override
  public void fill(Long value, long from, long to) {
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected long bytesPerElement() {
    return Long.BYTES;
  }

  @Override
  protected Object backingArray() {
    return values;
  }

  @Override
  protected void release() {
    values = null;
  }
}
