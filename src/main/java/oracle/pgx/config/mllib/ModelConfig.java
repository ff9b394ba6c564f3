/*
 * Holds the training settings shared by the walk-based embedding models as boxed values with plain
 * getters and setters and no checks. Every field starts null, so a caller can tell an unset value
 * from a given one. What null means for training is decided by the code that reads these values.
 * Subclasses add their own settings on top.
 */
package oracle.pgx.config.mllib;

/**
 * Training settings shared by the walk-based embedding models: the random walks and the network trained on them.
 */
public abstract class ModelConfig {

    /**
     * Every field is boxed and unchecked: zero, negative values and null are stored exactly as
     * given.
     */
    private Integer walkLength;
    private Integer walksPerVertex;
    private Integer minWordFrequency;
    private Integer batchSize;
    private Integer numEpochs;
    private Integer layerSize;
    /**
     * learningRate and minLearningRate are stored independently; nothing here keeps the minimum at
     * or below the starting rate.
     */
    private Double learningRate;
    private Double minLearningRate;
    private Integer windowSize;
    private Double loss;
    /**
     * Stored with no range check, so a value outside 0 to 1 is kept as given.
     */
    private Double validationFraction;
    private String walkPropertyName;

    public Integer getWalkLength() {
        return walkLength;
    }

    /**
     * Like every setter here, this stores the value as passed with no validation, and passing null
     * sets the field back to unset.
     */
    public void setWalkLength(Integer walkLength) {
        this.walkLength = walkLength;
    }

    public Integer getWalksPerVertex() {
        return walksPerVertex;
    }

    public void setWalksPerVertex(Integer walksPerVertex) {
        this.walksPerVertex = walksPerVertex;
    }

    public Integer getMinWordFrequency() {
        return minWordFrequency;
    }

    public void setMinWordFrequency(Integer minWordFrequency) {
        this.minWordFrequency = minWordFrequency;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public Integer getNumEpochs() {
        return numEpochs;
    }

    public void setNumEpochs(Integer numEpochs) {
        this.numEpochs = numEpochs;
    }

    public Integer getLayerSize() {
        return layerSize;
    }

    public void setLayerSize(Integer layerSize) {
        this.layerSize = layerSize;
    }

    public Double getLearningRate() {
        return learningRate;
    }

    public void setLearningRate(Double learningRate) {
        this.learningRate = learningRate;
    }

    public Double getMinLearningRate() {
        return minLearningRate;
    }

    public void setMinLearningRate(Double minLearningRate) {
        this.minLearningRate = minLearningRate;
    }

    public Integer getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(Integer windowSize) {
        this.windowSize = windowSize;
    }

    public Double getLoss() {
        return loss;
    }

    public void setLoss(Double loss) {
        this.loss = loss;
    }

    public Double getValidationFraction() {
        return validationFraction;
    }

    public void setValidationFraction(Double validationFraction) {
        this.validationFraction = validationFraction;
    }

    public String getWalkPropertyName() {
        return walkPropertyName;
    }

    public void setWalkPropertyName(String walkPropertyName) {
        this.walkPropertyName = walkPropertyName;
    }
}
