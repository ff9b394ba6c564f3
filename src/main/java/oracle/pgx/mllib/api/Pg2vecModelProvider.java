package oracle.pgx.mllib.api;

import oracle.pgx.common.util.Plugins;
import oracle.pgx.config.mllib.Pg2vecModelConfig;

/**
 * Plug-in making Pg2vec models, listed under META-INF/services.
 */
public interface Pg2vecModelProvider extends Plugins.Versioned {

  /** A new untrained model; config is null for a model that a loaded one replaces. */
  Pg2vecModel getModel(Pg2vecModelConfig config);

  Pg2vecModelSerializer getSerializer();
}
