/*
 * Trains DeepWalk vertex vectors: fit walks the whole graph, keeps the vertices met often enough
 * as skip-gram words, trains on the walks left after a held-out split, and keeps the input vectors
 * with their vertex keys in a KeyedVectors. The similarity and vector-table methods read only that
 * KeyedVectors, which fit sets, so they need a fitted model. fit also writes the loss into the
 * config.
 */
package oracle.pgx.mllib.embedding;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.mllib.DeepWalkModelConfig;
import oracle.pgx.mllib.api.DeepWalkModel;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * DeepWalk: the vertices met in random walks are the words of a skip-gram model, whose input vectors become the
 * vertex vectors. Vertices met fewer than minWordFrequency times get no vector.
 */
public class DeepWalkModelImpl implements DeepWalkModel {

  private DeepWalkModelConfig config;
  private KeyedVectors vertices;

  /**
   * Lets the JSON mapper in load create the model before filling its fields.
   */
  private DeepWalkModelImpl() {
  }

  public DeepWalkModelImpl(DeepWalkModelConfig config) {
    this.config = config;
  }

  @Override
  public DeepWalkModelConfig getConfig() {
    return config;
  }

  /** Trains on the walks not held out for validation and returns the loss on the held-out ones (or all). */
  @Override
  public double fit(GmGraphWithProperties graphWithProperties) {
    GmGraph graph = graphWithProperties.getGraph();
    // Fixed seed: one generator drives the walks, the vector start values, the split and the
    // sampling, so the same graph and config give the same vectors.
    Random random = new Random(SkipGram.SEED);
    // With no group and no tokenOf, walks cross the whole graph and each vertex is written as its
    // internal id v.
    List<Walk> walks = Walks.walks(graph, null, null, config.getWalkLength(), config.getWalksPerVertex(), random);
    // Rewrites the walks in place to word ids and gives each vertex its word id, or -1 when
    // dropped.
    int[] wordOf = Walks.vocabulary(walks, graph.numVertices(), config.getMinWordFrequency());
    // Word ids run from 0 to the kept count minus one, so each slot gets filled; for example
    // wordOf {0, -1, 1} gives two keys, those of vertices 0 and 2.
    String[] keys = new String[(int) Arrays.stream(wordOf).filter(w -> w >= 0).count()];
    for (int v = 0; v < wordOf.length; v++) {
      if (wordOf[v] >= 0) {
        keys[wordOf[v]] = String.valueOf(graph.vertexIdToKey(v));
      }
    }
    // Counts come from all walks before the split, so the noise words and subsampling also reflect
    // the held-out walks.
    SkipGram skipGram = new SkipGram(config.getLayerSize(), config.getWindowSize(), config.getNegativeSample(),
        config.getNumEpochs(), config.getBatchSize(), config.getLearningRate(), config.getMinLearningRate(),
        config.getSampleRate(), Walks.counts(walks, keys.length), null, random);
    // Removes the held-out walks from walks, so training sees only the rest.
    List<Walk> validation = Walks.split(walks, config.getValidationFraction(), random);
    skipGram.train(walks, null, true);
    // When no walk was held out, the loss is measured on the training walks.
    double loss = skipGram.loss(validation.isEmpty() ? walks : validation, null);
    IdType keyType = graph.getVertexKeyType();
    vertices = new KeyedVectors(keyType == null ? PropertyType.STRING : PropertyType.valueOf(keyType.name()), keys,
        skipGram.in);
    config.setLoss(loss);
    return loss;
  }

  @Override
  public GmRowTableWithProperties computeSimilars(DataStructureFactory factory, String vertexId, int k) {
    return computeSimilarsBatched(factory, List.of(vertexId), k);
  }

  @Override
  public GmRowTableWithProperties computeSimilarsBatched(DataStructureFactory factory, List<String> vertexIds, int k) {
    return vertices.similars(factory, vertexIds, k, "vertex", "srcVertex", "dstVertex");
  }

  @Override
  public GmRowTableWithProperties getTrainedVertexVectors(DataStructureFactory factory) {
    return vertices.table(factory, "vertexid");
  }
}
