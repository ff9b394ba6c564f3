package oracle.pgx.mllib.api;

import java.util.List;

import oracle.pgx.config.mllib.DeepWalkModelConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A DeepWalk model: vertex vectors trained on random walks over a graph. Vertices are named by their keys as strings.
 */
public interface DeepWalkModel {

  DeepWalkModelConfig getConfig();

  /** Trains the vertex vectors on the graph and returns the loss. */
  double fit(GmGraphWithProperties graph);

  /** The k vertices most similar to the given one by cosine similarity, most similar first. */
  GmRowTableWithProperties computeSimilars(DataStructureFactory factory, String vertexId, int k);

  /** As {@link #computeSimilars}, for each of the given vertices in turn. */
  GmRowTableWithProperties computeSimilarsBatched(DataStructureFactory factory, List<String> vertexIds, int k);

  /** Each vertex key with its vector. */
  GmRowTableWithProperties getTrainedVertexVectors(DataStructureFactory factory);
}
