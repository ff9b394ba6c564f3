package oracle.pgx.runtime.property;

import java.util.Arrays;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmVertexTableWithPropertiesDictionary;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmTableDictionary;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property whose values are vertex ids (-1 for none). The dictionaries name the vertex tables the ids
 * belong to; T is the kind of table the values point into.
 */
public class GmNodeProperty<T extends EntityTable>
    extends GmEntityIdProperty<Integer, T, GmVertexTableWithPropertiesDictionary> {

  private int[] values;

  public GmNodeProperty(DataStructureFactory factory, long size, GmTableDictionary<T> tableDictionary) {
    super(factory, size, tableDictionary);
    values = factory.allocateIntArray(size);
    Arrays.fill(values, -1);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.VERTEX;
  }

  public int get(long idx) {
    return values[(int) idx];
  }

  public void set(long idx, int value) {
    values[(int) idx] = value;
  }

  @Override
  public Integer GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Integer value) {
    set(idx, value);
  }

  @Override
  public void fill(Integer value, long from, long to) {
    Arrays.fill(values, (int) from, (int) to, value);
  }

  @Override
  protected long bytesPerElement() {
    return Integer.BYTES;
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
