/*
 * Runs each graph mutation on the MutationFixture graph, or on small row tables, and compares
 * MutationFixture's text with results worked out by hand. The mutations are degree sort, undirect,
 * transpose, simplify, clone, bipartite, sparsify, vertex-set and edge-set subgraphs, heterogenize
 * and building a graph from tables. The run helper and the Mutation interface hand a mutation the
 * fixture's graph and property maps. The lambdas pass null for both label arguments, so those
 * results print without labels. ALL_EDGES is the fixture's full edge list with labels.
 */
package oracle.pgx.runtime.mutation;

import static oracle.pgx.runtime.mutation.MutationFixture.FACTORY;
import static oracle.pgx.runtime.mutation.MutationFixture.edges;
import static oracle.pgx.runtime.mutation.MutationFixture.vertices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import oracle.pgx.common.mutations.CloneStrategy;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.mutation.GraphFromTables.EdgeTableFromTable;
import oracle.pgx.runtime.mutation.GraphFromTables.VertexTableFromTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import org.junit.jupiter.api.Test;

class MutationsTest {

  /**
   * JUnit Jupiter creates a new instance for each test method, so an in-place sort in one test
   * cannot affect another.
   */
  private final GmGraphWithProperties source = MutationFixture.graph();
  private final GmGraph graph = source.getGraph();

  private GmGraphWithProperties run(Mutation mutation) {
    return mutation.apply(graph, source.getVertexPropertiesWithNames(), source.getEdgePropertiesWithNames())
        .toGmGraphWithProperties();
  }

  private interface Mutation {
    MutationResult apply(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps);
  }

  /**
   * Unlike run, this passes the fixture's labels, so sorted results keep them.
   */
  private MutationResult sort(boolean ascending, boolean inPlace) {
    return Sorter.sortByDegree(FACTORY, graph, ascending, true, inPlace, source.getVertexPropertiesWithNames(),
        source.getEdgePropertiesWithNames(), source.getVertexLabels(), source.getEdgeLabel());
  }

  private static final List<String> ALL_EDGES = List.of("a>b #10 x w=1.0", "a>b #15 x w=6.0", "a>c #11 y w=2.0",
      "b>c #12 x w=3.0", "c>a #13 z w=4.0", "c>c #14 z w=5.0");

  @Test
  void sortsByOutDegreeIntoACopyOrInPlace() {
    // Descending out-degree: a has 3, c has 2, b has 1 and d has 0.
    GmGraphWithProperties sorted = sort(false, false).toGmGraphWithProperties();
    assertEquals("a[P] age=1 c[Q] age=3 b[P] age=2 d[] age=4", vertices(sorted));
    assertEquals(ALL_EDGES, edges(sorted));
    // A sort into a copy must leave the source's vertex order unchanged.
    assertEquals("a[P] age=1 b[P] age=2 c[Q] age=3 d[] age=4", vertices(source));

    GmProperty<?> age = source.getVertexPropertiesWithNames().get("age");
    // Sorting ascending in place gives d, b, c, a and hands back the same GmGraph and the same age
    // property object.
    MutationResult inPlace = sort(true, true);
    assertSame(graph, inPlace.getGraph());
    GmGraphWithProperties result = inPlace.toGmGraphWithProperties();
    assertSame(age, result.getVertexPropertiesWithNames().get("age"));
    assertEquals("d[] age=4 b[P] age=2 c[Q] age=3 a[P] age=1", vertices(result));
    assertEquals(ALL_EDGES, edges(result));
  }

  @Test
  void undirectsTransposesSimplifiesAndClones() {
    MutationStrategy simple = new MutationStrategy(null, null, false, null, false, false);
    GmGraphWithProperties undirected = run((g, vp, ep) -> Undirect.undirect(FACTORY, g, simple, vp, ep, null, null));
    assertEquals(false, undirected.getGraph().isDirected());
    // Only one edge per vertex pair remains, keeping keys 10 and 11 rather than 15 and 13, and the
    // self-loop c>c is dropped.
    assertEquals(List.of("a>b #10 w=1.0", "a>c #11 w=2.0", "b>c #12 w=3.0"), edges(undirected));

    MutationStrategy keepAll = new MutationStrategy(null, null, false, null, true, true);
    // Every edge is reversed, and duplicates and the self-loop are kept, each with its key and
    // weight.
    GmGraphWithProperties transposed =
        run((g, vp, ep) -> Transposer.transpose(FACTORY, g, keepAll, vp, ep, null, null));
    assertEquals(List.of("a>c #13 w=4.0", "b>a #10 w=1.0", "b>a #15 w=6.0", "c>a #11 w=2.0", "c>b #12 w=3.0",
        "c>c #14 w=5.0"), edges(transposed));

    GmGraphWithProperties simplified =
        run((g, vp, ep) -> Simplifier.simplify(FACTORY, g, simple, vp, ep, null, null));
    // The duplicate a>b #15 and the self-loop c>c are dropped, but c>a stays because the graph is
    // still directed.
    assertEquals(List.of("a>b #10 w=1.0", "a>c #11 w=2.0", "b>c #12 w=3.0", "c>a #13 w=4.0"), edges(simplified));

    // Through simplify, a CloneStrategy yields a full copy with labels whose w property is a
    // separate object.
    GmGraphWithProperties clone = Simplifier.simplify(FACTORY, graph, new CloneStrategy(null, null, "c"),
        source.getVertexPropertiesWithNames(), source.getEdgePropertiesWithNames(), source.getVertexLabels(),
        source.getEdgeLabel()).toGmGraphWithProperties();
    assertEquals(vertices(source), vertices(clone));
    assertEquals(ALL_EDGES, edges(clone));
    assertNotSame(source.getEdgePropertiesWithNames().get("w"), clone.getEdgePropertiesWithNames().get("w"));
  }

  @Test
  void makesBipartiteSparsifiedAndVertexOrEdgeSetSubgraphs() {
    // With a as the only left vertex, only the edges leaving a remain, while all four vertices
    // stay.
    VertexHashSet left = new VertexHashSet();
    left.add(0);
    GmGraphWithProperties bipartite =
        run((g, vp, ep) -> BipartiteSubgraph.fromLeftSet(FACTORY, g, left, vp, ep, null, null));
    assertEquals("a age=1 b age=2 c age=3 d age=4", vertices(bipartite));
    assertEquals(List.of("a>b #10 w=1.0", "a>b #15 w=6.0", "a>c #11 w=2.0"), edges(bipartite));

    // a keeps 2 edges, c keeps 1, and b and d keep none. Ranked by w, a keeps #15 (6.0) and #11
    // (2.0), and c keeps #14 (5.0) over #13 (4.0).
    IntegerProperty keepCount = new IntegerProperty(FACTORY, 4);
    keepCount.set(0, 2);
    keepCount.set(2, 1);
    DoubleProperty score = (DoubleProperty) source.getEdgePropertiesWithNames().get("w");
    GmGraphWithProperties sparse = run((g, vp, ep) ->
        Sparsification.createSparsifiedSubgraph(FACTORY, g, keepCount, score, true, vp, ep, null, null));
    assertEquals("a age=1 b age=2 c age=3 d age=4", vertices(sparse));
    assertEquals(List.of("a>b #15 w=6.0", "a>c #11 w=2.0", "c>c #14 w=5.0"), edges(sparse));

    VertexHashSet chosen = new VertexHashSet();
    chosen.add(1);
    chosen.add(2);
    GmGraphWithProperties induced = run((g, vp, ep) ->
        Subgraph.createSubgraphFromResultVertexSetFilter(FACTORY, g, vp, ep, null, null, chosen));
    assertEquals("b age=2 c age=3", vertices(induced));
    // Only edges with both ends in {b, c} remain: b>c and the self-loop c>c.
    assertEquals(List.of("b>c #12 w=3.0", "c>c #14 w=5.0"), edges(induced));

    EdgeHashSet chosenEdges = new EdgeHashSet();
    // The chosen edge is found by its key, 13, and the subgraph keeps only its two endpoints, c
    // and a.
    chosenEdges.add(graph.edgeKeyToId(13L));
    GmGraphWithProperties fromEdges = run((g, vp, ep) ->
        Subgraph.createSubgraphFromResultEdgeSetFilter(FACTORY, g, vp, ep, null, null, chosenEdges));
    assertEquals("a age=1 c age=3", vertices(fromEdges));
    assertEquals(List.of("c>a #13 w=4.0"), edges(fromEdges));
  }

  @Test
  void heterogenizesByLabel() {
    GmGraphWithProperties hetero = Heterogenize.heterogenize(FACTORY, source,
        new HeterogenizeStrategy(null, null, false, null, false, false));
    // Vertices are split into tables named after their labels, and the unlabelled d goes to V.
    // Labels x and z join several table pairs, so their tables also carry the source and
    // destination table names. Label y only joins P to Q, so its table is named y.
    assertEquals("P:a[P] age=1 P:b[P] age=2 Q:c[Q] age=3 V:d[] age=4", vertices(hetero));
    assertEquals(List.of("x_P_P:a>b #10 x w=1.0", "x_P_P:a>b #15 x w=6.0", "x_P_Q:b>c #12 x w=3.0",
        "y:a>c #11 y w=2.0", "z_Q_P:c>a #13 z w=4.0", "z_Q_Q:c>c #14 z w=5.0"), edges(hetero));
    GmEdgeTableWithProperties y = hetero.getEdgeTablesWithNames().get("y");
    // The table for y must point at the same Q vertex table object.
    assertSame(hetero.getVertexTablesWithNames().get("Q"), y.getDestinationTable());
  }

  @Test
  void buildsGraphFromTables() {
    GmRowTableWithProperties people = frame(Map.of("id", new Object[] {7L, 3L}, "name", new Object[] {"ann", "bob"}));
    GmRowTableWithProperties knows = frame(Map.of("from", new Object[] {3L, 7L, 3L}, "to", new Object[] {7L, 7L, 3L},
        "since", new Object[] {2001L, 2002L, 2003L}));
    GmGraphWithProperties g = GraphFromTables.createGraphFromTables(FACTORY,
        Map.of("people", new VertexTableFromTable(people, "id")),
        Map.of("knows", new EdgeTableFromTable(knows, "people", "from", "people", "to")));
    // The vertex keys come from the id column in row order. Edges are keyed by their row in knows,
    // 0 to 2, and only since remains as an edge property.
    assertEquals("7 name=ann 3 name=bob", vertices(g));
    assertEquals(List.of("3>3 #2 since=2003", "3>7 #0 since=2001", "7>7 #1 since=2002"), edges(g));
  }

  @SuppressWarnings("unchecked")
  private static GmRowTableWithProperties frame(Map<String, Object[]> columns) {
    GmRowTable rows = new GmRowTable(FACTORY);
    PropertyMap props = new PropertyMap();
    columns.forEach((name, values) -> {
      GmProperty<Object> p = (GmProperty<Object>) JavaPropertyFactory.allocatePropertyForSize(FACTORY,
          values[0] instanceof String ? PropertyType.STRING : PropertyType.LONG, values.length);
      for (int i = 0; i < values.length; i++) {
        p.SET(i, values[i]);
      }
      props.put(name, p);
      rows.overrideNumRows(values.length);
    });
    return new GmRowTableWithProperties(rows, props);
  }
}
