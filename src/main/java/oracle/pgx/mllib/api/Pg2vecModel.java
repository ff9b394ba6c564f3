package oracle.pgx.mllib.api;

import java.util.List;

import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A Pg2vec model: vectors of graphlets (the vertices sharing a graphlet id), trained like documents whose words are
 * made from vertex properties. Graphlets are named by their ids as strings.
 */
public interface Pg2vecModel {

  Pg2vecModelConfig getConfig();

  /** Trains the graphlet vectors on the graphlets of the graph and returns the loss. */
  double fit(GmGraphWithProperties graph);

  /** One vector for the whole graph taken as one new graphlet, trained with the word vectors held fixed. */
  GmRowTableWithProperties inferGraphletVector(DataStructureFactory factory, GmGraphWithProperties graph);

  /** A vector for each graphlet of the graph, trained with the word vectors held fixed. */
  GmRowTableWithProperties inferGraphletVectorBatched(DataStructureFactory factory, GmGraphWithProperties graph);

  /** The k trained graphlets most similar to the given one by cosine similarity, most similar first. */
  GmRowTableWithProperties computeSimilars(DataStructureFactory factory, String graphletId, int k);

  /** As {@link #computeSimilars}, for each of the given graphlets in turn. */
  GmRowTableWithProperties computeSimilarsBatched(DataStructureFactory factory, List<String> graphletIds, int k);

  /** Each trained graphlet id with its vector. */
  GmRowTableWithProperties getTrainedGraphletVectors(DataStructureFactory factory);
}
