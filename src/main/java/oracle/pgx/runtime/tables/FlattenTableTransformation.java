/*
 * Expands chosen vector columns into one scalar column per dimension and passes every other column
 * through unchanged. All named columns are checked first; then the columns are walked in table
 * order, so each new group of scalar columns takes the place of its vector. The new map goes to
 * the shared result step.
 */
package oracle.pgx.runtime.tables;

import java.util.Set;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.VectHelpers;

/**
 * Replaces each named vector column "v" of dimension d by the scalar columns "v_0" .. "v_(d-1)" at
 * its place; the other columns stay as they are.
 */
public class FlattenTableTransformation extends RowTableTransformation {

  private final Set<String> columns;

  public FlattenTableTransformation(boolean inPlace, Set<String> columns) {
    super(inPlace);
    this.columns = columns;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public GmRowTableWithProperties transform(DataStructureFactory factory, GmRowTableWithProperties table) {
    // Every name is checked before any column is built, so a missing name fails before any work is
    // done.
    for (String column : columns) {
      if (table.getProperty(column) == null) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("COLUMN_NAME_DOES_NOT_EXIST", column));
      }
    }
    long numRows = table.numElements();
    PropertyMap properties = new PropertyMap();
    table.getPropertiesWithNames().forEach((name, property) -> {
      int dimension = property.getDimension();
      if (!columns.contains(name)) {
        properties.put(name, keep(factory, property, numRows));
        return;
      }
      // A failure here still leaves an in-place table untouched, because the result step runs only
      // after every column is handled.
      if (dimension < 1) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("FLATTENED_PROPERTY_IS_NOT_A_VECTOR_PROPERTY",
            name));
      }
      GmProperty[] flattened = new GmProperty[dimension];
      // Each new column is allocated with the source's element type and put in dimension order
      // before it is filled. For example, "v" of dimension 3 yields v_0, v_1 and v_2.
      for (int d = 0; d < dimension; d++) {
        flattened[d] = JavaPropertyFactory.allocatePropertyForSize(factory, property.getType(), numRows);
        properties.put(name + "_" + d, flattened[d]);
      }
      VectHelpers.flattenVectorProperty(numRows, dimension, (GmProperty) property, flattened);
    });
    return result(factory, table, numRows, properties);
  }
}
