package oracle.pgx.mllib.embedding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.mllib.api.Pg2vecModel;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Pg2vec: each graphlet is a document. The word of a vertex joins the values of the configured vertex properties
 * (and the graphlet size if useGraphletSize); random walks within a graphlet give the sentences. Graphlet vectors
 * predict the words of their walks, while words predict their neighbors in the walks (skip-gram with negative
 * sampling for both). Inference trains new graphlet vectors against the kept word output vectors.
 */
public class Pg2vecModelImpl implements Pg2vecModel {

  /** Negative samples per prediction. */
  private static final int NEGATIVE_SAMPLES = 5;

  private Pg2vecModelConfig config;
  private KeyedVectors graphlets;
  private String[] words;
  private long[] counts;
  private double[][] wordVectors;

  private Pg2vecModelImpl() {
  }

  public Pg2vecModelImpl(Pg2vecModelConfig config) {
    this.config = config;
  }

  @Override
  public Pg2vecModelConfig getConfig() {
    return config;
  }

  /** Trains on the walks not held out for validation and returns the loss on the held-out ones (or all). */
  @Override
  public double fit(GmGraphWithProperties graph) {
    Random random = new Random(SkipGram.SEED);
    Corpus corpus = corpus(graph, random);
    int[] wordOf = Walks.vocabulary(corpus.walks, corpus.tokens.size(), config.getMinWordFrequency());
    words = new String[(int) Arrays.stream(wordOf).filter(w -> w >= 0).count()];
    for (int t = 0; t < wordOf.length; t++) {
      if (wordOf[t] >= 0) {
        words[wordOf[t]] = corpus.tokens.get(t);
      }
    }
    counts = Walks.counts(corpus.walks, words.length);
    SkipGram skipGram = skipGram(null, random);
    double[][] docs = new double[corpus.graphlets.length][];
    Arrays.setAll(docs, g -> skipGram.newVector());
    List<Walk> validation = Walks.split(corpus.walks, config.getValidationFraction(), random);
    skipGram.train(corpus.walks, docs, true);
    double loss = skipGram.loss(validation.isEmpty() ? corpus.walks : validation, docs);
    graphlets = new KeyedVectors(corpus.keyType, corpus.graphlets, docs);
    wordVectors = skipGram.out;
    config.setLoss(loss);
    return loss;
  }

  @Override
  public GmRowTableWithProperties inferGraphletVector(DataStructureFactory factory, GmGraphWithProperties graph) {
    PropertyMap columns = new PropertyMap();
    columns.put("embedding", KeyedVectors.embeddings(factory, infer(graph, true).getVectors()));
    return KeyedVectors.table(factory, 1, columns);
  }

  @Override
  public GmRowTableWithProperties inferGraphletVectorBatched(DataStructureFactory factory,
      GmGraphWithProperties graph) {
    return infer(graph, false).table(factory, "graphletId");
  }

  @Override
  public GmRowTableWithProperties computeSimilars(DataStructureFactory factory, String graphletId, int k) {
    return computeSimilarsBatched(factory, List.of(graphletId), k);
  }

  @Override
  public GmRowTableWithProperties computeSimilarsBatched(DataStructureFactory factory, List<String> graphletIds,
      int k) {
    return graphlets.similars(factory, graphletIds, k, "graphlet", "srcGraphlet", "dstGraphlet");
  }

  @Override
  public GmRowTableWithProperties getTrainedGraphletVectors(DataStructureFactory factory) {
    return graphlets.table(factory, "graphletId");
  }

  /**
   * Vectors of the graphlets of the graph, or (asOne) the vector of the whole graph as one graphlet, trained with the
   * word vectors fixed; words the model does not know are left out.
   */
  private KeyedVectors infer(GmGraphWithProperties graph, boolean asOne) {
    Random random = new Random(SkipGram.SEED);
    Corpus corpus = corpus(graph, random);
    Map<String, Integer> wordIndex = new HashMap<>();
    for (int w = 0; w < words.length; w++) {
      wordIndex.put(words[w], w);
    }
    Walks.rewrite(corpus.walks, corpus.tokens.stream().mapToInt(t -> wordIndex.getOrDefault(t, -1)).toArray());
    if (asOne) {
      corpus.walks.replaceAll(walk -> new Walk(0, walk.words()));
    }
    SkipGram skipGram = skipGram(wordVectors, random);
    double[][] docs = new double[asOne ? 1 : corpus.graphlets.length][];
    Arrays.setAll(docs, g -> skipGram.newVector());
    skipGram.train(corpus.walks, docs, false);
    return new KeyedVectors(corpus.keyType, asOne ? new String[] {corpus.graphlets[0]} : corpus.graphlets, docs);
  }

  private SkipGram skipGram(double[][] out, Random random) {
    return new SkipGram(config.getLayerSize(), config.getWindowSize(), NEGATIVE_SAMPLES, config.getNumEpochs(),
        config.getBatchSize(), config.getLearningRate(), config.getMinLearningRate(), 0, counts, out, random);
  }

  /** The graphlets of a graph, the distinct vertex words (tokens) and the walks over them. */
  private static final class Corpus {
    private String[] graphlets;
    private PropertyType keyType;
    private final List<String> tokens = new ArrayList<>();
    private List<Walk> walks;
  }

  private Corpus corpus(GmGraphWithProperties graphWithProperties, Random random) {
    GmGraph graph = graphWithProperties.getGraph();
    PropertyMap properties = graphWithProperties.getVertexPropertiesWithNames();
    GmProperty<?> graphletIds = properties.get(config.getGraphLetIdPropertyName());
    int n = graph.numVertices();
    Map<String, Integer> graphletIndex = new LinkedHashMap<>();
    int[] graphletOf = new int[n];
    for (int v = 0; v < n; v++) {
      graphletOf[v] = graphletIndex.computeIfAbsent(String.valueOf(graphletIds.GET(v)), id -> graphletIndex.size());
    }
    int[] graphletSize = new int[graphletIndex.size()];
    Arrays.stream(graphletOf).forEach(g -> graphletSize[g]++);
    Corpus corpus = new Corpus();
    corpus.graphlets = graphletIndex.keySet().toArray(new String[0]);
    corpus.keyType = graphletIds.getType();
    Map<String, Integer> tokenIndex = new HashMap<>();
    int[] tokenOf = new int[n];
    for (int v = 0; v < n; v++) {
      StringJoiner word = new StringJoiner(",");
      for (String name : config.getVertexPropertyNames()) {
        word.add(name + "=" + properties.get(name).GET(v));
      }
      if (config.getUseGraphletSize()) {
        word.add("size=" + graphletSize[graphletOf[v]]);
      }
      tokenOf[v] = tokenIndex.computeIfAbsent(word.toString(), t -> {
        corpus.tokens.add(t);
        return corpus.tokens.size() - 1;
      });
    }
    corpus.walks = Walks.walks(graph, graphletOf, tokenOf, config.getWalkLength(), config.getWalksPerVertex(), random);
    return corpus;
  }
}
