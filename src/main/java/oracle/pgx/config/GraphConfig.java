package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.LogicalType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.types.IdType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A graph data source with the properties, id types and loading settings of its graph. Read from JSON by
 * {@link GraphConfigFactory}, the keys being the snake_case names of the fields; configs compare by value.
 */
public abstract class GraphConfig {

    /**
     * Reads and writes the fields of graph configs; values of the wrong type are refused.
     */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
            .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .withCoercionConfig(LogicalType.Textual, textual -> textual
                    .setCoercion(CoercionInputShape.Integer, CoercionAction.Fail)
                    .setCoercion(CoercionInputShape.Float, CoercionAction.Fail)
                    .setCoercion(CoercionInputShape.Boolean, CoercionAction.Fail))
            .build();

    private String name;
    private Format format;
    private List<GraphPropertyConfig> vertexProps = new ArrayList<>();
    private List<GraphPropertyConfig> edgeProps = new ArrayList<>();
    private IdType vertexIdType = IdType.LONG;
    private IdType edgeIdType = IdType.LONG;
    private GraphLoadingConfig loading = new GraphLoadingConfig();

    public String getName() {
        return name;
    }

    public Format getFormat() {
        return format;
    }

    public List<GraphPropertyConfig> getVertexProps() {
        return Collections.unmodifiableList(vertexProps);
    }

    public List<GraphPropertyConfig> getEdgeProps() {
        return Collections.unmodifiableList(edgeProps);
    }

    public int numNodeProperties() {
        return vertexProps.size();
    }

    public int numEdgeProperties() {
        return edgeProps.size();
    }

    public IdType getVertexIdType() {
        return vertexIdType;
    }

    public IdType getEdgeIdType() {
        return edgeIdType;
    }

    public GraphLoadingConfig getLoading() {
        return loading;
    }

    public boolean skipVertexLoading() {
        return loading.isSkipVertexLoading();
    }

    public boolean skipEdgeLoading() {
        return loading.isSkipEdgeLoading();
    }

    void setNameIfAbsent(String name) {
        if (this.name == null) {
            this.name = name;
        }
    }

    /**
     * Makes the relative data paths of this config relative to the given folder.
     */
    void resolvePaths(Path dir) {
    }

    /**
     * @return the path resolved against the folder, or the path itself if it is absolute or a URI with a scheme
     */
    static String resolvePath(Path dir, String path) {
        if (path == null || path.contains(":/") || Paths.get(path).isAbsolute()) {
            return path;
        }
        return dir.resolve(path).normalize().toString();
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * @return the config as JSON
     */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
