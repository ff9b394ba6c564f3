package oracle.pgx.api.internal.mllib;

import java.util.List;

/**
 * Settings of a Pg2vec model registered in a session, under its model name.
 */
public class Pg2vecModelMetadata {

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
    private List<String> vertexPropertyNames;
    private String graphLetIdPropertyName;
    private String graphIdPropertyType;
    private Boolean useGraphletSize;
    private String graphletSizePropertyName;

    public Pg2vecModelMetadata() {
    }

    /**
     * Copies the settings of the given metadata under a new model name.
     */
    public Pg2vecModelMetadata(String modelName, Pg2vecModelMetadata other) {
        this.modelName = modelName;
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
        this.walkPropertyName = other.walkPropertyName;
        this.vertexPropertyNames = other.vertexPropertyNames;
        this.graphLetIdPropertyName = other.graphLetIdPropertyName;
        this.graphIdPropertyType = other.graphIdPropertyType;
        this.useGraphletSize = other.useGraphletSize;
        this.graphletSizePropertyName = other.graphletSizePropertyName;
    }

    public String getModelName() {
        return modelName;
    }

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

    public List<String> getVertexPropertyNames() {
        return vertexPropertyNames;
    }

    public void setVertexPropertyNames(List<String> vertexPropertyNames) {
        this.vertexPropertyNames = vertexPropertyNames;
    }

    public String getGraphLetIdPropertyName() {
        return graphLetIdPropertyName;
    }

    public void setGraphLetIdPropertyName(String graphLetIdPropertyName) {
        this.graphLetIdPropertyName = graphLetIdPropertyName;
    }

    public String getGraphIdPropertyType() {
        return graphIdPropertyType;
    }

    public void setGraphIdPropertyType(String graphIdPropertyType) {
        this.graphIdPropertyType = graphIdPropertyType;
    }

    public Boolean getUseGraphletSize() {
        return useGraphletSize;
    }

    public void setUseGraphletSize(Boolean useGraphletSize) {
        this.useGraphletSize = useGraphletSize;
    }

    public String getGraphletSizePropertyName() {
        return graphletSizePropertyName;
    }

    public void setGraphletSizePropertyName(String graphletSizePropertyName) {
        this.graphletSizePropertyName = graphletSizePropertyName;
    }
}
