/*
 * Checks that a graph config file is loaded into a FileGraphConfig. The name comes from the file
 * name, relative URIs are resolved against the file's directory, typed vertex properties and
 * loading options are read, and two loads compare equal by value. JSON with an unknown key or a
 * value of the wrong type is refused with an IOException.
 */
package oracle.pgx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.pgx.common.types.PropertyType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphConfigFactoryTest {

    private static final String JSON = "{\"format\": \"csv\", \"vertex_uris\": [\"data/v.csv\"],"
            + " \"edge_uris\": [\"data/e.csv\"], \"vertex_props\": [{\"name\": \"rank\", \"type\": \"double\","
            + " \"default\": 0.5}], \"loading\": {\"load_edge_label\": true}}";

    @Test
    void fileConfigResolvesPathsAndComparesByValue(@TempDir Path dir) throws IOException {
        // The name asserted below is this file name without its .json extension.
        Path file = Files.writeString(dir.resolve("mygraph.json"), JSON);
        FileGraphConfig config = (FileGraphConfig) GraphConfigFactory.forAnyFormat().fromPath(file.toString());
        assertEquals("mygraph", config.getName());
        // The relative "data/v.csv" is resolved against the directory that holds the config file.
        assertEquals(List.of(dir.resolve("data/v.csv").toString()), config.getVertexUris());
        assertEquals(PropertyType.DOUBLE, config.getVertexProps().get(0).getType());
        assertEquals(0.5, config.getVertexProps().get(0).getDefault());
        assertEquals(true, config.getLoading().isLoadEdgeLabel());
        GraphConfig again = GraphConfigFactory.forAnyFormat().fromPath(file.toString());
        // A second load builds a separate object that must be equal and have the same hash code.
        assertEquals(config, again);
        assertEquals(config.hashCode(), again.hashCode());
    }

    @Test
    void unknownKeyOrWrongTypeIsRefused() {
        // "vertex_file" is not a known key, and "separator" is given a number; both are refused.
        assertThrows(IOException.class, () -> GraphConfigFactory.forAnyFormat().fromJson("{\"vertex_file\": \"v\"}"));
        assertThrows(IOException.class, () -> GraphConfigFactory.forAnyFormat().fromJson("{\"separator\": 1}"));
    }
}
