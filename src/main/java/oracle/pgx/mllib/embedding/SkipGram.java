package oracle.pgx.mllib.embedding;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Skip-gram with negative sampling, trained single-threaded. Each word has an input vector ({@link #in}) and an
 * output vector ({@link #out}); within a walk, the input vector of each word predicts the words up to window
 * positions away. A walk of a document also has the document's vector predict each of its words. Negative words
 * are drawn by count^0.75. The learning rate falls linearly from its start to its minimum over the whole training,
 * set anew every batchSize words.
 */
final class SkipGram {

  /** Seed of every model's random generator, so that the same input gives the same vectors. */
  static final long SEED = 42;

  private final int dimension;
  private final int window;
  private final int negative;
  private final int epochs;
  private final int batchSize;
  private final double learningRate;
  private final double minLearningRate;
  private final double sampleRate;
  private final long[] counts;
  private final double[] noise;
  private final long totalCount;
  private final Random random;
  final double[][] in;
  final double[][] out;
  private double alpha;
  private long done;
  private long total;

  /**
   * @param out the output vectors to keep fixed, or null to train new ones (then input vectors are made too)
   */
  SkipGram(int dimension, int window, int negative, int epochs, int batchSize, double learningRate,
      double minLearningRate, double sampleRate, long[] counts, double[][] out, Random random) {
    this.dimension = dimension;
    this.window = window;
    this.negative = negative;
    this.epochs = epochs;
    this.batchSize = Math.max(1, batchSize);
    this.learningRate = learningRate;
    this.minLearningRate = minLearningRate;
    this.sampleRate = sampleRate;
    this.counts = counts;
    this.random = random;
    noise = new double[counts.length];
    double sum = 0;
    long count = 0;
    for (int w = 0; w < counts.length; w++) {
      sum += Math.pow(counts[w], 0.75);
      noise[w] = sum;
      count += counts[w];
    }
    totalCount = count;
    if (out == null) {
      in = new double[counts.length][];
      Arrays.setAll(in, w -> newVector());
      this.out = new double[counts.length][dimension];
    } else {
      in = null;
      this.out = out;
    }
  }

  /** A new input or document vector, uniform in [-0.5, 0.5) / dimension. */
  double[] newVector() {
    double[] vector = new double[dimension];
    Arrays.setAll(vector, k -> (random.nextDouble() - 0.5) / dimension);
    return vector;
  }

  /** Trains for the epochs over the walks; word vectors change only if learnWords. */
  void train(List<Walk> walks, double[][] docs, boolean learnWords) {
    total = 0;
    walks.forEach(walk -> total += walk.words().length);
    total *= epochs;
    done = 0;
    for (int epoch = 0; epoch < epochs; epoch++) {
      pass(walks, docs, true, learnWords);
    }
  }

  /** Mean loss of the predictions in the walks, changing no vector. */
  double loss(List<Walk> walks, double[][] docs) {
    return pass(walks, docs, false, in != null);
  }

  private double pass(List<Walk> walks, double[][] docs, boolean learn, boolean wordPairs) {
    double loss = 0;
    long pairs = 0;
    for (Walk walk : walks) {
      int[] words = learn ? subsample(walk.words()) : walk.words();
      for (int p = 0; p < words.length; p++) {
        double a = 0;
        if (learn) {
          if (done++ % batchSize == 0) {
            alpha = Math.max(minLearningRate, learningRate - (learningRate - minLearningRate) * done / total);
          }
          a = alpha;
        }
        if (docs != null && walk.doc() >= 0) {
          loss += step(docs[walk.doc()], words[p], a, wordPairs);
          pairs++;
        }
        if (wordPairs) {
          for (int q = Math.max(0, p - window); q <= Math.min(words.length - 1, p + window); q++) {
            if (q != p) {
              loss += step(in[words[p]], words[q], a, true);
              pairs++;
            }
          }
        }
      }
    }
    return pairs == 0 ? 0 : loss / pairs;
  }

  /** input predicts target against negative noise words; returns the loss and moves by rate a. */
  private double step(double[] input, int target, double a, boolean learnOut) {
    double[] gradient = new double[dimension];
    double loss = 0;
    for (int d = 0; d <= negative; d++) {
      int word = d == 0 ? target : noiseWord();
      if (d > 0 && word == target) {
        continue;
      }
      double[] output = out[word];
      double dot = 0;
      for (int k = 0; k < dimension; k++) {
        dot += input[k] * output[k];
      }
      double score = 1 / (1 + Math.exp(-dot));
      loss -= Math.log(Math.max(d == 0 ? score : 1 - score, 1e-12));
      double g = ((d == 0 ? 1 : 0) - score) * a;
      for (int k = 0; k < dimension; k++) {
        gradient[k] += g * output[k];
        if (learnOut) {
          output[k] += g * input[k];
        }
      }
    }
    for (int k = 0; k < dimension; k++) {
      input[k] += gradient[k];
    }
    return loss;
  }

  private int noiseWord() {
    int w = Arrays.binarySearch(noise, random.nextDouble() * noise[noise.length - 1]);
    return Math.min(w < 0 ? -w - 1 : w, noise.length - 1);
  }

  /** Drops frequent words: a word of count c stays with probability (sqrt(c / t) + 1) t / c, t = sampleRate * total. */
  private int[] subsample(int[] words) {
    if (sampleRate <= 0) {
      return words;
    }
    double t = sampleRate * totalCount;
    return Arrays.stream(words)
        .filter(w -> random.nextDouble() < (Math.sqrt(counts[w] / t) + 1) * t / counts[w]).toArray();
  }
}
