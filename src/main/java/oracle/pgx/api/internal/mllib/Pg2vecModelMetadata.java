/*
 * Holds the Pg2vec-specific settings of a model as plain fields on top of the base model metadata.
 * The no-argument constructor and the getter/setter pairs let callers fill it one field at a time.
 * The copy constructor registers the same settings under another model name.
 */
package oracle.pgx.api.internal.mllib;

import java.util.List;

/**
 * Settings of a Pg2vec model registered in a session, under its model name.
 */
public class Pg2vecModelMetadata extends ModelMetadata {

    private List<String> vertexPropertyNames;
    private String graphLetIdPropertyName;
    private String graphIdPropertyType;
    /**
     * This is a Boolean, not a boolean, so it is null until set, which differs from false; the
     * getter returns that null as it is.
     */
    private Boolean useGraphletSize;
    private String graphletSizePropertyName;

    public Pg2vecModelMetadata() {
    }

    /**
     * Copies the settings of the given metadata under a new model name.
     */
    public Pg2vecModelMetadata(String modelName, Pg2vecModelMetadata other) {
        // The new name and the source go to the base constructor first. Then the subclass fields
        // are read straight from other, so other must not be null.
        super(modelName, other);
        // The list reference is shared, not copied, so changing the list's contents through either
        // object shows in both.
        this.vertexPropertyNames = other.vertexPropertyNames;
        this.graphLetIdPropertyName = other.graphLetIdPropertyName;
        this.graphIdPropertyType = other.graphIdPropertyType;
        this.useGraphletSize = other.useGraphletSize;
        this.graphletSizePropertyName = other.graphletSizePropertyName;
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
