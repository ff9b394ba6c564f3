/*
 * Cuts a row table down to a window of consecutive rows. Every column is copied over that range,
 * even in place, since only a slice of each column is kept; the copies then go to the shared
 * result step.
 */
package oracle.pgx.runtime.tables;

import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Keeps the first (fromTop) or the last rowLimit rows; all rows if the table has no more.
 */
public class ExtractTableTransformation extends RowTableTransformation {

  private final boolean fromTop;
  private final long rowLimit;

  public ExtractTableTransformation(boolean inPlace, boolean fromTop, long rowLimit) {
    super(inPlace);
    this.fromTop = fromTop;
    this.rowLimit = rowLimit;
  }

  @Override
  public GmRowTableWithProperties transform(DataStructureFactory factory, GmRowTableWithProperties table) {
    long numRows = table.numElements();
    // Clamping keeps the count within [0, numRows]. For example, 10 rows with limit 3 taken from
    // the bottom gives kept 3 and from 7, while a negative limit keeps no rows.
    long kept = Math.max(0, Math.min(rowLimit, numRows));
    long from = fromTop ? 0 : numRows - kept;
    PropertyMap properties = new PropertyMap();
    table.getPropertiesWithNames().forEach((name, property) -> properties.put(name, copy(factory, property, from,
        kept)));
    return result(factory, table, kept, properties);
  }
}
