/*
 * Turns machine-learning model calls for a session into chains of asynchronous server requests.
 * Each lambda passed to Server.enqueue runs with the session and request it is handed, and reaches
 * registered models and frames through the injected InstanceManager. Two model kinds are handled:
 * pg2vec models, which work on graphlets, and DeepWalk models, which work on vertices. Fitting and
 * graphlet inference first write temporary vertex properties with builtin algorithms, then run the
 * model, then destroy those properties before passing the model's result on. Similarity queries,
 * inference and vector exports produce a CachedRowTable that addFrameToFrameCache registers as a
 * frame, so callers receive frame metadata rather than rows.
 */
package oracle.pgx.engine;

import java.util.List;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.BuiltinAlgorithms;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.CoreMlLibApi;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.engine.admin.Ctrl;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.CachedRowTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.mllib.DeepWalkModelConfigUtils;
import oracle.pgx.engine.mllib.DeepWalkServerModel;
import oracle.pgx.engine.mllib.Pg2vecModelConfigUtils;
import oracle.pgx.engine.mllib.Pg2vecServerModel;

/**
 * Implementation of Core API for ML models.
 *
 */
public class CoreMlLibImpl implements CoreMlLibApi {

    /**
     * Receives the instance manager by injection; the request lambdas below use it to create, look
     * up, register and destroy models and frames.
     */
    @Inject
    public CoreMlLibImpl(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    // fetches the running server, failing if it is not running
    private static Core getCore() {
        Ctrl ctrl = Ctrl.get();
        // Locking the controller keeps the running check and the getServer read together, so other
        // code synchronized on the same controller cannot interleave between them.
        synchronized (ctrl) {
            ctrl.throwIfNotRunning();
            return ctrl.getServer();
        }
    }

    /**
     * Captured by request lambdas that may run after the calling method has returned; being final,
     * every capture sees the instance set by the constructor.
     */
    private final InstanceManager instanceManager;

    /**
     * Loads a pg2vec model from path in two queued requests. The LOAD_ML_MODEL request reads the
     * model through a throwaway Pg2vecServerModel built with a null third argument. Only once that
     * succeeds does a CREATE_ML_MODEL request register it, so a failed load registers nothing. The
     * same promise is passed to both cancelOn calls and to the final thenComplete.
     */
    @Override
    public PgxFuture<Pg2vecModelMetadata> loadPg2vecModel(String sessionId, String path) {
        PgxFuture<Pg2vecModelMetadata> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<oracle.pgx.mllib.api.Pg2vecModel>(sessionId, TaskType.LOAD_ML_MODEL, (givenSession, givenRequest) -> new Pg2vecServerModel(givenSession, instanceManager, null).loadModel(path))).cancelOn(promise).thenCompose(pg2vecModel -> Server
                .enqueue(new FunctionRequest<Pg2vecModelMetadata>(sessionId, TaskType.CREATE_ML_MODEL, (givenSession,
                        givenRequest) -> {
                    // The registered metadata comes from the loaded model's own configuration, not
                    // from anything the caller passes besides the path.
                    final Pg2vecModelMetadata readMetaData =
                            Pg2vecModelConfigUtils.toPg2vecModelMetadata(
                                    pg2vecModel.getConfig());
                    // Registration has to come before the lookup below, which finds the server
                    // model created here under the name carried by finalMetaData.
                    Pg2vecModelMetadata finalMetaData =
                            instanceManager.createPg2VecModel(givenSession,
                                    readMetaData);
                    // The cast assumes the name resolves to a pg2vec server model; a model of
                    // another kind would raise ClassCastException inside the request.
                    Pg2vecServerModel serverModel =
                            (Pg2vecServerModel) instanceManager
                                    .getMlServerModel(givenSession,
                                            finalMetaData.getModelName());
                    // Hands the loaded model to the registered server model; the throwaway
                    // instance from the first request is not kept anywhere.
                    serverModel.setModel(pg2vecModel);
                    return finalMetaData;
                }))).cancelOn(promise).thenComplete(promise);
    }

    /**
     * Registers a new pg2vec model from caller-supplied metadata in a single CREATE_ML_MODEL
     * request and returns the metadata the instance manager produces; no promise or cancelOn link
     * is set up here.
     */
    @Override
    public PgxFuture<Pg2vecModelMetadata> createPg2vecModel(String sessionId,
            Pg2vecModelMetadata unregisteredModelMetadata) {
        return Server
                .enqueue(new FunctionRequest<>(sessionId, TaskType.CREATE_ML_MODEL, (givenSession,
                        givenRequest) -> instanceManager.createPg2VecModel(givenSession,
                        unregisteredModelMetadata)));
    }

    /**
     * Trains a pg2vec model on graphName. Stages run in order: look up the model as GET_ML_MODEL,
     * run random walks, optionally count graphlet sizes, call fit, then destroy the temporary
     * properties and pass fit's Double on. Unlike most methods here, the chain is returned
     * directly with no promise attached.
     */
    @Override
    public PgxFuture<Double> fitPg2vecModel(String sessionId, String modelName, String graphName,
            String graphletIdPropertyType) {
        // getCore runs when this method is called, not inside a stage, so the server-running check
        // happens before anything is enqueued.
        BuiltinAlgorithms algorithms = new BuiltinAlgorithms(getCore());
        // Later stages receive only the server model, so the metadata read in the first stage
        // reaches the size-counting and cleanup stages through this holder.
        ObjectHolder<Pg2vecModelMetadata> modelMetadataObjectHolder = new ObjectHolder<>();
        return Server
                .enqueue(new FunctionRequest<Pg2vecServerModel>(sessionId, TaskType.GET_ML_MODEL, (givenSession, givenRequest) -> (Pg2vecServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenApply(pg2vecServerModel -> {
                    final Pg2vecModelMetadata pg2vecModelMetadata =
                            pg2vecServerModel.getModelMetadata();
                    modelMetadataObjectHolder.set(pg2vecModelMetadata);
                    // Uses the model's walk length, walks per vertex and walk property name; that
                    // same property name is what the cleanup stage destroys after fit.
                    algorithms.pgxBuiltinM2Randomwalk(sessionId, graphName,
                            pg2vecModelMetadata.getWalkLength(),
                            pg2vecModelMetadata.getWalksPerVertex(),
                            pg2vecModelMetadata.getWalkPropertyName());
                    return pg2vecServerModel;
                }).thenApply(pg2vecServerModel -> {
                    final Pg2vecModelMetadata pg2vecModelMetadata = modelMetadataObjectHolder.get();
                    // Graphlet sizes are counted only when the model is set to use them; otherwise
                    // the server model passes straight through this stage.
                    if (pg2vecModelMetadata.getUseGraphletSize()) {
                        // The type string picks the counting variant by exact, case-sensitive
                        // match: "long" selects the long variant, "integer" the int variant, and
                        // any other value, such as "int" or "Long", runs neither, so no size
                        // property is written. A null type throws NullPointerException here, but
                        // only when graphlet size is in use.
                        if (graphletIdPropertyType.equals("long")) {
                            algorithms.pgxBuiltinM1aPropertyCountLong(sessionId, graphName,
                                    pg2vecModelMetadata.getGraphLetIdPropertyName(),
                                    pg2vecModelMetadata.getGraphletSizePropertyName());
                        }
                        if (graphletIdPropertyType.equals("integer")) {
                            algorithms.pgxBuiltinM1bPropertyCountInt(sessionId, graphName,
                                    pg2vecModelMetadata.getGraphLetIdPropertyName(),
                                    pg2vecModelMetadata.getGraphletSizePropertyName());
                        }
                    }
                    return pg2vecServerModel;
                }).thenCompose(serverModel -> serverModel.fit(graphName))
                .thenCompose(trainingResult -> {
                    Pg2vecModelMetadata modelMetadata =
                            modelMetadataObjectHolder.get();
                    // Both temporary vertex properties are destroyed one after the other, and the
                    // training result is passed through unchanged. The graphlet-size property is
                    // destroyed only when the model uses graphlet size. If fit fails, this
                    // stage does not run, so neither property is removed.
                    return getCore().destroyProperty(sessionId, graphName,
                            modelMetadata.getWalkPropertyName(), EntityType.VERTEX, false)
                            .thenCompose(destroyPropertyResult -> modelMetadata.getUseGraphletSize()
                                    ? getCore().destroyProperty(sessionId, graphName,
                                    modelMetadata.getGraphletSizePropertyName(),
                                    EntityType.VERTEX, false) : PgxFuture.<Void>completedFuture(null))
                            .thenApply(destroyPropertyResult -> trainingResult);
                });
    }

    /**
     * Runs computeSimilars on the named pg2vec model for one graphlet id and k, then registers the
     * returned table as a frame and yields its metadata. The model lookup is queued as
     * INFER_ML_MODEL.
     */
    @Override
    public PgxFuture<FrameMetaData> computeSimilarsPg2vecModel(String sessionId, String modelName,
            String graphletId, int k) {
        // The same promise is passed to each cancelOn in the chain and to the final thenComplete.
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        // A failed lookup or similarity step skips the frame registration stage, so no frame is
        // left behind.
        return Server
                .enqueue(new FunctionRequest<Pg2vecServerModel>(sessionId, TaskType.INFER_ML_MODEL, (givenSession, givenRequest) -> (Pg2vecServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenCompose(serverModel -> serverModel.computeSimilars(graphletId, k))
                .cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * Batched form: a single computeSimilarsBatched call covers the whole graphletIds list with
     * one k, producing one table and therefore one frame rather than one frame per id.
     */
    @Override
    public PgxFuture<FrameMetaData> computeSimilarsBatchedPg2vecModel(String sessionId,
            String modelName, List<String> graphletIds, int k) {
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<Pg2vecServerModel>(sessionId, TaskType.INFER_ML_MODEL, (givenSession, givenRequest) -> (Pg2vecServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenCompose(serverModel -> serverModel.computeSimilarsBatched(graphletIds, k))
                .cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * Infers a vector for the graphlet held in the graph named graphletName. It uses the same
     * walk, size-count and cleanup stages as fitPg2vecModel, but calls inferGraphletVector and
     * registers the resulting table as a frame once the temporary properties are gone.
     */
    @Override
    public PgxFuture<FrameMetaData> inferGraphletVectorPg2vecModel(String sessionId,
            String modelName, String graphletName, String graphletIdPropertyType) {
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        // As in fitPg2vecModel, the server-running check happens at call time, before the lookup
        // request is queued.
        BuiltinAlgorithms algorithms = new BuiltinAlgorithms(getCore());
        // Carries the model metadata from the first stage to the size-counting and cleanup stages.
        ObjectHolder<Pg2vecModelMetadata> modelMetadataObjectHolder = new ObjectHolder<>();
        return Server
                .enqueue(new FunctionRequest<Pg2vecServerModel>(sessionId, TaskType.INFER_ML_MODEL, (givenSession, givenRequest) -> (Pg2vecServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenApply(pg2vecServerModel -> {
                    final Pg2vecModelMetadata pg2vecModelMetadata =
                            pg2vecServerModel.getModelMetadata();
                    modelMetadataObjectHolder.set(pg2vecModelMetadata);
                    // graphletName serves as the graph name for the walk, the size count,
                    // inferGraphletVector and both destroyProperty calls.
                    algorithms.pgxBuiltinM2Randomwalk(sessionId, graphletName,
                            pg2vecModelMetadata.getWalkLength(),
                            pg2vecModelMetadata.getWalksPerVertex(),
                            pg2vecModelMetadata.getWalkPropertyName());
                    return pg2vecServerModel;
                }).thenApply(pg2vecServerModel -> {
                    final Pg2vecModelMetadata pg2vecModelMetadata = modelMetadataObjectHolder.get();
                    // Same rule as in fitPg2vecModel: counting needs the model's graphlet-size
                    // flag and an exact "long" or "integer" type string.
                    if (pg2vecModelMetadata.getUseGraphletSize()) {
                        if (graphletIdPropertyType.equals("long")) {
                            algorithms.pgxBuiltinM1aPropertyCountLong(sessionId, graphletName,
                                    pg2vecModelMetadata.getGraphLetIdPropertyName(),
                                    pg2vecModelMetadata.getGraphletSizePropertyName());
                        }
                        if (graphletIdPropertyType.equals("integer")) {
                            algorithms.pgxBuiltinM1bPropertyCountInt(sessionId, graphletName,
                                    pg2vecModelMetadata.getGraphLetIdPropertyName(),
                                    pg2vecModelMetadata.getGraphletSizePropertyName());
                        }
                    }
                    return pg2vecServerModel;
                }).thenCompose(serverModel -> serverModel.inferGraphletVector(graphletName))
                .thenCompose(trainingResult -> {
                    Pg2vecModelMetadata modelMetadata =
                            modelMetadataObjectHolder.get();
                    // Despite its name, trainingResult here is the CachedRowTable from
                    // inferGraphletVector; the cleanup passes it through unchanged so the next
                    // stage can register it as a frame.
                    return getCore().destroyProperty(sessionId, graphletName,
                            modelMetadata.getWalkPropertyName(), EntityType.VERTEX, false)
                            .thenCompose(destroyPropertyResult -> modelMetadata.getUseGraphletSize()
                                    ? getCore().destroyProperty(sessionId, graphletName,
                                    modelMetadata.getGraphletSizePropertyName(),
                                    EntityType.VERTEX, false) : PgxFuture.<Void>completedFuture(null))
                            .thenApply(destroyPropertyResult -> trainingResult);
                }).cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * Batched inference over the graph graphName: staged exactly like
     * inferGraphletVectorPg2vecModel with graphName in place of graphletName, but calling
     * inferGraphletVectorBatched, so one table and one frame cover the whole graph.
     */
    @Override
    public PgxFuture<FrameMetaData> inferGraphletVectorBatchedPg2vecModel(String sessionId,
            String modelName, String graphName, String graphletIdPropertyType) {
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        BuiltinAlgorithms algorithms = new BuiltinAlgorithms(getCore());
        // Holds the model metadata for the later stages, which receive only the server model.
        ObjectHolder<Pg2vecModelMetadata> modelMetadataObjectHolder = new ObjectHolder<>();
        return Server
                .enqueue(new FunctionRequest<Pg2vecServerModel>(sessionId, TaskType.INFER_ML_MODEL, (givenSession, givenRequest) -> (Pg2vecServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenApply(pg2vecServerModel -> {
                    final Pg2vecModelMetadata pg2vecModelMetadata =
                            pg2vecServerModel.getModelMetadata();
                    modelMetadataObjectHolder.set(pg2vecModelMetadata);
                    // Walks run over all of graphName, and their property is destroyed again after
                    // inference.
                    algorithms.pgxBuiltinM2Randomwalk(sessionId, graphName,
                            pg2vecModelMetadata.getWalkLength(),
                            pg2vecModelMetadata.getWalksPerVertex(),
                            pg2vecModelMetadata.getWalkPropertyName());
                    return pg2vecServerModel;
                }).thenApply(pg2vecServerModel -> {
                    final Pg2vecModelMetadata pg2vecModelMetadata = modelMetadataObjectHolder.get();
                    // Size counting depends on the model's flag and the exact type string, as in
                    // the single-graphlet form.
                    if (pg2vecModelMetadata.getUseGraphletSize()) {
                        if (graphletIdPropertyType.equals("long")) {
                            algorithms.pgxBuiltinM1aPropertyCountLong(sessionId, graphName,
                                    pg2vecModelMetadata.getGraphLetIdPropertyName(),
                                    pg2vecModelMetadata.getGraphletSizePropertyName());
                        }
                        if (graphletIdPropertyType.equals("integer")) {
                            algorithms.pgxBuiltinM1bPropertyCountInt(sessionId, graphName,
                                    pg2vecModelMetadata.getGraphLetIdPropertyName(),
                                    pg2vecModelMetadata.getGraphletSizePropertyName());
                        }
                    }
                    return pg2vecServerModel;
                }).thenCompose(serverModel -> serverModel.inferGraphletVectorBatched(graphName))
                .thenCompose(trainingResult -> {
                    Pg2vecModelMetadata modelMetadata =
                            modelMetadataObjectHolder.get();
                    // The value passed through the cleanup is the inference table, which the
                    // following stage registers as a frame.
                    return getCore().destroyProperty(sessionId, graphName,
                            modelMetadata.getWalkPropertyName(), EntityType.VERTEX, false)
                            .thenCompose(destroyPropertyResult -> modelMetadata.getUseGraphletSize()
                                    ? getCore().destroyProperty(sessionId, graphName,
                                    modelMetadata.getGraphletSizePropertyName(),
                                    EntityType.VERTEX, false) : PgxFuture.<Void>completedFuture(null))
                            .thenApply(destroyPropertyResult -> trainingResult);
                }).cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * Exports a pg2vec model's trained graphlet vectors as a frame. The lookup is queued as
     * FETCH_MODEL_DATA, and no graph property is written or removed.
     */
    @Override
    public PgxFuture<FrameMetaData> getTrainedGraphletVectorsPg2vecModel(String sessionId,
            String modelName) {
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<Pg2vecServerModel>(sessionId, TaskType.FETCH_MODEL_DATA, (givenSession,
                        givenRequest) -> (Pg2vecServerModel) instanceManager
                                .getMlServerModel(givenSession, modelName)))
                .thenCompose(Pg2vecServerModel::getTrainedGraphletVectors).cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * DeepWalk counterpart of createPg2vecModel: one CREATE_ML_MODEL request returning the
     * metadata the instance manager produces.
     */
    @Override
    public PgxFuture<DeepWalkModelMetadata> createDeepWalkModel(String sessionId,
            DeepWalkModelMetadata unregisteredModelMetadata) {
        return Server
                .enqueue(new FunctionRequest<>(sessionId, TaskType.CREATE_ML_MODEL, (givenSession,
                        givenRequest) -> instanceManager.createDeepWalkModel(givenSession,
                        unregisteredModelMetadata)));
    }

    /**
     * Trains a DeepWalk model on graphName. Compared with fitPg2vecModel there is no graphlet-size
     * step, so only the walk property is created and later destroyed.
     */
    @Override
    public PgxFuture<Double> fitDeepWalkModel(String sessionId, String modelName,
            String graphName) {
        // The server-running check runs at call time, before any request is queued.
        BuiltinAlgorithms algorithms = new BuiltinAlgorithms(getCore());
        // Keeps the metadata so the cleanup stage can find the walk property name after fit has
        // returned.
        ObjectHolder<DeepWalkModelMetadata> modelMetadataObjectHolder = new ObjectHolder<>();
        return Server
                .enqueue(new FunctionRequest<DeepWalkServerModel>(sessionId, TaskType.GET_ML_MODEL, (givenSession, givenRequest) -> (DeepWalkServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenApply(deepWalkServerModel -> {
                    final DeepWalkModelMetadata deepWalkModelMetadata =
                            deepWalkServerModel.getModelMetadata();
                    modelMetadataObjectHolder.set(deepWalkModelMetadata);
                    // The walk property written here must exist when fit runs; it is removed only
                    // after fit succeeds.
                    algorithms.pgxBuiltinM2Randomwalk(sessionId, graphName,
                            deepWalkModelMetadata.getWalkLength(),
                            deepWalkModelMetadata.getWalksPerVertex(),
                            deepWalkModelMetadata.getWalkPropertyName());
                    return deepWalkServerModel;
                }).thenCompose(serverModel -> serverModel.fit(graphName))
                .thenCompose(trainingResult -> getCore().destroyProperty(sessionId, graphName,
                        modelMetadataObjectHolder.get().getWalkPropertyName(), EntityType.VERTEX,
                        false).thenApply(destroyPropertyResult -> trainingResult));
    }

    /**
     * Exports a DeepWalk model's trained vertex vectors as a frame, with the lookup queued as
     * FETCH_MODEL_DATA.
     */
    @Override
    public PgxFuture<FrameMetaData> getTrainedVertexVectorsDeepWalkModel(String sessionId,
            String modelName) {
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<DeepWalkServerModel>(sessionId, TaskType.FETCH_MODEL_DATA, (givenSession,
                        givenRequest) -> (DeepWalkServerModel) instanceManager
                                .getMlServerModel(givenSession, modelName)))
                .thenCompose(DeepWalkServerModel::getTrainedVertexVectors).cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * Runs computeSimilars on the named DeepWalk model for one vertex id and k, then registers the
     * returned table as a frame.
     */
    @Override
    public PgxFuture<FrameMetaData> computeSimilarsDeepWalkModel(String sessionId, String modelName,
            String vertexId, int k) {
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<DeepWalkServerModel>(sessionId, TaskType.INFER_ML_MODEL, (givenSession, givenRequest) -> (DeepWalkServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenCompose(serverModel -> serverModel.computeSimilars(vertexId, k))
                .cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * Batched form: one computeSimilarsBatched call over the whole vertexIds list, producing one
     * table and one frame.
     */
    @Override
    public PgxFuture<FrameMetaData> computeSimilarsBatchedDeepWalkModel(String sessionId,
            String modelName, List<String> vertexIds, int k) {
        final PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<DeepWalkServerModel>(sessionId, TaskType.INFER_ML_MODEL, (givenSession, givenRequest) -> (DeepWalkServerModel) instanceManager
                        .getMlServerModel(givenSession, modelName)))
                .thenCompose(serverModel -> serverModel.computeSimilarsBatched(vertexIds, k))
                .cancelOn(promise)
                .thenCompose(cachedRowTable -> addFrameToFrameCache(sessionId, cachedRowTable))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * DeepWalk counterpart of loadPg2vecModel: a LOAD_ML_MODEL request reads the model through a
     * throwaway server model, then a CREATE_ML_MODEL request registers it and attaches the loaded
     * model.
     */
    @Override
    public PgxFuture<DeepWalkModelMetadata> loadDeepWalkModel(String sessionId, String path) {
        PgxFuture<DeepWalkModelMetadata> promise = new PgxFuture<>();
        return Server
                .enqueue(
                        new FunctionRequest<oracle.pgx.mllib.api.DeepWalkModel>(sessionId, TaskType.LOAD_ML_MODEL,
                                (givenSession, givenRequest) -> new DeepWalkServerModel(
                                        givenSession, instanceManager, null)
                                                .loadModel(path)))
                .cancelOn(promise)
                .thenCompose(deepWalkModel -> Server
                        .enqueue(new FunctionRequest<DeepWalkModelMetadata>(sessionId, TaskType.CREATE_ML_MODEL,
                                (givenSession, givenRequest) -> {
                                    // Metadata is derived from the loaded model's configuration.
                                    final DeepWalkModelMetadata readMetaData =
                                            DeepWalkModelConfigUtils.toDeepWalkModelMetadata(
                                                    deepWalkModel.getConfig());
                                    // Must precede the lookup below, which finds the server model
                                    // registered under finalMetaData's name.
                                    DeepWalkModelMetadata finalMetaData =
                                            instanceManager.createDeepWalkModel(
                                                    givenSession, readMetaData);
                                    // A non-DeepWalk model under that name would fail this cast
                                    // with ClassCastException.
                                    DeepWalkServerModel serverModel =
                                            (DeepWalkServerModel) instanceManager.getMlServerModel(
                                                    givenSession,
                                                    finalMetaData.getModelName());
                                    // Attaches the loaded model; without this the registered
                                    // server model would hold only metadata from the
                                    // configuration.
                                    serverModel.setModel(deepWalkModel);
                                    return finalMetaData;
                                })))
                .cancelOn(promise).thenComplete(promise);
    }

    /**
     * Stores a model of either kind in two requests, both queued as STORE_ML_MODEL. The first only
     * looks the model up; the second writes it to path. If the lookup fails, the second request is
     * never queued.
     */
    @Override
    public PgxFuture<Void> storeModel(String sessionId, String modelName, String path) {
        return Server
                .enqueue(new FunctionRequest<oracle.pgx.engine.mllib.MlServerModel>(sessionId, TaskType.STORE_ML_MODEL,
                        (givenSession, givenRequest) -> instanceManager
                                .getMlServerModel(givenSession, modelName)))
                .thenCompose(model -> Server.enqueue(new FunctionRequest<>(sessionId,
                        TaskType.STORE_ML_MODEL, (givenSession, givenRequest) -> {
                            // Runs in its own request, using the model captured from the previous
                            // stage.
                            model.storeModel(path);
                            // FunctionRequest needs a return value, so null fills the Void result.
                            return null;
                        })));
    }

    /**
     * Removes a model in a single DESTROY_MLMODEL request; a ConsumerRequest is used because the
     * removal yields no value.
     */
    @Override
    public PgxFuture<Void> destroyMlModel(String sessionId, String modelName,
            boolean ignoreNotFound) {
        return Server
                .enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_MLMODEL,
                        (givenSession, givenRequest) -> instanceManager
                                .destroyMlModel(givenSession, modelName)));
    }

    /**
     * Registers a result table as a frame under the table's own name in a separate
     * FRAME_CACHE_UPDATE request. Each frame-producing method above calls this only after its
     * model work has finished.
     */
    private PgxFuture<FrameMetaData> addFrameToFrameCache(String sessionId,
            CachedRowTable cachedRowTable) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.FRAME_CACHE_UPDATE,
                (givenSession, givenRequest) -> {
                    // Checked only when assertions are enabled; it requires that registration runs
                    // in sync with the server.
                    assert Server.inSync();
                    // The frame metadata returned by registerFrame becomes the value of the future
                    // handed back to the caller.
                    return instanceManager.registerFrame(givenSession,
                            cachedRowTable.getName(), cachedRowTable);
                }));
    }
}
