/*
 * Converts Pg2vec training settings between the configuration type used to build a model and the
 * metadata type kept with the server model. Each direction copies the same seventeen settings
 * field by field. The two methods mirror each other, so a setting added to only one of them is
 * silently dropped on a round trip.
 */
package oracle.pgx.engine.mllib;

import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.config.mllib.Pg2vecModelConfig;

public class Pg2vecModelConfigUtils {

  private Pg2vecModelConfigUtils() {

  }

  /**
   * A null metadata maps to null rather than to a default configuration. Values are assigned as
   * they come, with no defaulting or range checks in this method.
   */
  public static Pg2vecModelConfig fromPg2vecModelMetadata(Pg2vecModelMetadata modelMetadata) {
    if (modelMetadata == null) {
      return null;
    }
    Pg2vecModelConfig config = new Pg2vecModelConfig();
    config.setWalkLength(modelMetadata.getWalkLength());
    config.setWalksPerVertex(modelMetadata.getWalksPerVertex());
    config.setMinWordFrequency(modelMetadata.getMinWordFrequency());
    config.setBatchSize(modelMetadata.getBatchSize());
    config.setNumEpochs(modelMetadata.getNumEpochs());
    config.setLayerSize(modelMetadata.getLayerSize());
    config.setLearningRate(modelMetadata.getLearningRate());
    config.setMinLearningRate(modelMetadata.getMinLearningRate());
    config.setWindowSize(modelMetadata.getWindowSize());
    config.setVertexPropertyNames(modelMetadata.getVertexPropertyNames());
    config.setGraphLetIdPropertyName(modelMetadata.getGraphLetIdPropertyName());
    config.setGraphIdPropertyType(modelMetadata.getGraphIdPropertyType());
    config.setUseGraphletSize(modelMetadata.getUseGraphletSize());
    config.setLoss(modelMetadata.getLoss());
    config.setValidationFraction(modelMetadata.getValidationFraction());
    config.setWalkPropertyName(modelMetadata.getWalkPropertyName());
    config.setGraphletSizePropertyName(modelMetadata.getGraphletSizePropertyName());
    return config;
  }

  /**
   * Inverse of the method above, with the same rule that null in gives null out. It copies exactly
   * the same settings, so both lists must be kept in step when a setting is added or removed.
   */
  public static Pg2vecModelMetadata toPg2vecModelMetadata(Pg2vecModelConfig modelConfig) {
    if (modelConfig == null) {
      return null;
    }
    Pg2vecModelMetadata modelMetadata = new Pg2vecModelMetadata();
    modelMetadata.setWalkLength(modelConfig.getWalkLength());
    modelMetadata.setWalksPerVertex(modelConfig.getWalksPerVertex());
    modelMetadata.setMinWordFrequency(modelConfig.getMinWordFrequency());
    modelMetadata.setBatchSize(modelConfig.getBatchSize());
    modelMetadata.setNumEpochs(modelConfig.getNumEpochs());
    modelMetadata.setLayerSize(modelConfig.getLayerSize());
    modelMetadata.setLearningRate(modelConfig.getLearningRate());
    modelMetadata.setMinLearningRate(modelConfig.getMinLearningRate());
    modelMetadata.setWindowSize(modelConfig.getWindowSize());
    modelMetadata.setVertexPropertyNames(modelConfig.getVertexPropertyNames());
    modelMetadata.setGraphLetIdPropertyName(modelConfig.getGraphLetIdPropertyName());
    modelMetadata.setGraphIdPropertyType(modelConfig.getGraphIdPropertyType());
    modelMetadata.setUseGraphletSize(modelConfig.getUseGraphletSize());
    modelMetadata.setLoss(modelConfig.getLoss());
    modelMetadata.setValidationFraction(modelConfig.getValidationFraction());
    modelMetadata.setWalkPropertyName(modelConfig.getWalkPropertyName());
    modelMetadata.setGraphletSizePropertyName(modelConfig.getGraphletSizePropertyName());
    return modelMetadata;
  }

}
