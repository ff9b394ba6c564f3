/*
 * Defines the server-side contract of a trainable model: it is fit on a named graph, and stored or
 * loaded by path. It also supplies a shared helper that discovers model provider plugins.
 */
package oracle.pgx.engine.mllib;

import java.util.ServiceLoader;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.Plugins;
import oracle.pgx.common.util.Versions;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MlServerModel<MlModelType> {

  Logger LOG = LoggerFactory.getLogger(MlServerModel.class);

  /**
   * Loads plugins of the given provider type and requires them to match the version of the runtime
   * graph classes. The mismatch callback throws an IllegalStateException naming the provider's
   * class, its version and the expected version.
   */
  static ServiceLoader<?> initMlModelProviders(Class mlModelProviderType) {
    String expectedVersion = Versions.getVersionOf(GmGraph.class);
    LOG.debug("Expected Version: {}", expectedVersion);
    return Plugins.loadPlugins(mlModelProviderType, expectedVersion, facade -> {
      throw new IllegalStateException(ErrorMessages
          .getMessage("VERSION_MISMATCH_ML_MODEL_PROVIDER", facade.getClass().getName(), facade.getVersion(),
              expectedVersion));
    });
  }

  PgxFuture<Double> fit(String graphName);

  MlModelType loadModel(String path) throws LoaderException;

  void storeModel(String path) throws StorerException;

}
