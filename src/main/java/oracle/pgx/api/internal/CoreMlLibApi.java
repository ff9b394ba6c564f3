/*
 * Session-scoped lifecycle of two model kinds, DeepWalk over vertices and Pg2vec over graphlets. A
 * model is created from unregistered metadata or loaded from a path, fitted on a named graph, and
 * queried for similar items singly or in batches. Its vectors can be inferred or read as trained,
 * and it can be stored and destroyed. After creation, models are addressed by name, query results
 * come back as frames described by FrameMetaData, and fitting yields a Double.
 */
package oracle.pgx.api.internal;

import java.util.List;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;

/** Core operations on the DeepWalk and Pg2vec models. */
public interface CoreMlLibApi {

    PgxFuture<Pg2vecModelMetadata> loadPg2vecModel(String sessionId, String path);

    /**
     * Later calls address the model by name, not through this metadata object.
     */
    PgxFuture<Pg2vecModelMetadata> createPg2vecModel(String sessionId, Pg2vecModelMetadata unregisteredModelMetadata);

    PgxFuture<Double> fitPg2vecModel(String sessionId, String modelName, String graphName,
            String graphletIdPropertyType);

    /**
     * k is the number of similar items asked for. The batched form below takes a list of ids in
     * one call.
     */
    PgxFuture<FrameMetaData> computeSimilarsPg2vecModel(String sessionId, String modelName, String graphletId, int k);

    PgxFuture<FrameMetaData> computeSimilarsBatchedPg2vecModel(String sessionId, String modelName,
            List<String> graphletIds, int k);

    PgxFuture<FrameMetaData> inferGraphletVectorPg2vecModel(String sessionId, String modelName, String graphletName,
            String graphletIdPropertyType);

    PgxFuture<FrameMetaData> inferGraphletVectorBatchedPg2vecModel(String sessionId, String modelName,
            String graphName, String graphletIdPropertyType);

    PgxFuture<FrameMetaData> getTrainedGraphletVectorsPg2vecModel(String sessionId, String modelName);

    PgxFuture<DeepWalkModelMetadata> createDeepWalkModel(String sessionId,
            DeepWalkModelMetadata unregisteredModelMetadata);

    PgxFuture<Double> fitDeepWalkModel(String sessionId, String modelName, String graphName);

    PgxFuture<FrameMetaData> getTrainedVertexVectorsDeepWalkModel(String sessionId, String modelName);

    PgxFuture<FrameMetaData> computeSimilarsDeepWalkModel(String sessionId, String modelName, String vertexId, int k);

    PgxFuture<FrameMetaData> computeSimilarsBatchedDeepWalkModel(String sessionId, String modelName,
            List<String> vertexIds, int k);

    PgxFuture<DeepWalkModelMetadata> loadDeepWalkModel(String sessionId, String path);

    /**
     * Storing and destroying are shared by both model kinds and take only the model name.
     */
    PgxFuture<Void> storeModel(String sessionId, String modelName, String path);

    PgxFuture<Void> destroyMlModel(String sessionId, String modelName, boolean ignoreNotFound);
}
