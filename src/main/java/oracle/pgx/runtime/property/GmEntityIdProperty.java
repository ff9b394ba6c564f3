package oracle.pgx.runtime.property;

import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmTableDictionary;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * The part of vertex and edge properties that does not depend on the id type: the dictionaries
 * naming the tables the ids belong to. T is the kind of table the values point into, D the
 * dictionary of those tables with their properties.
 */
abstract class GmEntityIdProperty<V, T extends EntityTable, D extends GmTableDictionary<?>> extends GmProperty<V> {

  private GmTableDictionary<T> tableDictionary;
  private D tableWithPropertiesDictionary;

  GmEntityIdProperty(DataStructureFactory factory, long size, GmTableDictionary<T> tableDictionary) {
    super(factory, size);
    this.tableDictionary = tableDictionary;
  }

  public GmTableDictionary<T> getTableDictionary() {
    return tableDictionary;
  }

  public void setTableDictionary(GmTableDictionary<T> tableDictionary) {
    this.tableDictionary = tableDictionary;
  }

  public D getTableWithPropertiesDictionary() {
    return tableWithPropertiesDictionary;
  }

  public void setTableWithPropertiesDictionary(D dictionary) {
    this.tableWithPropertiesDictionary = dictionary;
  }
}
