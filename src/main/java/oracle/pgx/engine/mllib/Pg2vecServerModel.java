/*
 * Wraps a Pg2vec model from a plugin provider so that training, vector inference, similarity
 * search and vector fetches run as tasks on the server queue under the owning session's id. Every
 * task reads the model field when it runs. Tasks that need a graph build it through MlLibUtils,
 * which pins the graph and its cached properties. Row results are wrapped in a cached row table
 * under a fixed frame name per operation. The provider is resolved once per class load and also
 * supplies the serializer used to save and load models by path through the virtual file manager.
 */
package oracle.pgx.engine.mllib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.CachedRowTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.mllib.api.Pg2vecModel;
import oracle.pgx.mllib.api.Pg2vecModelProvider;
import oracle.pgx.mllib.api.Pg2vecModelSerializer;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.vfs.VirtualFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pg2vecServerModel implements MlServerModel<Pg2vecModel> {
  private static final Logger LOG = LoggerFactory.getLogger(Pg2vecServerModel.class);
  private static final VirtualFileManager VFM = VirtualFileManager.getInstance();

  /**
   * Takes the first provider the loader yields. When none is found, the IllegalStateException is
   * thrown while the static field below is initialised, so the first use of this class fails with
   * an ExceptionInInitializerError.
   */
  private static Pg2vecModelProvider getPg2VecProvider() {
    ServiceLoader<Pg2vecModelProvider> providers = (ServiceLoader<Pg2vecModelProvider>) MlServerModel
        .initMlModelProviders(Pg2vecModelProvider.class);
    Iterator<Pg2vecModelProvider> providerIterator = providers.iterator();
    if (providerIterator.hasNext()) {
      return providerIterator.next();
    }
    throw new IllegalStateException(ErrorMessages.getMessage("ML_PROVIDER_NOT_FOUND", "Pg2vec"));
  }

  private static final Pg2vecModelProvider PG2_VEC_MODEL_PROVIDER = getPg2VecProvider();
  private final Session session;
  private final Pg2vecModelMetadata modelMetadata;
  private final InstanceManager instanceManager;
  /**
   * Not final, because setModel may replace it. Tasks already queued use whichever model is set at
   * the moment they run, not the one set when they were enqueued.
   */
  private Pg2vecModel model;

  public Pg2vecServerModel(Session session, InstanceManager instanceManager, Pg2vecModelMetadata modelMetadata) {
    // The metadata is converted to a provider config to build the initial model. The metadata
    // itself is kept as given, so a later setModel does not update it.
    model = PG2_VEC_MODEL_PROVIDER.getModel(Pg2vecModelConfigUtils.fromPg2vecModelMetadata(modelMetadata));
    this.modelMetadata = modelMetadata;
    this.instanceManager = instanceManager;
    this.session = session;
  }

  public Pg2vecModel getModel() {
    return model;
  }

  public void setModel(Pg2vecModel model) {
    this.model = model;
  }


  @Override
  public PgxFuture<Double> fit(String graphName) {
    // The task's session parameter shadows the field, so the graph is pinned in the session the
    // executor passes in. The future completes with the value returned by the model's fit.
    return Server.enqueue(new FunctionRequest<>(session.getId(), TaskType.FIT_ML_MODEL,
        (Session session, Request<Double> request) -> {
          LOG.info("Initiated: Train Pg2vecModel");
          return model.fit(extractGraphWithProperties(session, graphName));
        }));
  }

  /**
   * Infers vector based on graphlet's graphName
   *
   * @param graphletName name of the graph
   * @return vector of the graph
   */
  public PgxFuture<CachedRowTable> inferGraphletVector(String graphletName) {
    return Server.enqueue(new FunctionRequest<>(session.getId(), TaskType.INFER_ML_MODEL,
        (Session session, Request<CachedRowTable> request) -> {
          LOG.info("Inferring vector for {}: ", graphletName);
          String frameName = "graphletVectorFrame";
          // Row storage comes from the request's factory, while the extracted input graph keeps
          // the factory of the original graph.
          DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
          GmRowTableWithProperties rowTableWithProperties =
              model.inferGraphletVector(dataStructureFactory, extractGraphWithProperties(session, graphletName));
          return CachedRowTable.buildCachedRowTable(session, frameName, rowTableWithProperties);
        }));
  }

  /**
   * Infers vectors of all the graphlets in the given graph.
   *
   * @return vector (embedding) of all graphs
   */
  public PgxFuture<CachedRowTable> inferGraphletVectorBatched(String graphName) {
    return Server.enqueue(new FunctionRequest<>(session.getId(), TaskType.INFER_ML_MODEL,
        (Session session, Request<CachedRowTable> request) -> {
          LOG.info("Inferring vectors for graphlets in {}: ", graphName);
          String frameName = "graphletVectorBatchedFrame";
          DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
          GmRowTableWithProperties rowTableWithProperties =
              model.inferGraphletVectorBatched(dataStructureFactory, extractGraphWithProperties(session, graphName));
          return CachedRowTable.buildCachedRowTable(session, frameName, rowTableWithProperties);
        }));
  }

  /**
   * Computes similar graphlet id and their score.
   *
   * @param graphletId graphletID for which the similars are to be computed
   * @param k          the number of similars to retrieve
   * @return a table of the similar graphlets and their scores
   */
  public PgxFuture<CachedRowTable> computeSimilars(String graphletId, int k) {
    return Server.enqueue(new FunctionRequest<>(session.getId(), TaskType.INFER_ML_MODEL,
        (Session session, Request<CachedRowTable> request) -> {
          LOG.info("Computing similars for {}: ", graphletId);
          String frameName = "similarsGraphletsFrame";
          DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
          GmRowTableWithProperties rowTableWithProperties =
              model.computeSimilars(dataStructureFactory, graphletId, k);
          return CachedRowTable.buildCachedRowTable(session, frameName, rowTableWithProperties);
        }));
  }

  /**
   * Computes similar graphlet id and their score of a collection of graphlet ids.
   *
   * @param graphletIds of graphlets for which the similars are to be computed
   * @param k           the number of similars to retrieve
   * @return a table of the similar graphlets and their scores
   */
  public PgxFuture<CachedRowTable> computeSimilarsBatched(List<String> graphletIds, int k) {
    return Server.enqueue(new FunctionRequest<>(session.getId(), TaskType.INFER_ML_MODEL,
        (Session session, Request<CachedRowTable> request) -> {
          LOG.info("Computing similars for {}: ", graphletIds);
          String frameName = "similarsGraphletsBatchedFrame";
          DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
          GmRowTableWithProperties rowTableWithProperties =
              model.computeSimilarsBatched(dataStructureFactory, graphletIds, k);
          return CachedRowTable.buildCachedRowTable(session, frameName, rowTableWithProperties);
        }));

  }

  @Override
  public Pg2vecModel loadModel(String path) throws LoaderException {
    // The loaded model is returned, not installed; callers must pass it to setModel for later
    // tasks to use it. Any IOException from opening, reading or closing the stream is reported as
    // a LoaderException naming the path.
    try (InputStream inputStream = VFM.getInputStream(path)) {
      return PG2_VEC_MODEL_PROVIDER.getSerializer().load(inputStream);
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", path), e);
    }
  }

  @Override
  public void storeModel(String path) throws StorerException {
    // Writes whatever model is set at call time, synchronously on the calling thread rather than
    // as a queued task. Any IOException from opening, writing or closing is reported as a
    // StorerException naming the path.
    try (OutputStream outputStream = VFM.getOutputStream(path, true)) {
      Pg2vecModelSerializer serializer = PG2_VEC_MODEL_PROVIDER.getSerializer();
      serializer.store(outputStream, model);
    } catch (IOException e) {
      throw new StorerException(ErrorMessages.getMessage("CANNOT_WRITE_THE_MODEL", path), e);
    }
  }

  public Pg2vecModelMetadata getModelMetadata() {
    return modelMetadata;
  }

  /**
   * Fetches the trained graphlet vectors of the model.
   *
   * @return Vector(embedding)
   */
  public PgxFuture<CachedRowTable> getTrainedGraphletVectors() {
    return Server.enqueue(new FunctionRequest<>(session.getId(), TaskType.FETCH_MODEL_DATA,
        (Session session, Request<CachedRowTable> request) -> {
          LOG.info("Fetching graphlet vectors");
          String frameName = "graphletVectorsFrame";
          DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
          // Needs no graph; only the model is read.
          GmRowTableWithProperties rowTableWithProperties = model.getTrainedGraphletVectors(dataStructureFactory);
          CachedRowTable cachedRowTable = CachedRowTable.buildCachedRowTable(session, frameName, rowTableWithProperties);
          LOG.info("Fetched the graphlet vectors");
          return cachedRowTable;
        }));
  }

  /**
   * Binds this instance's manager, so the tasks pass only their own session and the graph name.
   */
  private GmGraphWithProperties extractGraphWithProperties(Session session, String graphName) {
    return MlLibUtils.extractGraphWithProperties(instanceManager, session, graphName);
  }

}
