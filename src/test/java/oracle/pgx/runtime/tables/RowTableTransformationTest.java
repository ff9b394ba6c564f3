/*
 * Checks the projection, flatten and row-extract transformations on a four-row table with an
 * integer, a string and a two-element double vector column. Each check builds a fresh table, so a
 * transformation that hands back the same table object leaves nothing behind for the next check.
 * Columns are read back row by row through the column helper.
 */
package oracle.pgx.runtime.tables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.LongStream;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import org.junit.jupiter.api.Test;

class RowTableTransformationTest {

  private final DataStructureFactory factory = new DataStructureFactory();

  /** Rows i = 0..3: id = 10 + i, name = "n" + i, v = (i, -i). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private GmRowTableWithProperties table() {
    GmProperty id = JavaPropertyFactory.allocatePropertyForSize(factory, PropertyType.INTEGER, 4);
    GmProperty name = JavaPropertyFactory.allocatePropertyForSize(factory, PropertyType.STRING, 4);
    DoubleVectProperty v = (DoubleVectProperty) JavaPropertyFactory.allocateVectorPropertyForSize(factory,
        PropertyType.DOUBLE, 4, 2);
    for (int i = 0; i < 4; i++) {
      id.SET(i, 10 + i);
      name.SET(i, "n" + i);
      v.get(i).set(0, i);
      v.get(i).set(1, -i);
    }
    // Columns keep their insertion order, id, name, v, as the key-order assertions below expect.
    PropertyMap columns = new PropertyMap();
    columns.put("id", id);
    columns.put("name", name);
    columns.put("v", v);
    GmRowTable rows = new GmRowTable(factory);
    // The row count set here must match the four-slot properties, since column reads up to
    // numElements.
    rows.overrideNumRows(4);
    return new GmRowTableWithProperties(rows, columns);
  }

  private static Object[] column(GmRowTableWithProperties table, String name) {
    GmProperty<?> property = table.getProperty(name);
    // Reads slots 0 to numElements - 1 of the named column, so after a head or tail only the kept
    // rows are read.
    return LongStream.range(0, table.numElements()).mapToObj(property::GET).toArray();
  }

  @Test
  void selectKeepsAndRenamesMappedColumnsInMappingOrder() {
    GmRowTableWithProperties original = table();
    LinkedHashMap<String, String> mapping = new LinkedHashMap<>();
    mapping.put("name", "label");
    mapping.put("id", "key");
    // With the first flag false the source table keeps its columns, and the result holds only the
    // mapped columns, renamed and ordered as the mapping lists them; v is not mapped and is
    // dropped.
    GmRowTableWithProperties selected = new TableProjectionTransformation(false, mapping).transform(factory,
        original);

    assertEquals(List.of("label", "key"), List.copyOf(selected.getPropertiesWithNames().keySet()));
    assertArrayEquals(new Object[] {"n0", "n1", "n2", "n3"}, column(selected, "label"));
    assertArrayEquals(new Object[] {10, 11, 12, 13}, column(selected, "key"));
    assertEquals(List.of("id", "name", "v"), List.copyOf(original.getPropertiesWithNames().keySet()));
  }

  @Test
  void flattenSplitsVectorColumnInPlace() {
    GmRowTableWithProperties original = table();
    // With the first flag true the same table object comes back; the two-element column v is
    // replaced by double columns v_0 and v_1, row i holding i and -i.
    GmRowTableWithProperties flat = new FlattenTableTransformation(true, Set.of("v")).transform(factory, original);

    assertSame(original, flat);
    assertEquals(List.of("id", "name", "v_0", "v_1"), List.copyOf(flat.getPropertiesWithNames().keySet()));
    assertArrayEquals(new Object[] {0d, 1d, 2d, 3d}, column(flat, "v_0"));
    assertArrayEquals(new Object[] {0d, -1d, -2d, -3d}, column(flat, "v_1"));
  }

  @Test
  void headAndTailKeepFirstOrLastRows() {
    // The head keeps rows 0 and 1, ids 10 and 11.
    GmRowTableWithProperties head = new ExtractTableTransformation(false, true, 2).transform(factory, table());
    assertEquals(2, head.numElements());
    assertArrayEquals(new Object[] {10, 11}, column(head, "id"));

    GmRowTableWithProperties original = table();
    // The tail of 3 keeps rows 1 to 3 and renumbers them from 0, vector column included: row 0 now
    // holds the vector (1, -1) that row 1 held.
    GmRowTableWithProperties tail = new ExtractTableTransformation(true, false, 3).transform(factory, original);
    assertSame(original, tail);
    assertArrayEquals(new Object[] {11, 12, 13}, column(tail, "id"));
    assertEquals(List.of(1d, -1d), List.of(((DoubleVectProperty) tail.getProperty("v")).get(0).toArray()));
  }

  @Test
  void missingColumnIsRefused() {
    LinkedHashMap<String, String> mapping = new LinkedHashMap<>();
    mapping.put("nope", "x");
    // A mapping key that names no column makes the projection fail with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> new TableProjectionTransformation(false, mapping).transform(factory, table()));
  }
}
