/*
 * Holds keys and vectors in parallel arrays, keys[i] naming vectors[i], and turns them into row
 * tables. similars ranks, for each query, every other key by cosine similarity and keeps the top
 * k; table lists each key with its vector. Keys stay strings until key(i) converts them to keyType
 * as they are written into a table. Lookup by key goes through a map from key to position built on
 * first use.
 */
package oracle.pgx.mllib.embedding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.DoubleVect;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;

/**
 * Trained vectors named by keys. Keys are kept as strings; keyType is the type of the key column in the tables made
 * from them (INTEGER, LONG or STRING).
 */
final class KeyedVectors {

  private PropertyType keyType;
  private String[] keys;
  private double[][] vectors;
  /**
   * Built lazily by indexOf; with duplicate keys the last position wins.
   */
  private transient Map<String, Integer> index;

  private KeyedVectors() {
  }

  KeyedVectors(PropertyType keyType, String[] keys, double[][] vectors) {
    this.keyType = keyType;
    this.keys = keys;
    this.vectors = vectors;
  }

  double[][] getVectors() {
    return vectors;
  }

  /** Index of the key; an unknown key is refused with "what key not found". */
  int indexOf(String key, String what) {
    // Built once; no shown code changes keys afterwards, so the map stays valid.
    if (index == null) {
      index = new HashMap<>();
      for (int i = 0; i < keys.length; i++) {
        index.put(keys[i], i);
      }
    }
    Integer i = index.get(key);
    // For example, what "vertex" and key "7" give "vertex 7 not found".
    if (i == null) {
      throw new IllegalArgumentException(what + " " + key + " not found");
    }
    return i;
  }

  /**
   * For each query key, the k other keys with the highest cosine similarity, most similar first: a table of the
   * columns srcColumn, dstColumn and "similarity".
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  GmRowTableWithProperties similars(DataStructureFactory factory, List<String> queries, int k, String what,
      String srcColumn, String dstColumn) {
    // Parallel lists: row r of the result is pairs.get(r) with similarities.get(r).
    List<int[]> pairs = new ArrayList<>();
    List<Double> similarities = new ArrayList<>();
    for (String query : queries) {
      int q = indexOf(query, what);
      // Includes the query itself, whose entry the next step filters out.
      double[] cosine = IntStream.range(0, keys.length).mapToDouble(i -> cosine(vectors[q], vectors[i])).toArray();
      // Sorting on the negated cosine gives descending order, and the stable sort keeps the lower
      // index first on ties; limit keeps fewer than k when fewer keys remain, and throws on a
      // negative k. For example, query 0 with cosines {1, 0.2, 0.9} and k 1 gives [2].
      List<Integer> best = IntStream.range(0, keys.length).filter(i -> i != q).boxed()
          .sorted(Comparator.comparingDouble(i -> -cosine[i])).limit(k).collect(Collectors.toList());
      for (int i : best) {
        pairs.add(new int[] {q, i});
        similarities.add(cosine[i]);
      }
    }
    // Each query adds min(k, keys.length - 1) rows; a repeated query repeats its rows.
    int n = pairs.size();
    GmProperty src = JavaPropertyFactory.allocatePropertyForSize(factory, keyType, n);
    GmProperty dst = JavaPropertyFactory.allocatePropertyForSize(factory, keyType, n);
    GmDoubleProperty similarity = (GmDoubleProperty) JavaPropertyFactory.allocatePropertyForSize(factory,
        PropertyType.DOUBLE, n);
    for (int r = 0; r < n; r++) {
      // The source column repeats the query's key on each of its rows.
      src.SET(r, key(pairs.get(r)[0]));
      dst.SET(r, key(pairs.get(r)[1]));
      similarity.set(r, similarities.get(r));
    }
    PropertyMap columns = new PropertyMap();
    columns.put(srcColumn, src);
    columns.put(dstColumn, dst);
    columns.put("similarity", similarity);
    // All three columns have n rows, matching the row count set on the table.
    return table(factory, n, columns);
  }

  /** A table of each key (column keyColumn) with its vector (column "embedding"). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  GmRowTableWithProperties table(DataStructureFactory factory, String keyColumn) {
    GmProperty key = JavaPropertyFactory.allocatePropertyForSize(factory, keyType, keys.length);
    for (int i = 0; i < keys.length; i++) {
      key.SET(i, key(i));
    }
    PropertyMap columns = new PropertyMap();
    columns.put(keyColumn, key);
    columns.put("embedding", embeddings(factory, vectors));
    return table(factory, keys.length, columns);
  }

  /** A property of the given vectors. */
  static DoubleVectProperty embeddings(DataStructureFactory factory, double[][] vectors) {
    // The dimension is taken from the first vector, so every vector must have that length; no
    // vectors give an empty property.
    int dimension = vectors.length == 0 ? 0 : vectors[0].length;
    DoubleVectProperty embedding = (DoubleVectProperty) JavaPropertyFactory.allocateVectorPropertyForSize(factory,
        PropertyType.DOUBLE, vectors.length, dimension);
    for (int i = 0; i < vectors.length; i++) {
      DoubleVect row = embedding.get(i);
      for (int d = 0; d < dimension; d++) {
        row.set(d, vectors[i][d]);
      }
    }
    return embedding;
  }

  static GmRowTableWithProperties table(DataStructureFactory factory, long numRows, PropertyMap columns) {
    GmRowTable table = new GmRowTable(factory);
    // The new table holds no rows of its own, so its row count is set to match the length of the
    // columns.
    table.overrideNumRows(numRows);
    return new GmRowTableWithProperties(table, columns);
  }

  /**
   * INTEGER and LONG keys are parsed from their strings, so a key that is not such a number throws
   * NumberFormatException; any other type keeps the string.
   */
  private Object key(int i) {
    switch (keyType) {
      case INTEGER:
        return Integer.valueOf(keys[i]);
      case LONG:
        return Long.valueOf(keys[i]);
      default:
        return keys[i];
    }
  }

  private static double cosine(double[] a, double[] b) {
    double dot = 0;
    double na = 0;
    double nb = 0;
    for (int k = 0; k < a.length; k++) {
      dot += a[k] * b[k];
      na += a[k] * a[k];
      nb += b[k] * b[k];
    }
    // A zero vector gives 0 rather than a division by zero. For example, (1, 0) and (1, 1) give 1
    // / sqrt(1 * 2), about 0.707.
    return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
  }
}
