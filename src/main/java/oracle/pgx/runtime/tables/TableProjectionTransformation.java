/*
 * Selects and renames columns. The result holds only the mapped columns, in the mapping's
 * iteration order, each stored under its new name with the row count unchanged.
 */
package oracle.pgx.runtime.tables;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Keeps the columns named by the keys of the mapping, in the mapping's order, renamed to its values.
 */
public class TableProjectionTransformation extends RowTableTransformation {

  private final LinkedHashMap<String, String> columnMappings;

  public TableProjectionTransformation(boolean inPlace, LinkedHashMap<String, String> columnMappings) {
    super(inPlace);
    this.columnMappings = columnMappings;
  }

  @Override
  public GmRowTableWithProperties transform(DataStructureFactory factory, GmRowTableWithProperties table) {
    long numRows = table.numElements();
    PropertyMap properties = new PropertyMap();
    // Columns absent from the mapping are dropped. For example, {a→x, c→y} on columns a, b, c
    // gives x then y.
    for (Map.Entry<String, String> mapping : columnMappings.entrySet()) {
      GmProperty<?> property = table.getProperty(mapping.getKey());
      if (property == null) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("COLUMN_NAME_DOES_NOT_EXIST", mapping.getKey()));
      }
      // In place, keep hands over the same property object, so one source mapped to two names
      // shares a single column. Otherwise each name gets its own copy.
      properties.put(mapping.getValue(), keep(factory, property, numRows));
    }
    return result(factory, table, numRows, properties);
  }
}
