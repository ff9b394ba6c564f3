package oracle.pgx.runtime.tables;

import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base of the frame transformations. In place, the given table gets the new columns and row count
 * and is returned; otherwise a new table is returned and the given one is left as it was.
 */
public abstract class RowTableTransformation {

  protected final boolean inPlace;

  protected RowTableTransformation(boolean inPlace) {
    this.inPlace = inPlace;
  }

  public abstract GmRowTableWithProperties transform(DataStructureFactory factory, GmRowTableWithProperties table);

  /** The result table: the given one in place, else a new one. */
  protected GmRowTableWithProperties result(DataStructureFactory factory, GmRowTableWithProperties table,
      long numRows, PropertyMap properties) {
    if (inPlace) {
      table.getRowTable().overrideNumRows(numRows);
      table.setPropertiesWithNames(properties);
      return table;
    }
    GmRowTable rowTable = new GmRowTable(factory);
    rowTable.overrideNumRows(numRows);
    return new GmRowTableWithProperties(rowTable, properties);
  }

  /** The column as it goes into the result: itself in place, else a copy of its values. */
  protected GmProperty<?> keep(DataStructureFactory factory, GmProperty<?> property, long numRows) {
    return inPlace ? property : copy(factory, property, 0, numRows);
  }

  /** A new property holding the len values of property from row from on. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected static GmProperty<?> copy(DataStructureFactory factory, GmProperty<?> property, long from, long len) {
    GmProperty target = property.getDimension() > 0
        ? JavaPropertyFactory.allocateVectorPropertyForSize(factory, property.getType(), len, property.getDimension())
        : JavaPropertyFactory.allocatePropertyForSize(factory, property.getType(), len);
    if (property instanceof GmNodeProperty) {
      GmNodeProperty<?> source = (GmNodeProperty<?>) property;
      ((GmNodeProperty) target).setTableDictionary(source.getTableDictionary());
      ((GmNodeProperty) target).setTableWithPropertiesDictionary(source.getTableWithPropertiesDictionary());
    } else if (property instanceof GmEdgeProperty) {
      ((GmEdgeProperty) target).setTableDictionary(((GmEdgeProperty<?>) property).getTableDictionary());
    }
    property.copy(from, target, 0, len);
    return target;
  }
}
