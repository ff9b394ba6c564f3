package oracle.pgx.mllib.api;

import oracle.pgx.common.util.Plugins;
import oracle.pgx.config.mllib.DeepWalkModelConfig;

/**
 * Plug-in making DeepWalk models, listed under META-INF/services.
 */
public interface DeepWalkModelProvider extends Plugins.Versioned {

  /** A new untrained model; config is null for a model that a loaded one replaces. */
  DeepWalkModel getModel(DeepWalkModelConfig config);

  DeepWalkModelSerializer getSerializer();
}
