/*
 * Checks the typed properties that JavaPropertyFactory allocates and the fill, copy and slot reads
 * they share. A helper runs one fill-then-copy round per property type and compares all five
 * target slots. One test copies between two differently built string-set properties. Another
 * checks that vector property rows read and write the property's own storage.
 */
package oracle.pgx.runtime.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import oracle.pgx.api.PgxVect;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import org.junit.jupiter.api.Test;

class GmPropertyTest {

  private final DataStructureFactory factory = new DataStructureFactory();

  /**
   * Each type is passed with the value it fills with and the value a fresh slot reads as, so the
   * type's default is checked first at slot 4, which nothing has written yet.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void fillAndCopy(PropertyType type, Object value, Object initial) {
    GmProperty source = JavaPropertyFactory.allocatePropertyForSize(factory, type, 5);
    GmProperty target = JavaPropertyFactory.allocatePropertyForSize(factory, type, 5);
    assertEquals(type, source.getType());
    assertEquals(initial, source.GET(4));
    source.fill(value, 1, 3);
    // Copying starts at source slot 0 but lands from target slot 1, so target slot 0 is never
    // written; the expected list needs exactly target slots 2 and 3 to get the value, one place
    // right of source slots 1 and 2.
    source.copy(0, target, 1, 4);
    assertEquals(Arrays.asList(initial, initial, value, value, initial),
        Arrays.asList(target.GET(0), target.GET(1), target.GET(2), target.GET(3), target.GET(4)), type.name());
  }

  @Test
  void fillAndCopyEveryType() {
    // The third arguments give the default each type must read as: zero for numbers, false, an
    // empty string, -1 for vertex and edge ids, null for dates and an empty set for string sets.
    fillAndCopy(PropertyType.INTEGER, 7, 0);
    fillAndCopy(PropertyType.LONG, 7L, 0L);
    fillAndCopy(PropertyType.FLOAT, 1.5f, 0f);
    fillAndCopy(PropertyType.DOUBLE, 2.5, 0d);
    fillAndCopy(PropertyType.BOOLEAN, true, false);
    fillAndCopy(PropertyType.STRING, "x", "");
    fillAndCopy(PropertyType.VERTEX, 3, -1);
    fillAndCopy(PropertyType.EDGE, 9L, -1L);
    fillAndCopy(PropertyType.LOCAL_DATE, LocalDate.of(2020, 1, 2), null);
    fillAndCopy(PropertyType.RO_STRING_SET, Collections.singleton("L"), Collections.emptySet());
  }

  @Test
  void copyBetweenClassesGoesThroughValues() {
    GmProperty<Set<String>> labels = new GmStringSetProperty(factory, 2);
    GmSetProperty<String> other = new GmSetProperty<>(factory, PropertyType.RO_STRING_SET, 2);
    labels.fill(Collections.singleton("A"), 0, 2);
    labels.copy(1, other, 0, 1);
    assertEquals(Collections.singleton("A"), other.GET(0));
    // Slot 1 of the directly constructed set property was never copied into and reads as null, not
    // as an empty set.
    assertNull(other.GET(1));
  }

  @Test
  void vectorPropertyRowsAreViews() {
    IntVectProperty vectors =
        (IntVectProperty) JavaPropertyFactory.allocateVectorPropertyForSize(factory, PropertyType.INTEGER, 3, 2);
    // The fill gives each row its own values: after row 1 is changed to (1, 5) through get, row 2
    // still reads (1, 2).
    vectors.fill(new PgxVect<>(new Integer[] {1, 2}), 0, 3);
    vectors.get(1).set(1, 5);
    IntVectProperty copy =
        (IntVectProperty) JavaPropertyFactory.allocateVectorPropertyForSize(factory, PropertyType.INTEGER, 3, 2);
    // Copying source rows 1 and 2 into rows 0 and 1 carries the change made through get(1), so get
    // returns a row backed by the property, not a detached copy.
    vectors.copy(1, copy, 0, 2);
    assertEquals(Arrays.asList(1, 5), Arrays.asList(copy.get(0).toArray()));
    assertEquals(Arrays.asList(1, 2), Arrays.asList(copy.get(1).toArray()));
    // Row 2 of the copy was not a copy target and keeps its zero defaults.
    assertEquals(Arrays.asList(0, 0), Arrays.asList(copy.get(2).toArray()));
  }
}
