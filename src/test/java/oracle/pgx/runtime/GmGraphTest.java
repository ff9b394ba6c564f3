/*
 * Checks how GmGraph is built: the CSR layout sorted by source and then destination, the
 * reverse-edge index, degrees, neighbour and edge streams, key-to-id lookups that give -1 for
 * absent keys, and the numbering of edges across several edge tables. Each test builds a tiny
 * graph with fromEdges or the Builder and compares the computed arrays with values worked out by
 * hand.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.LongStream;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import org.junit.jupiter.api.Test;

class GmGraphTest {

  private final DataStructureFactory factory = new DataStructureFactory();

  @Test
  void buildsSortedCsrWithReverseEdgesAndDegrees() {
    // edges 2->0, 0->2, 0->1, 1->2, 2->1 given out of order
    GmGraph g = GmGraph.fromEdges(factory, true, 4, new int[] {2, 0, 0, 1, 2}, new int[] {0, 2, 1, 2, 1});

    assertEquals(4, g.numVertices());
    assertEquals(5, g.numEdges());
    assertTrue(g.isSemiSorted());
    // begin runs over v = 0..4 inclusive; the last value marks the end of vertex 3. Vertex 0 has 2
    // out-edges (0, 2), vertex 1 has 1 (3), vertex 2 has 2 (5) and vertex 3 has none (5).
    long[] begin = LongStream.rangeClosed(0, 4).map(v -> g.begin((int) v)).toArray();
    assertArrayEquals(new long[] {0, 2, 3, 5, 5}, begin);
    int[] dst = LongStream.range(0, 5).mapToInt(g::nodeIdx).toArray();
    // Within each source the destinations are ascending: 0->1, 0->2, 1->2, 2->0, 2->1.
    assertArrayEquals(new int[] {1, 2, 2, 0, 1}, dst);
    int[] src = LongStream.range(0, 5).mapToInt(g::nodeIdxSrc).toArray();
    assertArrayEquals(new int[] {0, 0, 1, 2, 2}, src);

    assertFalse(g.isReverseEdge());
    g.makeReverseEdges();
    assertTrue(g.isReverseEdge());
    // in-edges of 2 come from 0 (edge 1) and 1 (edge 2)
    assertEquals(2, g.rBegin(3) - g.rBegin(2));
    assertEquals(0, g.rNodeIdx(g.rBegin(2)));
    // e_rev2idx maps a reverse position to the forward edge id: 0->2 is forward edge 1 and 1->2 is
    // forward edge 2.
    assertEquals(1, g.e_rev2idx(g.rBegin(2)));
    assertEquals(1, g.rNodeIdx(g.rBegin(2) + 1));
    assertEquals(2, g.e_rev2idx(g.rBegin(2) + 1));

    assertEquals(2, g.outDegree(0));
    // Vertex 0 has only one in-edge, 2->0.
    assertEquals(1, g.inDegree(0));
    assertEquals(0, g.outDegree(3));
    assertEquals(0, g.inDegree(3));
    assertArrayEquals(new int[] {0, 1}, g.getNeighborIdStream(2, Direction.INCOMING).toArray());
    // With BOTH, the out-edges of vertex 2 (3, 4) are expected first, followed by its in-edges (1,
    // 2).
    assertArrayEquals(new long[] {3, 4, 1, 2}, g.getEdgeIdStream(2, Direction.BOTH).toArray());
  }

  @Test
  void keyLookUpsGiveMinusOneForAbsentKeys() {
    GmGraph.Builder builder = new GmGraph.Builder(factory, true);
    // String keys a, b and c get ids 0, 1 and 2 in the order given.
    int v = builder.addVertexTable("V", VertexKeyMapping.of(IdType.STRING, new Object[] {"a", "b", "c"}));
    // Input edge 0 is c->a with key 70, and input edge 1 is a->b with key 80.
    builder.addEdgeTable("E", v, v, new int[] {2, 0}, new int[] {0, 1}, new long[] {70, 80});
    GmGraph g = builder.build();

    assertEquals(2, g.vertexKeyToId("c"));
    assertEquals("b", g.vertexIdToKey(1));
    assertEquals(-1, g.vertexKeyToId("z"));
    assertEquals(-1, g.getVertexKeyConverter().key2IntId("z"));
    // edge c->a (key 70) is input edge 0 but comes after a->b in the CSR
    assertArrayEquals(new long[] {1, 0}, builder.getEdgeIndices(0));
    assertEquals(1, g.edgeKeyToId(70L));
    // CSR edge 0 is a->b, whose key is 80.
    assertEquals(80, g.edgeId2LongKey(0));
    assertEquals(-1, g.edgeKeyToId(71L));
    assertEquals(-1L, g.getEdgeKeyConverter().key2LongId(71L));
    assertFalse(g.isIdentityVertexKeyMapping());

    // Without a key mapping, keys equal ids: 2 maps to 2, and 3 lies past the three vertices, so
    // it gives -1.
    GmGraph identity = GmGraph.fromEdges(factory, true, 3, new int[0], new int[0]);
    assertEquals(2, identity.vertexKeyToId(2));
    assertEquals(-1, identity.vertexKeyToId(3));
  }

  @Test
  void edgesOfSeveralTablesAreIndexedPerTable() {
    GmGraph.Builder builder = new GmGraph.Builder(factory, true);
    // Person uses identity keys for ids 0 and 1. City's only vertex follows it and gets global id
    // 2.
    int person = builder.addVertexTable("Person", VertexKeyMapping.identity(IdType.INTEGER, 2));
    int city = builder.addVertexTable("City", VertexKeyMapping.of(IdType.LONG, new Object[] {100L}));
    // The input edges are 1->City 0 and 0->City 0, which become global 1->2 and 0->2.
    int livesIn = builder.addEdgeTable("livesIn", person, city, new int[] {1, 0}, new int[] {0, 0}, null);
    builder.addEdgeTable("knows", person, person, new int[] {1}, new int[] {0}, null);
    GmGraph g = builder.build();

    assertTrue(g.isMultiTable());
    assertEquals(2, g.vertexKeyToId(100L));
    // CSR: 0->2 (livesIn #1), 1->0 (knows #0), 1->2 (livesIn #0)
    assertArrayEquals(new int[] {2, 0, 2}, LongStream.range(0, 3).mapToInt(g::nodeIdx).toArray());
    // For each input edge, getEdgeIndices gives its row within the table's CSR-ordered rows. Input
    // 0 (1->2) is the second livesIn row and input 1 (0->2) the first.
    assertArrayEquals(new long[] {1, 0}, builder.getEdgeIndices(livesIn));
    assertEquals("knows", g.getEdgeTable(1).getName());
    // CSR edge 1 is the only knows edge, so it is row 0 there. CSR edge 2 is the second livesIn
    // row, which is row 1.
    assertEquals(0, g.getEdgeIndexInTable(1));
    assertEquals(1, g.getEdgeIndexInTable(2));
    assertEquals(2, g.getEdgeTables().get(livesIn).getEdgeId(1));
  }
}
