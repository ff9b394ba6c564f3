/*
 * Shared, mutable settings of a walk-based embedding model under a model name, each in a boxed
 * field that stays null until set, so an unset setting differs from zero. Subclasses either start
 * from the no-argument constructor and fill settings through setters, or copy another instance
 * under a new name through the protected copy constructor, which they must extend to copy their
 * own fields, as DeepWalkModelMetadata does.
 */
package oracle.pgx.api.internal.mllib;

/**
 * Settings shared by the walk-based embedding models registered in a session, under their model name.
 */
public abstract class ModelMetadata {

    /**
     * The only field the copy constructor does not take from the other instance; the name passed
     * in replaces it.
     */
    private String modelName;
    private Integer walkLength;
    private Integer walksPerVertex;
    private Integer minWordFrequency;
    private Integer batchSize;
    private Integer numEpochs;
    private Integer layerSize;
    private Double learningRate;
    private Double minLearningRate;
    private Integer windowSize;
    private Double loss;
    private Double validationFraction;
    private String walkPropertyName;

    /**
     * Leaves every setting null; DeepWalkModelMetadata's no-argument constructor reaches this one
     * implicitly.
     */
    protected ModelMetadata() {
    }

    /**
     * Copies the shared settings of the given metadata under a new model name.
     */
    protected ModelMetadata(String modelName, ModelMetadata other) {
        // Copies are shallow, but every copied field is an immutable boxed number or a String, so
        // copy and original share no mutable state.
        this.modelName = modelName;
        // other must not be null; this first read of it throws NullPointerException otherwise.
        this.walkLength = other.walkLength;
        this.walksPerVertex = other.walksPerVertex;
        this.minWordFrequency = other.minWordFrequency;
        this.batchSize = other.batchSize;
        this.numEpochs = other.numEpochs;
        this.layerSize = other.layerSize;
        this.learningRate = other.learningRate;
        this.minLearningRate = other.minLearningRate;
        this.windowSize = other.windowSize;
        this.loss = other.loss;
        this.validationFraction = other.validationFraction;
        // A new field needs a line here as well, or copies leave it null.
        this.walkPropertyName = other.walkPropertyName;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Renaming in place affects every holder of this instance; the copy constructor gives a
     * renamed copy instead.
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Integer getWalkLength() {
        return walkLength;
    }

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
