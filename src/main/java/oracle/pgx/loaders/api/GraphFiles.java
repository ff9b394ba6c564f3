/*
 * Maps graph configs to table layouts and reads those tables into a graph with properties. A file
 * config yields one vertex layout and one edge layout, and a relational config yields one layout
 * per table. load reads every table's rows whole and gives each vertex key an id. It then resolves
 * each edge row's two keys to vertex ids and builds the topology. Properties and labels come only
 * after that, because vertex- and edge-valued columns are turned into ids through the finished
 * graph. Throughout, the t-th layout, the t-th row list and the t-th table of the built graph are
 * matched by index.
 */
package oracle.pgx.loaders.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.loaders.text.DelimitedText;
import oracle.pgx.loaders.text.DelimitedText.Row;
import oracle.pgx.loaders.text.TableLayout;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * The table files of graph configs, and graphs built from them. A file graph config has the
 * vertex table "V" and the edge table "E" (an edge list has no vertex files: its vertices are the
 * edges' ends, in order of appearance); a relational config has its vertex and edge tables.
 */
final class GraphFiles {

    private GraphFiles() {
    }

    /**
     * Only file configs pass, so a relational config is refused here like any other format.
     */
    static FileGraphConfig fileConfig(GraphConfig config) {
        if (config instanceof FileGraphConfig) {
            return (FileGraphConfig) config;
        }
        throw new IllegalArgumentException("graphs of format " + config.getFormat() + " cannot be read or written");
    }

    static List<TableLayout> vertexLayouts(GraphConfig config) {
        // This flag only decides whether properties() builds the property columns. Labels are
        // governed separately by the layout's label flag.
        boolean loadProperties = !config.skipVertexLoading();
        if (config instanceof RelationalGraphConfig) {
            return ((RelationalGraphConfig) config).getVertexTables().stream()
                    .map(table -> vertexLayout(table, loadProperties)).collect(Collectors.toList());
        }
        FileGraphConfig file = fileConfig(config);
        // An edge list gets a vertex layout with no files. load takes that as the sign to collect
        // the vertex keys from the edge endpoints.
        List<String> uris = file.getFormat() == Format.EDGE_LIST ? List.of() : file.getVertexUris();
        return List.of(TableLayout.vertices(GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME, uris, file.getSeparator(),
                file.isHeader(), file.getVertexIdType(), file.getVertexProps(), loadProperties,
                file.getLoading().isLoadVertexLabels()));
    }

    static List<TableLayout> edgeLayouts(GraphConfig config) {
        boolean loadProperties = !config.skipEdgeLoading();
        if (config instanceof RelationalGraphConfig) {
            RelationalGraphConfig relational = (RelationalGraphConfig) config;
            return relational.getEdgeTables().stream()
                    .map(table -> edgeLayout(table, keyType(relational, table.getSourceVertexTable()),
                            keyType(relational, table.getDestinationVertexTable()), loadProperties))
                    .collect(Collectors.toList());
        }
        FileGraphConfig file = fileConfig(config);
        // In an edge list the single config uri is the edge file. Both endpoints refer to the
        // default vertex table and use the config's vertex id type.
        List<String> uris = file.getFormat() == Format.EDGE_LIST ? List.of(file.getUri()) : file.getEdgeUris();
        String v = GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME;
        return List.of(TableLayout.edges(GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME, uris, file.getSeparator(),
                file.isHeader(), v, file.getVertexIdType(), v, file.getVertexIdType(), file.getEdgeProps(), loadProperties,
                file.getLoading().isLoadEdgeLabel()));
    }

    static TableLayout vertexLayout(GraphTableConfig table, boolean loadProperties) {
        // A relational table always has exactly one file and always asks for labels.
        return TableLayout.vertices(table.getName(), List.of(table.getUri()), table.getSeparator(), table.isHeader(),
                table.getIdType(), table.getProps(), loadProperties, true);
    }

    static TableLayout edgeLayout(GraphTableConfig table, IdType sourceKeyType, IdType destinationKeyType,
            boolean loadProperties) {
        return TableLayout.edges(table.getName(), List.of(table.getUri()), table.getSeparator(), table.isHeader(),
                table.getSourceVertexTable(), sourceKeyType, table.getDestinationVertexTable(), destinationKeyType,
                table.getProps(), loadProperties, true);
    }

    private static IdType keyType(RelationalGraphConfig config, String vertexTable) {
        // This is a linear search, and the first vertex table with a matching name wins.
        return config.getVertexTables().stream().filter(table -> table.getName().equals(vertexTable)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no vertex table " + vertexTable)).getIdType();
    }

    /** All files of the tables. */
    static List<String> uris(List<TableLayout> vertexTables, List<TableLayout> edgeTables) {
        List<String> uris = new ArrayList<>();
        // Vertex files come before edge files, each group in table order.
        vertexTables.forEach(table -> uris.addAll(table.uris));
        edgeTables.forEach(table -> uris.addAll(table.uris));
        return uris;
    }

    /** Reads the tables and builds a directed, semi-sorted graph of them. */
    @SuppressWarnings("unchecked")
    static GmGraphWithProperties load(DataStructureFactory factory, List<TableLayout> vertexTables,
            List<TableLayout> edgeTables) throws LoaderException {
        // Every table is read in full before anything is built, because an edge list's vertex keys
        // can only be taken from the edge rows.
        List<List<Row>> vertexRows = new ArrayList<>();
        for (TableLayout table : vertexTables) {
            vertexRows.add(DelimitedText.read(table));
        }
        List<List<Row>> edgeRows = new ArrayList<>();
        for (TableLayout table : edgeTables) {
            edgeRows.add(DelimitedText.read(table));
        }

        GmGraph.Builder builder = new GmGraph.Builder(factory, true);
        List<VertexKeyMapping> keys = new ArrayList<>();
        for (int t = 0; t < vertexTables.size(); t++) {
            TableLayout table = vertexTables.get(t);
            // A vertex table without files takes its keys from the edges: edge rows (a,b) and
            // (b,c) give the keys a, b, c in that order. A table with files uses its first column
            // and refuses duplicates.
            Object[] tableKeys = table.uris.isEmpty() ? endpointKeys(table.name, edgeTables, edgeRows) : keys(vertexRows.get(t));
            keys.add(VertexKeyMapping.of(table.keyType, tableKeys));
            builder.addVertexTable(table.name, keys.get(t));
        }
        for (int t = 0; t < edgeTables.size(); t++) {
            TableLayout table = edgeTables.get(t);
            // indexOf throws LoaderException when the edge table names a vertex table that does
            // not exist.
            int source = indexOf(vertexTables, table.source, table.name);
            int destination = indexOf(vertexTables, table.destination, table.name);
            List<Row> rows = edgeRows.get(t);
            int[] src = new int[rows.size()];
            int[] dst = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // Column 0 holds the source key and column 1 the destination key. Each key is
                // looked up in the mapping of the vertex table it belongs to.
                src[i] = vertexIndex(keys.get(source), rows.get(i), 0);
                dst[i] = vertexIndex(keys.get(destination), rows.get(i), 1);
            }
            builder.addEdgeTable(table.name, source, destination, src, dst, null);
        }
        GmGraph graph = builder.build();

        // Converts cells of vertex- or edge-valued columns to ids. Any type other than VERTEX is
        // treated as an edge, and text that matches nothing becomes null. It reads the built
        // graph, so it can only exist after build().
        BiFunction<PropertyType, Object, Object> toId =
                (type, value) -> type == PropertyType.VERTEX ? (Object) vertexId(graph, (String) value) : edgeId(graph, (String) value);
        Map<String, GmVertexTableWithProperties> vertexTablesWithProperties = new LinkedHashMap<>();
        for (int t = 0; t < vertexTables.size(); t++) {
            TableLayout table = vertexTables.get(t);
            GmVertexTable vertexTable = graph.getVertexTables().get(t);
            List<Row> rows = vertexRows.get(t);
            long n = vertexTable.numVertices();
            // Column 1 of a vertex table holds the labels, read as a set property over the n
            // vertices.
            GmSetProperty<String> labels = table.loadLabels ? (GmSetProperty<String>) DelimitedText.toProperty(factory, graph,
                    table.columns.get(1), n, rows, 1, null, toId) : null;
            vertexTablesWithProperties.put(table.name,
                    new GmVertexTableWithProperties(vertexTable, properties(factory, graph, table, n, rows, null, toId), labels));
        }
        Map<String, GmEdgeTableWithProperties> edgeTablesWithProperties = new LinkedHashMap<>();
        for (int t = 0; t < edgeTables.size(); t++) {
            TableLayout table = edgeTables.get(t);
            GmEdgeTable edgeTable = graph.getEdgeTables().get(t);
            List<Row> rows = edgeRows.get(t);
            // The builder's edge indices for table t are passed on. Edge values are then placed
            // through them rather than in plain row order.
            long[] index = builder.getEdgeIndices(t);
            long m = edgeTable.numEdges();
            // Column 2 of an edge table, after the two keys, holds the edge label.
            GmStringProperty label = table.loadLabels ? (GmStringProperty) DelimitedText.toProperty(factory, graph,
                    table.columns.get(2), m, rows, 2, index, toId) : null;
            // The endpoint tables are found by name in the map filled above. This is why vertex
            // tables are built before edge tables.
            edgeTablesWithProperties.put(table.name, new GmEdgeTableWithProperties(
                    vertexTablesWithProperties.get(table.source), vertexTablesWithProperties.get(table.destination), edgeTable,
                    properties(factory, graph, table, m, rows, index, toId), label));
        }
        return new GmGraphWithProperties(factory, graph, vertexTablesWithProperties, edgeTablesWithProperties);
    }

    private static PropertyMap properties(DataStructureFactory factory, GmGraph graph, TableLayout table, long size,
            List<Row> rows, long[] index, BiFunction<PropertyType, Object, Object> toId) throws LoaderException {
        PropertyMap properties = new PropertyMap();
        if (table.loadProperties) {
            // Columns before table.lead hold keys and labels. Each column from there on becomes a
            // property named after its column.
            for (int c = table.lead; c < table.columns.size(); c++) {
                properties.put(table.columns.get(c).getName(),
                        DelimitedText.toProperty(factory, graph, table.columns.get(c), size, rows, c, index, toId));
            }
        }
        return properties;
    }

    /**
     * Keys are the parsed values of column 0. A repeated key throws with that row's location.
     */
    private static Object[] keys(List<Row> rows) throws LoaderException {
        Object[] keys = new Object[rows.size()];
        Set<Object> seen = new HashSet<>();
        for (int i = 0; i < keys.length; i++) {
            keys[i] = rows.get(i).values[0];
            if (!seen.add(keys[i])) {
                throw rows.get(i).error("duplicate vertex key " + keys[i]);
            }
        }
        return keys;
    }

    /** The keys of the ends of the edges that start or end in the vertex table, in order of appearance. */
    private static Object[] endpointKeys(String vertexTable, List<TableLayout> edgeTables, List<List<Row>> edgeRows) {
        // The LinkedHashSet keeps each key at its first appearance and drops repeats. An edge
        // table whose source and destination are both this table adds both of its ends.
        Set<Object> keys = new LinkedHashSet<>();
        for (int t = 0; t < edgeTables.size(); t++) {
            for (Row row : edgeRows.get(t)) {
                if (vertexTable.equals(edgeTables.get(t).source)) {
                    keys.add(row.values[0]);
                }
                if (vertexTable.equals(edgeTables.get(t).destination)) {
                    keys.add(row.values[1]);
                }
            }
        }
        return keys.toArray();
    }

    private static int indexOf(List<TableLayout> vertexTables, String name, String edgeTable) throws LoaderException {
        for (int t = 0; t < vertexTables.size(); t++) {
            if (vertexTables.get(t).name.equals(name)) {
                return t;
            }
        }
        throw new LoaderException("edge table " + edgeTable + " names no known vertex table: " + name);
    }

    private static int vertexIndex(VertexKeyMapping keys, Row row, int c) throws LoaderException {
        int index = keys.getVertexId(row.values[c]);
        // A negative id means the mapping has no such key. The error names the endpoint and the
        // offending key.
        if (index < 0) {
            throw row.error("unknown " + (c == 0 ? "source" : "destination") + " vertex key " + row.values[c]);
        }
        return index;
    }

    /** Id of the vertex with the given key in the first vertex table that has it, or null. */
    private static Integer vertexId(GmGraph graph, String key) {
        // Each vertex table is tried in order. For any key type other than STRING the text must
        // parse as a long, otherwise that table is skipped: "x" can only match a STRING-keyed
        // table.
        for (GmVertexTable table : graph.getVertexTables()) {
            Object typedKey = key;
            if (table.getEntityKeyType() != IdType.STRING) {
                try {
                    typedKey = Long.valueOf(key);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            int id = table.keyToId(typedKey);
            if (id >= 0) {
                return id;
            }
        }
        return null;
    }

    /** The edge id, or null if the graph has no such edge. */
    static Long edgeId(GmGraph graph, String id) {
        try {
            long e = Long.parseLong(id);
            // The text is taken as the edge id itself and must lie in [0, numEdges). With 10
            // edges, "9" gives 9, while "10", "-1" or "e9" give null.
            return e >= 0 && e < graph.numEdges() ? e : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
