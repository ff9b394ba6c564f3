/*
 * Adds to the shared walk and training settings the vertex property names, graphlet id property,
 * graph id type and optional graphlet-size input for a Pg2vec model. All of them are nullable
 * fields with plain accessors.
 */
package oracle.pgx.config.mllib;

import java.util.List;

/**
 * Training settings of a Pg2vec model: random walks over graphlets and the network trained on them.
 */
public class Pg2vecModelConfig extends ModelConfig {

    /**
     * The list is stored and returned as the same object, so later changes the caller makes to it
     * show up here too.
     */
    private List<String> vertexPropertyNames;
    private String graphLetIdPropertyName;
    private String graphIdPropertyType;
    /**
     * Being boxed, this flag has three states: null when unset, and true or false when given.
     * graphletSizePropertyName is a separate field and keeps its value whatever this flag holds.
     */
    private Boolean useGraphletSize;
    private String graphletSizePropertyName;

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
