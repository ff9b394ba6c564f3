package oracle.pgx.loaders.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.loaders.text.DelimitedText;
import oracle.pgx.loaders.text.TableLayout;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Stores a homogeneous graph into the files of a file graph config, in the format it is loaded
 * from: the vertices into the one vertex file, the edges, in edge id order, into the one edge file
 * (an edge list: only the edges, into its file).
 */
public final class Storer implements AutoCloseable {

    private final FileGraphConfig config;

    Storer(FileGraphConfig config) {
        this.config = config;
    }

    /**
     * Writes the graph with the properties the config names (a missing one gives empty fields).
     * Without overwrite, an existing target file is refused before anything is written.
     */
    public void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, boolean overwrite) throws StorerException {
        TableLayout vertices = GraphFiles.vertexLayouts(config).get(0);
        TableLayout edges = GraphFiles.edgeLayouts(config).get(0);
        if (edges.uris.size() != 1 || vertices.uris.size() != (config.getFormat() == Format.EDGE_LIST ? 0 : 1)) {
            throw new StorerException("a graph is stored into one vertex file and one edge file, an edge list into one file");
        }
        DelimitedText.checkTargets(GraphFiles.uris(List.of(vertices), List.of(edges)), overwrite);
        IntFunction<Object> key = graph::vertexIdToKey;

        if (!vertices.uris.isEmpty()) {
            List<LongFunction<Object>> values = new ArrayList<>();
            values.add(v -> graph.vertexIdToKey((int) v));
            values.add(DelimitedText.values(vertexLabels, key));
            for (int c = vertices.lead; c < vertices.columns.size(); c++) {
                values.add(DelimitedText.values(vertexProps.get(vertices.columns.get(c).getName()), key));
            }
            DelimitedText.write(vertices.uris.get(0), overwrite, vertices, graph.numVertices(), values);
        }

        int[] sources = new int[Math.toIntExact(graph.numEdges())];
        for (int v = 0; v < graph.numVertices(); v++) {
            for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
                sources[(int) e] = v;
            }
        }
        List<LongFunction<Object>> values = new ArrayList<>();
        values.add(e -> graph.vertexIdToKey(sources[(int) e]));
        values.add(e -> graph.vertexIdToKey(graph.nodeIdx(e)));
        values.add(inTableOrder(graph, DelimitedText.values(edgeLabel, key)));
        for (int c = edges.lead; c < edges.columns.size(); c++) {
            values.add(inTableOrder(graph, DelimitedText.values(edgeProps.get(edges.columns.get(c).getName()), key)));
        }
        DelimitedText.write(edges.uris.get(0), overwrite, edges, graph.numEdges(), values);
    }

    /** Edge properties are indexed by the edge's index in its table. */
    private static LongFunction<Object> inTableOrder(GmGraph graph, LongFunction<Object> values) {
        return e -> values.apply(graph.getEdgeIndexInTable(e));
    }

    @Override
    public void close() {
    }
}
