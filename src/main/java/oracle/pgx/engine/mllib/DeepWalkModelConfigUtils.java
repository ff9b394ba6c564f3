/*
 * Converts DeepWalk settings between the metadata form and the config form by copying the same
 * fifteen fields one by one, in each direction.
 */
package oracle.pgx.engine.mllib;

import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.config.mllib.DeepWalkModelConfig;

/**
 * Utility methods to convert between {@link oracle.pgx.api.internal.mllib.DeepWalkModelMetadata} and
 * {@link oracle.pgx.config.mllib.DeepWalkModelConfig}.
 */
public class DeepWalkModelConfigUtils {
    /**
     * Holds static helpers only; the private constructor blocks instantiation.
     */
    private DeepWalkModelConfigUtils() { }

    public static DeepWalkModelConfig fromDeepWalkModelMetadata(DeepWalkModelMetadata modelMetadata) {
        // A null input yields null rather than an empty config, so callers must handle a null
        // result.
        if (modelMetadata == null) {
            return null;
        }

        // Only the fields copied below carry over; every other setting keeps whatever the
        // no-argument constructor gives it.
        DeepWalkModelConfig modelConfig = new DeepWalkModelConfig();

        modelConfig.setWalkLength(modelMetadata.getWalkLength());
        modelConfig.setWalksPerVertex(modelMetadata.getWalksPerVertex());
        modelConfig.setSampleRate(modelMetadata.getSampleRate());
        modelConfig.setNegativeSample(modelMetadata.getNegativeSample());
        modelConfig.setMinWordFrequency(modelMetadata.getMinWordFrequency());
        modelConfig.setBatchSize(modelMetadata.getBatchSize());
        modelConfig.setNumEpochs(modelMetadata.getNumEpochs());
        modelConfig.setLayerSize(modelMetadata.getLayerSize());
        modelConfig.setLearningRate(modelMetadata.getLearningRate());
        modelConfig.setMinLearningRate(modelMetadata.getMinLearningRate());
        modelConfig.setWindowSize(modelMetadata.getWindowSize());
        modelConfig.setLoss(modelMetadata.getLoss());
        modelConfig.setValidationFraction(modelMetadata.getValidationFraction());

        // The walk property name and the vertex id property type are copied along with the
        // training hyperparameters.
        modelConfig.setWalkPropertyName(modelMetadata.getWalkPropertyName());
        modelConfig.setVertexIdPropertyType(modelMetadata.getVertexIdPropertyType());

        return modelConfig;
    }

    /**
     * Mirror of fromDeepWalkModelMetadata. A field added to one method must be added to the other
     * as well, or it is lost on a metadata-to-config-to-metadata round trip.
     */
    public static DeepWalkModelMetadata toDeepWalkModelMetadata(DeepWalkModelConfig modelConfig) {
        // Null maps to null here too, matching the other direction.
        if (modelConfig == null) {
            return null;
        }

        DeepWalkModelMetadata modelMetadata = new DeepWalkModelMetadata();

        modelMetadata.setWalkLength(modelConfig.getWalkLength());
        modelMetadata.setWalksPerVertex(modelConfig.getWalksPerVertex());
        modelMetadata.setSampleRate(modelConfig.getSampleRate());
        modelMetadata.setNegativeSample(modelConfig.getNegativeSample());
        modelMetadata.setMinWordFrequency(modelConfig.getMinWordFrequency());
        modelMetadata.setBatchSize(modelConfig.getBatchSize());
        modelMetadata.setNumEpochs(modelConfig.getNumEpochs());
        modelMetadata.setLayerSize(modelConfig.getLayerSize());
        modelMetadata.setLearningRate(modelConfig.getLearningRate());
        modelMetadata.setMinLearningRate(modelConfig.getMinLearningRate());
        modelMetadata.setWindowSize(modelConfig.getWindowSize());
        modelMetadata.setLoss(modelConfig.getLoss());
        modelMetadata.setValidationFraction(modelConfig.getValidationFraction());

        modelMetadata.setWalkPropertyName(modelConfig.getWalkPropertyName());
        modelMetadata.setVertexIdPropertyType(modelConfig.getVertexIdPropertyType());

        return modelMetadata;
    }
}
