package oracle.pgx.config;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads graph configs from JSON. A config with vertex or edge tables is a {@link RelationalGraphConfig}, any other
 * one a {@link FileGraphConfig}. Relative data paths of a config read from a file are resolved against the folder of
 * that file.
 */
public final class GraphConfigFactory {

    private static final Logger LOG = LoggerFactory.getLogger(GraphConfigFactory.class);

    private static final GraphConfigFactory ANY_FORMAT = new GraphConfigFactory();

    /**
     * Configuration of the running engine, set by static injection when an engine starts. Outside strict mode,
     * unknown keys are logged and skipped; otherwise they are refused.
     */
    @Inject
    private static PgxConfig pgxConfig;

    private GraphConfigFactory() {
    }

    public static GraphConfigFactory forAnyFormat() {
        return ANY_FORMAT;
    }

    /**
     * Reads a graph config file; a config without a name is named after the file.
     */
    public GraphConfig fromPath(String path) throws IOException {
        Path file = Paths.get(path).toAbsolutePath();
        GraphConfig config = read(GraphConfig.MAPPER.readTree(file.toFile()), file.getParent());
        config.setNameIfAbsent(FilenameUtils.getBaseName(path));
        return config;
    }

    /**
     * Reads a graph config from JSON text; its relative paths stay as given.
     */
    public GraphConfig fromJson(String json) throws IOException {
        return read(GraphConfig.MAPPER.readTree(json), null);
    }

    private GraphConfig read(JsonNode json, Path dir) throws IOException {
        boolean relational = json.has("vertex_tables") || json.has("edge_tables");
        ObjectReader reader = GraphConfig.MAPPER.readerFor(relational ? RelationalGraphConfig.class : FileGraphConfig.class);
        if (pgxConfig != null && !pgxConfig.isStrictMode()) {
            reader = reader.withHandler(new DeserializationProblemHandler() {
                @Override
                public boolean handleUnknownProperty(DeserializationContext context, JsonParser parser,
                        JsonDeserializer<?> deserializer, Object bean, String key) throws IOException {
                    LOG.warn("ignoring unknown graph config key {}", key);
                    parser.skipChildren();
                    return true;
                }
            });
        }
        GraphConfig config = reader.readValue(json);
        if (config.getFormat() == Format.PG || config.getFormat() == Format.RDF) {
            throw new IllegalArgumentException("graphs in a database (format " + config.getFormat()
                    + ") cannot be read");
        }
        if (dir != null) {
            config.resolvePaths(dir);
        }
        return config;
    }
}
