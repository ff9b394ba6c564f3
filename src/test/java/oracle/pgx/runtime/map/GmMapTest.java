/*
 * Checks a map from MapFactory with INTEGER keys and DOUBLE values. A missing key reads as 0.0,
 * and getMaxKey with removeMax yields keys by descending value. A put made after extraction has
 * started is seen by the next getMaxKey.
 */
package oracle.pgx.runtime.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.PropertyType;

import org.junit.jupiter.api.Test;

class GmMapTest {

    @Test
    @SuppressWarnings("unchecked")
    void maxKeysComeInDescendingValueOrder() {
        GmMap<Integer, Double> map = (GmMap<Integer, Double>) MapFactory.createMap(PropertyType.INTEGER, PropertyType.DOUBLE);
        map.put(1, 0.5);
        map.put(2, 3.0);
        map.put(3, 1.5);
        map.put(4, 2.0);
        // Key 99 was never put, so get yields 0.0 rather than null.
        assertEquals(0d, map.get(99));

        List<Integer> top = new ArrayList<>();
        top.add(map.getMaxKey());
        map.removeMax();
        top.add(map.getMaxKey());
        map.removeMax();
        // Key 2 (3.0) comes out, then key 4 (2.0), leaving keys 1 and 3.
        assertEquals(List.of(2, 4), top);
        assertEquals(2, map.size());

        // a change after extraction started is seen by the next maximum
        map.put(1, 9.0);
        assertEquals(1, map.getMaxKey());
    }
}
