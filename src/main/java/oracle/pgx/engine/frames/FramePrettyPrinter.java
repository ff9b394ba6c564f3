package oracle.pgx.engine.frames;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Pretty prints a PGQL result table in a human-readable format.
 *
 * <ul>
 * <li>We add the number of truncated rows when the table is truncated.
 * <li>We handle null values by replacing them with <code>&lt;null&gt;</code>.
 * </ul>
 */
public class FramePrettyPrinter {

  /**
   * Rows printed when no explicit limit is given; nothing in this class reads it.
   */
  private static final long DEFAULT_PRINT_LIMIT = 1000L;
  private static final String NULL_STRING = "<null>";

  private final String lineSeparator;

  /**
   * The separator is appended after every border line and row, so output matches the caller's
   * platform or protocol.
   */
  public FramePrettyPrinter(String lineSeparator) {
    this.lineSeparator = lineSeparator;
  }

  /**
   * @param tableWithProperties
   *      The table with properties to pretty print.
   * @param numRows
   *      Exclusive upper bound of the row indexes to print.
   * @param fromIdx
   *      Index of first row to print.
   * @param truncate
   *      true if a truncation message should be printed when the table has more rows than printed, false otherwise.
   * @return A string representation of the PGQL table.
   */
  public String prettyPrint(GmEntityTableWithProperties<?> tableWithProperties, long numRows, long fromIdx,
      boolean truncate) {
    StringBuilder printStream = new StringBuilder();

    final List<Column> columns = getColumns(tableWithProperties);
    int numColumns = columns.size();

    // Counted once so both loops and the truncation check use the same total even if the table
    // grows meanwhile.
    final long numTotalRows = getNumRows(tableWithProperties);

    // columnWidth stores, in each column, the length of the largest element in that column
    int columnWidth[] = new int[numColumns];

    // initialize array with length of column names
    for (int i = 0; i < numColumns; i++) {
      int length = columns.get(i).name.length();
      if (length > columnWidth[i]) {
        columnWidth[i] = length;
      }
    }

    // find the largest length in every column
    for (int i = 0; i < numColumns; i++) {
      GmProperty<?> columnProperty = columns.get(i).columnProperty;
      // Both bounds apply: numRows may exceed the table size, and fromIdx past either bound prints
      // no rows.
      for (long r = fromIdx; r < numTotalRows && r < numRows; r++) {
        // we can only print rows in the range [fromIdx, numRows)
        Object elem = columnProperty.GET(r);
        int length = getLengthOfElem(elem);
        if (length > columnWidth[i]) {
          columnWidth[i] = length;
        }
      }
    }

    // total width of the table between the outer borders
    int tableWidth = -1;
    for (int i = 0; i < numColumns; i++) {
      tableWidth += columnWidth[i] + 3;
    }

    // update column width to accommodate truncation message if necessary
    String truncationMessage = "";
    if (truncate && numTotalRows > numRows) {
      // The count is relative to numRows, not fromIdx, so rows skipped before fromIdx are not
      // reported as truncated.
      truncationMessage = "... truncated " + (numTotalRows - numRows) + " rows ...";
      int columnNum = 0;
      // Widens columns one at a time, round-robin, until the message fits between the borders;
      // with no columns only the table width grows.
      while (tableWidth < truncationMessage.length()) {
        if (columnWidth.length > 0) {
          columnWidth[columnNum] += 1;
          columnNum = (columnNum + 1) % columnWidth.length;
        }
        tableWidth += 1;
      }
    }

    printHorizontalLine(printStream, tableWidth);

    // we are now ready to print
    printStream.append("|");
    // With no columns a blank row of the full table width keeps the borders aligned.
    if (numColumns == 0) {
      for (int i = 0; i < tableWidth; i++) {
        printStream.append(" ");
      }
      printStream.append("|");
    } else {
      // print column names
      for (int i = 0; i < numColumns; i++) {
        printElem(printStream, columns.get(i).name, columnWidth[i]);
      }
    }
    printStream.append(lineSeparator);

    printHorizontalLine(printStream, tableWidth);

    // print elements
    for (long r = fromIdx; r < numTotalRows && r < numRows; r++) {
      printStream.append("|");
      if (numColumns == 0) {
        for (int i = 0; i < tableWidth; i++) {
          printStream.append(" ");
        }
        printStream.append("|");
      } else {
        for (int i = 0; i < numColumns; i++) {
          GmProperty<?> columnProperty = columns.get(i).columnProperty;
          Object elem = columnProperty.GET(r);
          printElem(printStream, elem, columnWidth[i]);
        }
      }
      printStream.append(lineSeparator);

      // we have to adjust the column widths for long elements that just got printed
      for (int i = 0; i < numColumns; i++) {
        GmProperty<?> columnProperty = columns.get(i).columnProperty;
        Object elem = columnProperty.GET(r);
        int length = getLengthOfElem(elem);
        if (length > columnWidth[i]) {
          columnWidth[i] = length;
        }
      }
    }

    // print truncation message if necessary
    if (truncate && numTotalRows > numRows) {
      printTruncationMessage(printStream, tableWidth, truncationMessage);
    } else {
      printHorizontalLine(printStream, tableWidth);
    }

    return printStream.toString();
  }

  private static final class Column {
    // column to avoid accessing property objects multiple times
    public final String name;
    public final GmProperty<?> columnProperty;

    public Column(String name, GmProperty<?> columnProperty) {
      this.name = name;
      this.columnProperty = columnProperty;
    }
  }

  /**
   * Column order follows the iteration order of getPropertiesWithNames().
   */
  public List<Column> getColumns(GmEntityTableWithProperties<?> tableWithProperties) {
    List<Column> columns = new ArrayList<>();
    tableWithProperties.getPropertiesWithNames().forEach((columnName, columnProperty) -> {
      columns.add(new Column(columnName, columnProperty));
    });
    return columns;
  }

  public long getNumRows(GmEntityTableWithProperties<?> tableWithProperties) {
    return tableWithProperties.getEntityTable().numElements();
  }

  /**
   * Null is measured as "<null>" so width matches what printElem prints.
   */
  private int getLengthOfElem(Object elem) {
    if (elem == null) {
      return NULL_STRING.length();
    }
    return elem.toString().length();
  }

  /**
   * Pads to columnWidth after one leading space; a value longer than the width is printed whole
   * and shifts later columns.
   */
  private void printElem(StringBuilder printStream, Object elem, int columnWidth) {
    final int length = getLengthOfElem(elem);
    printStream.append(" ");
    if (elem == null) {
      printStream.append(NULL_STRING);
    } else {
      printStream.append(elem.toString());
    }
    for (int i = length; i < columnWidth; i++) {
      printStream.append(" ");
    }
    printStream.append(" |");
  }

  private void printHorizontalLine(StringBuilder printStream, int length) {
    printStream.append("+");
    for (int i = 0; i < length; i++) {
      printStream.append("-");
    }
    printStream.append("+");
    printStream.append(this.lineSeparator);
  }

  private void printTruncationMessage(StringBuilder printStream, int tableWidth, String truncationMessage) {
    String before = "";
    // Integer division runs before Math.floor, so odd leftovers go to the trailing dots. Width 13
    // with an 8-character message gives 2 dots before and 3 after.
    for (int i = 0; i < Math.floor((tableWidth - truncationMessage.length()) / 2); i++) {
      before += ".";
    }
    String after = "";
    for (int i = 0; i < tableWidth - before.length() - truncationMessage.length(); i++) {
      after += ".";
    }
    printStream.append("+" + before + truncationMessage + after + "+");
    printStream.append(this.lineSeparator);
  }

}
