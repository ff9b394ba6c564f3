package oracle.pgx.api.internal.mllib;

/**
 * Settings of a DeepWalk model registered in a session, under its model name.
 */
public class DeepWalkModelMetadata extends ModelMetadata {

    private Double sampleRate;
    private Integer negativeSample;
    private String vertexIdPropertyType;

    public DeepWalkModelMetadata() {
    }

    /**
     * Copies the settings of the given metadata under a new model name.
     */
    public DeepWalkModelMetadata(String modelName, DeepWalkModelMetadata other) {
        super(modelName, other);
        this.sampleRate = other.sampleRate;
        this.negativeSample = other.negativeSample;
        this.vertexIdPropertyType = other.vertexIdPropertyType;
    }

    public Double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public Integer getNegativeSample() {
        return negativeSample;
    }

    public void setNegativeSample(Integer negativeSample) {
        this.negativeSample = negativeSample;
    }

    public String getVertexIdPropertyType() {
        return vertexIdPropertyType;
    }

    public void setVertexIdPropertyType(String vertexIdPropertyType) {
        this.vertexIdPropertyType = vertexIdPropertyType;
    }
}
