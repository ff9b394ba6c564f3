package oracle.pgx.mllib.embedding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import oracle.pgx.common.types.Direction;
import oracle.pgx.runtime.GmGraph;

/**
 * Random walks over a graph and the vocabulary of the tokens they meet.
 */
final class Walks {

  private Walks() {
  }

  /**
   * walksPerVertex rounds of one walk of up to walkLength vertices from each vertex, stepping to a uniformly chosen
   * neighbor over edges of either direction. With group, a walk stays among the vertices of its start's group and
   * belongs to that group as its document. Each vertex v is written as tokenOf[v], or as v without tokenOf.
   */
  static List<Walk> walks(GmGraph graph, int[] group, int[] tokenOf, int walkLength, int walksPerVertex,
      Random random) {
    int n = graph.numVertices();
    int[][] neighbors = new int[n][];
    for (int v = 0; v < n; v++) {
      int from = v;
      neighbors[v] = graph.getNeighborIdStream(v, Direction.BOTH)
          .filter(u -> group == null || group[u] == group[from]).toArray();
    }
    List<Walk> walks = new ArrayList<>();
    for (int round = 0; round < walksPerVertex; round++) {
      for (int start = 0; start < n; start++) {
        int[] walk = new int[walkLength];
        int length = 0;
        int v = start;
        while (length < walkLength) {
          walk[length++] = tokenOf == null ? v : tokenOf[v];
          if (neighbors[v].length == 0) {
            break;
          }
          v = neighbors[v][random.nextInt(neighbors[v].length)];
        }
        walks.add(new Walk(group == null ? -1 : group[start], Arrays.copyOf(walk, length)));
      }
    }
    return walks;
  }

  /**
   * Numbers the tokens occurring at least minCount times in the walks by first occurrence and rewrites the walks
   * to these word ids; returns the word id of each token, -1 for the dropped ones.
   */
  static int[] vocabulary(List<Walk> walks, int numTokens, int minCount) {
    long[] counts = counts(walks, numTokens);
    int[] wordOf = new int[numTokens];
    Arrays.fill(wordOf, -1);
    int numWords = 0;
    for (Walk walk : walks) {
      for (int token : walk.words()) {
        if (wordOf[token] == -1 && counts[token] >= minCount) {
          wordOf[token] = numWords++;
        }
      }
    }
    rewrite(walks, wordOf);
    return wordOf;
  }

  /** Replaces each token t of the walks by wordOf[t], dropping those without a word (-1). */
  static void rewrite(List<Walk> walks, int[] wordOf) {
    walks.replaceAll(walk -> new Walk(walk.doc(),
        Arrays.stream(walk.words()).map(t -> wordOf[t]).filter(w -> w >= 0).toArray()));
  }

  static long[] counts(List<Walk> walks, int numWords) {
    long[] counts = new long[numWords];
    walks.forEach(walk -> Arrays.stream(walk.words()).forEach(w -> counts[w]++));
    return counts;
  }

  /** Moves each walk into the returned validation list with probability fraction; the rest stay. */
  static List<Walk> split(List<Walk> walks, double fraction, Random random) {
    List<Walk> validation = new ArrayList<>();
    walks.removeIf(walk -> random.nextDouble() < fraction && validation.add(walk));
    return validation;
  }
}
