/*
 * Chooses IO helpers by config class and builds a graph config from the header lines of graph
 * files. findFacade accepts file and relational configs, but findStorer goes through
 * GraphFiles.fileConfig and therefore accepts only file configs. describeGraph fills a JSON object
 * field by field and hands it to the config factory. Any IOException or runtime failure after the
 * edge header is read becomes a LoaderException naming the edge file.
 */
package oracle.pgx.loaders.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.loaders.text.Column;
import oracle.pgx.loaders.text.DelimitedText;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds the loader facade and storer of a graph config, and describes graphs from their files.
 * Graphs are kept in delimited text files (see {@link oracle.pgx.loaders.text.TableLayout}).
 */
public final class GraphIo {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private GraphIo() {
    }

    public static LoaderFacade findFacade(GraphConfig config) {
        if (config instanceof FileGraphConfig || config instanceof RelationalGraphConfig) {
            // Both config kinds share the one facade instance, and with it one map of delta
            // updaters.
            return LoaderFacade.INSTANCE;
        }
        throw new IllegalArgumentException("graphs of format " + config.getFormat() + " cannot be read or written");
    }

    public static Storer findStorer(TaskContext origin, GraphConfig config) {
        return new Storer(GraphFiles.fileConfig(config));
    }

    /**
     * The config of the graph whose files are at the location, from their header lines: the key
     * type and vertex properties from the vertex file, the edge properties from the edge file. The
     * graph is named after the edge file.
     */
    public static GraphConfig describeGraph(GraphLocation location) throws LoaderException {
        String separator = location.getSeparator();
        String[] edgeHeader = DelimitedText.readHeader(location.getEdgeUri(), separator);
        ObjectNode json = MAPPER.createObjectNode();
        json.put("name", FilenameUtils.getBaseName(location.getEdgeUri()));
        json.put("separator", separator);
        json.put("header", true);
        try {
            // Without a vertex file the graph is an edge list. Its key type is then taken from the
            // first edge column, the source key.
            if (location.getVertexUri() == null) {
                json.put("format", Format.EDGE_LIST.name());
                json.put("uri", location.getEdgeUri());
                json.put("vertex_id_type", Column.fromHeader(edgeHeader[0]).getType().name());
            } else {
                String[] vertexHeader = DelimitedText.readHeader(location.getVertexUri(), separator);
                json.put("format", Format.CSV.name());
                json.putArray("vertex_uris").add(location.getVertexUri());
                json.putArray("edge_uris").add(location.getEdgeUri());
                json.put("vertex_id_type", Column.fromHeader(vertexHeader[0]).getType().name());
                // Vertex properties start at column 2, after the key and label columns.
                addProperties(json.putArray("vertex_props"), vertexHeader, 2);
            }
            // Edge properties start at column 3, after the source key, destination key and label
            // columns.
            addProperties(json.putArray("edge_props"), edgeHeader, 3);
            // Vertex labels are loaded only when a vertex file exists, while the edge label is
            // always loaded.
            json.putObject("loading").put("load_vertex_labels", location.getVertexUri() != null)
                    .put("load_edge_label", true);
            return GraphConfigFactory.forAnyFormat().fromJson(json.toString());
        } catch (IOException | RuntimeException e) {
            throw new LoaderException("cannot describe the graph at " + location.getEdgeUri() + ": " + e.getMessage(), e);
        }
    }

    private static void addProperties(ArrayNode props, String[] header, int first) {
        // Each header cell from first on gives a column's name, type and dimension. A header no
        // longer than first adds no properties.
        for (int c = first; c < header.length; c++) {
            Column column = Column.fromHeader(header[c]);
            props.addObject().put("name", column.getName()).put("type", column.getType().name())
                    .put("dimension", column.getDimension());
        }
    }
}
