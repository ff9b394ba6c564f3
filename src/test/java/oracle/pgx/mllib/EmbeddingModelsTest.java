/*
 * Trains DeepWalk and Pg2vec embedding models on small hand-built graphs whose structure fixes the
 * expected nearest neighbours. Each model comes from a provider found through ServiceLoader. The
 * tests then check similarity queries, the rejection of unknown keys and, for DeepWalk, a store
 * and load round trip. The graph helper builds one vertex table and one edge table with long keys
 * starting at 100, so vertex index i has key 100 + i. The column helper gathers one result column
 * into a set, so assertions ignore row order.
 */
package oracle.pgx.mllib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.mllib.DeepWalkModelConfig;
import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.mllib.api.DeepWalkModel;
import oracle.pgx.mllib.api.DeepWalkModelProvider;
import oracle.pgx.mllib.api.Pg2vecModel;
import oracle.pgx.mllib.api.Pg2vecModelProvider;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import org.junit.jupiter.api.Test;

class EmbeddingModelsTest {

  private final DataStructureFactory factory = new DataStructureFactory();

  /**
   * Edges are given as vertex index pairs, and the keys run from 100 to 100 + n - 1. With n = 10,
   * index 4 is key 104 and index 5 is key 105.
   */
  private static GmGraph graph(DataStructureFactory factory, int n, List<int[]> edges) {
    GmGraph.Builder builder = new GmGraph.Builder(factory, true);
    Object[] keys = LongStream.range(100, 100 + n).boxed().toArray();
    int v = builder.addVertexTable("V", VertexKeyMapping.of(IdType.LONG, keys));
    builder.addEdgeTable("E", v, v, edges.stream().mapToInt(e -> e[0]).toArray(),
        edges.stream().mapToInt(e -> e[1]).toArray(), null);
    return builder.build();
  }

  /**
   * Reads rows 0 to numElements - 1 of the named property into a set. Duplicates collapse and
   * order is lost, so a test can only assert which values occur.
   */
  private static Set<Object> column(GmRowTableWithProperties table, String name) {
    GmProperty<?> property = table.getProperty(name);
    return LongStream.range(0, table.numElements()).mapToObj(property::GET).collect(Collectors.toSet());
  }

  @Test
  void deepWalkFindsClusterMatesAndLoadsBackStoredModel() throws Exception {
    // two cliques 100..104 and 105..109, joined by the edge 104 -> 105
    List<int[]> edges = new ArrayList<>();
    // The outer loop runs for c = 0 and c = 5. Each block of five yields the 10 pairs i < j, which
    // gives 20 clique edges; the bridge adds one more, for 21 in all.
    for (int c = 0; c < 10; c += 5) {
      for (int i = c; i < c + 5; i++) {
        for (int j = i + 1; j < c + 5; j++) {
          edges.add(new int[] {i, j});
        }
      }
    }
    edges.add(new int[] {4, 5});
    // Both property maps are empty, so the model gets only the graph structure.
    GmGraphWithProperties graph =
        GmGraphWithProperties.create(graph(factory, 10, edges), new PropertyMap(), new PropertyMap(), null, null);
    DeepWalkModelConfig config = new DeepWalkModelConfig();
    config.setWalkLength(8);
    config.setWalksPerVertex(20);
    config.setWindowSize(3);
    config.setLayerSize(16);
    config.setNumEpochs(5);
    config.setLearningRate(0.05);
    config.setMinLearningRate(0.0001);
    config.setNegativeSample(4);
    config.setMinWordFrequency(1);
    config.setBatchSize(64);
    config.setSampleRate(0.0);
    config.setValidationFraction(0.1);
    // findFirst().orElseThrow() fails the test with NoSuchElementException when no provider is
    // registered.
    DeepWalkModelProvider provider = ServiceLoader.load(DeepWalkModelProvider.class).findFirst().orElseThrow();
    DeepWalkModel model = provider.getModel(config);

    // fit returns the loss, and the same value must be readable from the model's config
    // afterwards.
    double loss = model.fit(graph);
    assertEquals(loss, model.getConfig().getLoss());
    // Key 101 is index 1 in the first clique. Its four most similar vertices must be the rest of
    // that clique, 100 and 102 to 104, with none of 105 to 109 despite the bridge. Every row must
    // have 101 as its source.
    GmRowTableWithProperties similars = model.computeSimilars(factory, "101", 4);
    assertEquals(Set.of(100L, 102L, 103L, 104L), column(similars, "dstVertex"));
    assertEquals(Set.of(101L), column(similars, "srcVertex"));
    // The graph has keys 100 to 109 only, so 999 must be refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> model.computeSimilars(factory, "999", 3));

    // The model is stored to memory and loaded back. Vectors are then compared row by row, which
    // relies on both tables listing vertices in the same order.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    provider.getSerializer().store(out, model);
    DeepWalkModel loaded = provider.getSerializer().load(new ByteArrayInputStream(out.toByteArray()));
    GmRowTableWithProperties vectors = model.getTrainedVertexVectors(factory);
    GmRowTableWithProperties loadedVectors = loaded.getTrainedVertexVectors(factory);
    assertEquals(10, loadedVectors.numElements());
    for (long r = 0; r < 10; r++) {
      assertEquals(vectors.getProperty("vertexid").GET(r), loadedVectors.getProperty("vertexid").GET(r));
      assertEquals(vectors.getProperty("embedding").GET(r), loadedVectors.getProperty("embedding").GET(r));
    }
  }

  /**
   * The property factory returns properties that are used raw, with SET taking both String and
   * Long values, hence the suppressed warnings.
   */
  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  void pg2vecFindsGraphletOfSameStructureAndProperties() {
    // graphlets 1 and 2: triangle C-C-O; 3: path N-H-H-H; 4: star with center S and leaves O, O, N
    String[] atoms = {"C", "C", "O", "C", "C", "O", "N", "H", "H", "H", "S", "O", "O", "N"};
    // Graphlet ids line up with the atoms: indices 0-2 are graphlet 1, 3-5 graphlet 2, 6-9
    // graphlet 3 and 10-13 graphlet 4.
    long[] graphletIds = {1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4};
    // Triangles 0-1-2 and 3-4-5, the path 6-7-8-9, and the star centred on 10 with leaves 11 to
    // 13.
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {3, 4}, {4, 5}, {5, 3}, {6, 7}, {7, 8}, {8, 9}, {10, 11}, {10, 12},
        {10, 13}};
    GmProperty atom = JavaPropertyFactory.allocatePropertyForSize(factory, PropertyType.STRING, atoms.length);
    GmProperty graphletId = JavaPropertyFactory.allocatePropertyForSize(factory, PropertyType.LONG, atoms.length);
    for (int v = 0; v < atoms.length; v++) {
      atom.SET(v, atoms[v]);
      graphletId.SET(v, graphletIds[v]);
    }
    PropertyMap vertexProperties = new PropertyMap();
    vertexProperties.put("atom", atom);
    vertexProperties.put("graph_id", graphletId);
    // List.of on an int[][] spreads it as varargs, giving a List<int[]> of the twelve edges.
    GmGraphWithProperties graph = GmGraphWithProperties.create(graph(factory, atoms.length, List.of(edges)),
        vertexProperties, new PropertyMap(), null, null);
    Pg2vecModelConfig config = new Pg2vecModelConfig();
    config.setWalkLength(6);
    config.setWalksPerVertex(10);
    config.setWindowSize(2);
    config.setLayerSize(16);
    config.setNumEpochs(20);
    config.setLearningRate(0.05);
    config.setMinLearningRate(0.0001);
    config.setMinWordFrequency(1);
    config.setBatchSize(64);
    config.setValidationFraction(0.0);
    // These names must match the keys put into vertexProperties: "atom" supplies the vertex words
    // and "graph_id" groups vertices into graphlets.
    config.setVertexPropertyNames(List.of("atom"));
    config.setGraphLetIdPropertyName("graph_id");
    config.setUseGraphletSize(true);
    Pg2vecModel model =
        ServiceLoader.load(Pg2vecModelProvider.class).findFirst().orElseThrow().getModel(config);

    model.fit(graph);
    // Graphlets 1 and 2 have the same shape and the same atoms, so the single most similar
    // graphlet to 1 must be 2.
    assertEquals(Set.of(2L), column(model.computeSimilars(factory, "1", 1), "dstGraphlet"));
    // Only graphlet ids 1 to 4 exist, so 7 must be refused.
    assertThrows(IllegalArgumentException.class, () -> model.computeSimilars(factory, "7", 1));
  }
}
