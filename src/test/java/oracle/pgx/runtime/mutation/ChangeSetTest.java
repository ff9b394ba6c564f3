/*
 * Applies ChangeSet instances through ChangeSetUtils. One test updates the MutationFixture graph,
 * then compares the text of both the result and the untouched source. The other checks that
 * creating a graph with an edge to a vertex the change set never adds is refused. The config
 * helper builds a property config from a name and a type.
 */
package oracle.pgx.runtime.mutation;

import static oracle.pgx.runtime.mutation.MutationFixture.FACTORY;
import static oracle.pgx.runtime.mutation.MutationFixture.edges;
import static oracle.pgx.runtime.mutation.MutationFixture.vertices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphPropertyConfigBuilder;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetUtils;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import org.junit.jupiter.api.Test;

class ChangeSetTest {

  private static GraphPropertyConfig config(String name, PropertyType type) {
    return GraphPropertyConfigBuilder.buildGraphPropertyConfig(b -> b.setName(name).setType(type));
  }

  @Test
  void updatesACopyWithAddedRemovedAndChangedElements() {
    GmGraphWithProperties old = MutationFixture.graph();
    // as recorded for: add e, remove b (and its edges), change c, add edge e>a, change edge 11
    ChangeSet changes = new ChangeSet(3, 5)
        .addVertex("e").setAllVertexPropertyValues("e", Map.of("age", 5L, "score", 1.5)).addVertexLabel("e", "R")
        .removeVertex("b").removeEdge(10, "a", "b").removeEdge(15, "a", "b").removeEdge(12, "b", "c")
        .setAllVertexPropertyValues("c", Map.of("age", 30)).removeVertexLabel("c", "Q").addVertexLabel("c", "S")
        .addEdge(20, "e", "a").setAllEdgePropertyValues(20, "e", "a", Map.of("w", 7)).setEdgeLabel(20, "e", "a", "n")
        .setAllEdgePropertyValues(11, "a", "c", Map.of("w", 9.0)).setEdgeLabel(11, "a", "c", "yy");
    // The source's vertex property map is copied, and a new empty score property is added because
    // the source graph has no score.
    PropertyMap vertexProps = new PropertyMap(old.getVertexPropertiesWithNames());
    vertexProps.put("score", JavaPropertyFactory.allocatePropertyForSize(FACTORY, PropertyType.DOUBLE, 0));

    // Declared types are INTEGER for age and DOUBLE for score and w, and vertex keys are strings.
    GmGraphWithProperties updated = ChangeSetUtils.updateGraphFromChangeSet(old,
        List.of(config("age", PropertyType.INTEGER), config("score", PropertyType.DOUBLE)),
        List.of(config("w", PropertyType.DOUBLE)), vertexProps, new PropertyMap(old.getEdgePropertiesWithNames()),
        changes, IdType.STRING);

    // Vertex b is gone along with its edges 10, 12 and 15. Vertex c's label Q is replaced by S,
    // and its age becomes 30. Vertices given no score read 0.0, while e has R, age 5 and score
    // 1.5.
    assertEquals("a[P] age=1 score=0.0 c[S] age=30 score=0.0 d[] age=4 score=0.0 e[R] age=5 score=1.5",
        vertices(updated));
    // Edge 20 was given w as the integer 7 and shows 7.0 because w is DOUBLE. Edge 11 now has w
    // 9.0 and label yy, and edges 13 and 14 are unchanged.
    assertEquals(List.of("a>c #11 yy w=9.0", "c>a #13 z w=4.0", "c>c #14 z w=5.0", "e>a #20 n w=7.0"),
        edges(updated));
    // The source graph must keep its four vertices and their old values, so the update works on a
    // copy.
    assertEquals("a[P] age=1 b[P] age=2 c[Q] age=3 d[] age=4", vertices(old));
  }

  @Test
  void refusesAnEdgeToAMissingVertex() {
    // Only vertex 1 is added, so the edge 1->2 points to a missing vertex.
    ChangeSet changes = new ChangeSet(1, 1).addVertex(1).addEdge(0, 1, 2);
    assertThrows(IllegalArgumentException.class, () -> ChangeSetUtils.createGraphFromChangeSet(FACTORY, changes,
        List.of(), List.of(), IdType.INTEGER));
  }
}
