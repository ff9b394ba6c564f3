package oracle.pgx.config.mllib;

/**
 * Training settings of a DeepWalk model: random walks over the graph and the word2vec network trained on them.
 */
public class DeepWalkModelConfig extends ModelConfig {

    private Double sampleRate;
    private Integer negativeSample;
    private String vertexIdPropertyType;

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
