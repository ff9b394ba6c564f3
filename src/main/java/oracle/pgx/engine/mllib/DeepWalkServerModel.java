/*
 * Wraps a DeepWalk model from a service-loaded provider and runs its training, similarity queries
 * and vector export as tasks enqueued on the server under the owning session's id. Each task
 * returns a PgxFuture, and the row-table tasks wrap the model's result in a CachedRowTable built
 * for the executing session. The provider is looked up once per class and also supplies the
 * serializer used by loadModel and storeModel. The model field is read when a task runs, not when
 * it is enqueued, so setModel also affects tasks still waiting in the queue.
 */
package oracle.pgx.engine.mllib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.CachedRowTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.mllib.api.DeepWalkModel;
import oracle.pgx.mllib.api.DeepWalkModelProvider;
import oracle.pgx.mllib.api.DeepWalkModelSerializer;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.vfs.VirtualFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side DeepWalk model whose training and inference run as session tasks on the internal server queue.
 */
public class DeepWalkServerModel implements MlServerModel<DeepWalkModel> {
    private static final Logger LOG = LoggerFactory.getLogger(DeepWalkServerModel.class);
    private static final VirtualFileManager VFM = VirtualFileManager.getInstance();

    /**
     * Resolved once when the class initializes; if no provider is found, the IllegalStateException
     * surfaces as an ExceptionInInitializerError on first use of the class.
     */
    private static final DeepWalkModelProvider DEEP_WALK_MODEL_PROVIDER = getDeepWalkProvider();

    private final Session session;
    private final DeepWalkModelMetadata modelMetadata;
    private final InstanceManager instanceManager;
    /**
     * Not final: it is replaced through setModel, for example with a model returned by loadModel.
     */
    private DeepWalkModel model;

    @SuppressWarnings("unchecked")
    private static DeepWalkModelProvider getDeepWalkProvider() {
        ServiceLoader<DeepWalkModelProvider> providers =
                (ServiceLoader<DeepWalkModelProvider>) MlServerModel.initMlModelProviders(DeepWalkModelProvider.class);
        Iterator<DeepWalkModelProvider> providerIterator = providers.iterator();
        // Only the first provider the ServiceLoader yields is used; any further ones are ignored.
        if (providerIterator.hasNext()) {
            return providerIterator.next();
        }
        throw new IllegalStateException(ErrorMessages.getMessage("ML_PROVIDER_NOT_FOUND", "DeepWalk"));
    }

    public DeepWalkServerModel(Session session, InstanceManager instanceManager, DeepWalkModelMetadata modelMetadata) {
        // The metadata is converted to a config and handed to the provider; a null metadata
        // becomes a null config.
        this.model = DEEP_WALK_MODEL_PROVIDER.getModel(DeepWalkModelConfigUtils.fromDeepWalkModelMetadata(modelMetadata));
        this.modelMetadata = modelMetadata;
        this.instanceManager = instanceManager;
        this.session = session;
    }

    public DeepWalkModel getModel() {
        return model;
    }

    public void setModel(DeepWalkModel model) {
        this.model = model;
    }

    @Override
    public PgxFuture<Double> fit(String graphName) {
        // Training runs as a FIT_ML_MODEL task, and the future completes with the Double that the
        // model's fit returns. The graph is resolved when the task runs, from the session passed
        // to the task.
        return Server.enqueue(
                new FunctionRequest<>(
                        session.getId(),
                        TaskType.FIT_ML_MODEL,
                        (sess, req) -> {
                            LOG.info("Initiated: Train DeepWalkModel");
                            return this.model.fit(extractGraphWithProperties(sess, graphName));
                        }));
    }

    /**
     * Returns the similar vertices of a given vertex identifier.
     *
     * @param vertexId the vertex identifier
     * @param k the number of similar vertices
     *
     * @return a {@link PgxFuture} returning a {@link CachedRowTable}
     */
    public PgxFuture<CachedRowTable> computeSimilars(String vertexId, int k) {
        return Server.enqueue(
                new FunctionRequest<>(
                        session.getId(),
                        TaskType.INFER_ML_MODEL,
                        (sess, req) -> {
                            LOG.info("Computing similars for {}: ", vertexId);
                            // The result row table always gets this fixed frame name.
                            String frameName = "similarsVerticesFrame";
                            // The request's data structure factory allocates the result table for
                            // this task.
                            DataStructureFactory dataStructureFactory = req.getDataStructureFactory();
                            GmRowTableWithProperties rowTableWithProperties =
                                    this.model.computeSimilars(
                                            dataStructureFactory,
                                            vertexId,
                                            k);
                            return CachedRowTable.buildCachedRowTable(sess, frameName, rowTableWithProperties);
                        }));
    }

    /**
     * Returns the similar vertices of each one of a list of identifiers.
     *
     * @param vertexIds the list of vertex identifiers
     * @param k the number of similar vertices
     *
     * @return a {@link PgxFuture} returning a {@link CachedRowTable}
     */
    public PgxFuture<CachedRowTable> computeSimilarsBatched(List<String> vertexIds, int k) {
        return Server.enqueue(
                new FunctionRequest<>(
                        session.getId(),
                        TaskType.INFER_ML_MODEL,
                        (sess, request) -> {
                            LOG.info("Computing similars for {}: ", vertexIds);
                            String frameName = "similarsVerticesBatchedFrame";

                            DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
                            GmRowTableWithProperties rowTableWithProperties =
                                    this.model.computeSimilarsBatched(dataStructureFactory, vertexIds, k);
                            return CachedRowTable.buildCachedRowTable(sess, frameName, rowTableWithProperties);
                        }));
    }

    /**
     * Returns the deserialized model without storing it in this instance; callers must pass it to
     * setModel to use it. An IOException from opening or reading becomes a LoaderException naming
     * the path, and the stream is closed either way.
     */
    @Override
    public DeepWalkModel loadModel(String path) throws LoaderException {
        try (
                InputStream inputStream = VFM.getInputStream(path)) {
            return DEEP_WALK_MODEL_PROVIDER.getSerializer().load(inputStream);
        } catch (IOException e) {
            throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", path), e);
        }
    }

    @Override
    public void storeModel(String path) throws StorerException {
        try (
                OutputStream outputStream = VFM.getOutputStream(path, true)) {
            DeepWalkModelSerializer serializer = DEEP_WALK_MODEL_PROVIDER.getSerializer();
            serializer.store(outputStream, this.model);
        } catch (IOException e) {
            throw new StorerException(ErrorMessages.getMessage("CANNOT_WRITE_THE_MODEL", path), e);
        }
    }

    public DeepWalkModelMetadata getModelMetadata() {
        return this.modelMetadata;
    }

    /**
     * Returns the vertex ids and their coordinates on the trained feature vector space.
     *
     * @return a {@link PgxFuture} returning a {@link CachedRowTable}
     */
    public PgxFuture<CachedRowTable> getTrainedVertexVectors() {
        // Exports the current model's vertex vectors, enqueued as a FETCH_MODEL_DATA task rather
        // than an inference task.
        return Server.enqueue(
                new FunctionRequest<>(
                        session.getId(),
                        TaskType.FETCH_MODEL_DATA,
                        (sess, request) -> {
                            LOG.info("Fetching vertex vectors");
                            String frameName = "vertexVectorsFrame";
                            DataStructureFactory dataStructureFactory = request.getDataStructureFactory();

                            GmRowTableWithProperties rowTableWithProperties =
                                    this.model.getTrainedVertexVectors(dataStructureFactory);
                            return CachedRowTable.buildCachedRowTable(sess, frameName, rowTableWithProperties);
                        }));
    }

    /**
     * Delegates to MlLibUtils with this model's instance manager; the session is the one supplied
     * by the running task.
     */
    private GmGraphWithProperties extractGraphWithProperties(Session session, String graphName) {
        return MlLibUtils.extractGraphWithProperties(instanceManager, session, graphName);
    }
}
