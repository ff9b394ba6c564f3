/*
 * Sets drop duplicates, sequences keep them in insertion order, and orders keep first-insertion
 * order without duplicates; these tests contrast the three, including through the synchronized
 * wrappers. The last test checks that a clone of a wrapped order does not see later changes. The
 * elements helper drains a vertex collection's iterator into a list, so the iteration order can be
 * asserted.
 */
package oracle.pgx.runtime.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.runtime.collection.order.VertexDequeOrder;
import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.EdgeArrayDeque;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;

import org.junit.jupiter.api.Test;

class CollectionSemanticsTest {

    /**
     * The list follows the collection's own iterator order.
     */
    private static List<Integer> elements(VertexCollection col) {
        List<Integer> list = new ArrayList<>();
        VertexIterator it = col.iterator();
        while (it.hasNext()) {
            list.add(it.nextVertex());
        }
        return list;
    }

    @Test
    void setDropsDuplicates() {
        VertexSet set = VertexCollections.synchronizedSet(new VertexHashSet());
        assertTrue(set.add(5));
        // add returns false for an element already present, and the size does not grow.
        assertFalse(set.add(5));
        set.add(1);
        assertEquals(2, set.size());
        assertTrue(set.remove(5));
        assertEquals(List.of(1), elements(set));
    }

    @Test
    void sequenceKeepsDuplicatesInInsertionOrder() {
        EdgeSequence seq = EdgeCollections.synchronizedSequence(new EdgeArrayDeque());
        for (long e : new long[] {7, 3, 7, 1}) {
            seq.add(e);
        }
        // Removing 7 from 7, 3, 7, 1 drops only the first 7, leaving 3, 7, 1.
        seq.remove(7L);
        List<Long> list = new ArrayList<>();
        EdgeIterator it = seq.iterator();
        while (it.hasNext()) {
            list.add(it.nextEdge());
        }
        assertEquals(List.of(3L, 7L, 1L), list);
    }

    @Test
    void orderKeepsInsertionOrderWithoutDuplicates() {
        VertexOrder order = new VertexDequeOrder();
        for (int v : new int[] {9, 2, 9, 4, 2}) {
            order.add(v);
        }
        // Adding 9 or 2 again does not move them, so the order stays 9, 2, 4.
        assertEquals(List.of(9, 2, 4), elements(order));
        // Removing 2 and adding it again puts it last: 9, 4, 2.
        order.remove(2);
        order.add(2);
        assertEquals(List.of(9, 4, 2), elements(order));
    }

    @Test
    void cloneOfSynchronizedOrderIsAnIndependentOrder() {
        VertexOrder order = VertexCollections.synchronizedOrder(new VertexDequeOrder());
        order.add(3);
        order.add(1);
        // The clone is taken before 8 is added. It must still hold 3, 1 and must itself be a
        // VertexOrder.
        GmCollection<Integer> copy = order.clone();
        order.add(8);
        assertTrue(copy instanceof VertexOrder);
        assertEquals(List.of(3, 1), elements((VertexOrder) copy));
    }
}
