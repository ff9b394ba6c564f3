/*
 * Fills one GraphPropertyConfig through chained setters that write its package-private fields
 * directly, either step by step or in a single buildGraphPropertyConfig call that takes a lambda.
 * The builder owns one instance, and build returns that same object, so a setter called after
 * build still changes the config already handed out.
 */
package oracle.pgx.config;

import java.util.function.Consumer;

import oracle.pgx.common.types.PropertyType;

/**
 * Builds a {@link GraphPropertyConfig}.
 */
public final class GraphPropertyConfigBuilder {

    private final GraphPropertyConfig config = new GraphPropertyConfig();

    public static GraphPropertyConfig buildGraphPropertyConfig(Consumer<GraphPropertyConfigBuilder> settings) {
        GraphPropertyConfigBuilder builder = new GraphPropertyConfigBuilder();
        // The lambda runs before build, so every setting it makes is in the result; fields it
        // leaves alone keep their Java defaults, which are null and a dimension of 0.
        settings.accept(builder);
        return builder.build();
    }

    public GraphPropertyConfigBuilder setName(String name) {
        config.name = name;
        return this;
    }

    public GraphPropertyConfigBuilder setType(PropertyType type) {
        config.type = type;
        return this;
    }

    public GraphPropertyConfigBuilder setDefault(Object defaultValue) {
        config.defaultValue = defaultValue;
        return this;
    }

    public GraphPropertyConfigBuilder setDimension(int dimension) {
        config.dimension = dimension;
        return this;
    }

    public GraphPropertyConfig build() {
        return config;
    }
}
