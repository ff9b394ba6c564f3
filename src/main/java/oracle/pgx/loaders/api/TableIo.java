/*
 * Writes vertex tables, edge tables and frames as delimited text, and creates loaders that read
 * frames back. Each store method builds a TableLayout from the config and checks the targets
 * against overwrite before anything is written. It then makes one value function per layout
 * column, in column order, and passes them to DelimitedText.write, which writes to the layout's
 * first URI. Vertex and edge rows start with key and label columns, with the properties after
 * layout.lead; frame rows hold only properties. VERTEX properties of graph tables are written as
 * vertex keys, but in frames as raw ids, the form TableLoader parses back.
 */
package oracle.pgx.loaders.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.loaders.text.DelimitedText;
import oracle.pgx.loaders.text.TableLayout;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Reads row tables (frames) and writes vertex, edge and row tables, each into the file of its
 * table config, in the format graphs are loaded from. Without overwrite, an existing file is
 * refused.
 */
public final class TableIo {

    private TableIo() {
    }

    /**
     * Only wraps the arguments; nothing is read until loadRowTable is called on the result.
     */
    public static TableLoader findTableLoader(TaskContext origin, List<GraphBuilderListener> listeners,
            GraphTableConfig config) {
        return new TableLoader(origin, listeners, config);
    }

    public static void storeVertexTable(TaskContext origin, GraphTableConfig config, GmVertexTableWithProperties table,
            boolean overwrite) throws StorerException {
        TableLayout layout = GraphFiles.vertexLayout(config, true);
        // Every URI of the layout is checked before any value is computed, so a refused store
        // leaves all files untouched.
        DelimitedText.checkTargets(layout.uris, overwrite);
        GmVertexTable vertices = table.getVertexTable();
        List<LongFunction<Object>> values = new ArrayList<>();
        // Row i is the vertex at index i; the long row index is narrowed to int for the key
        // mapping.
        values.add(i -> vertices.getKeyMapping().getVertexKey((int) i));
        // The list must follow layout.columns exactly: key, labels, then the properties added
        // below.
        values.add(DelimitedText.values(table.getVertexLabels(), null));
        addProperties(values, layout, table.getPropertiesWithNames());
        // One row per vertex, rows 0 to numVertices - 1, all written to the first URI of the
        // layout.
        DelimitedText.write(layout.uris.get(0), overwrite, layout, vertices.numVertices(), values);
    }

    public static void storeEdgeTable(TaskContext origin, GraphTableConfig config, GmEdgeTableWithProperties table,
            boolean overwrite) throws StorerException {
        GmEdgeTable edges = table.getEdgeTable();
        TableLayout layout = GraphFiles.edgeLayout(config, edges.getSourceVertexTable().getEntityKeyType(),
                edges.getDestinationVertexTable().getEntityKeyType(), true);
        DelimitedText.checkTargets(layout.uris, overwrite);
        GmGraph graph = edges.getGraph();
        List<LongFunction<Object>> values = new ArrayList<>();
        // Edge row i is mapped to its edge id, then to its source vertex index and that vertex's
        // key; the next line does the same for the destination through nodeIdx.
        values.add(i -> graph.vertexIdToKey(graph.nodeIdxSrc(edges.getEdgeId(i))));
        values.add(i -> graph.vertexIdToKey(graph.nodeIdx(edges.getEdgeId(i))));
        values.add(DelimitedText.values(table.getEdgeLabel(), null));
        addProperties(values, layout, table.getPropertiesWithNames());
        DelimitedText.write(layout.uris.get(0), overwrite, layout, edges.numEdges(), values);
    }

    /** VERTEX and EDGE values of frames are written as ids. */
    public static void storeRowTable(TaskContext origin, GraphTableConfig config, GmRowTableWithProperties table,
            boolean overwrite) throws StorerException {
        // A frame layout has no lead columns, so column c is property c in config order.
        TableLayout layout = TableLoader.layout(config);
        DelimitedText.checkTargets(layout.uris, overwrite);
        List<LongFunction<Object>> values = new ArrayList<>();
        for (int c = 0; c < layout.columns.size(); c++) {
            // Properties are found by column name, and one that is absent gives an empty column.
            // The identity function writes VERTEX ids unchanged, matching what TableLoader reads.
            values.add(DelimitedText.values(table.getPropertiesWithNames().get(layout.columns.get(c).getName()), id -> id));
        }
        DelimitedText.write(layout.uris.get(0), overwrite, layout, table.numElements(), values);
    }

    private static void addProperties(List<LongFunction<Object>> values, TableLayout layout, PropertyMap properties) {
        // Starts at lead to skip the key and label columns already added; a property absent from
        // the map gives empty fields.
        for (int c = layout.lead; c < layout.columns.size(); c++) {
            GmProperty<?> property = properties.get(layout.columns.get(c).getName());
            values.add(DelimitedText.values(property, vertexKeys(property)));
        }
    }

    /** Keys of the vertex ids of a VERTEX property, found in the vertex tables it knows (the id if none has it). */
    private static IntFunction<Object> vertexKeys(GmProperty<?> property) {
        // The lookup runs for each value as it is written, and the first vertex table containing
        // the id wins. For example, id 7 held only by the second table gives that table's key for
        // 7. Properties that are not node properties, or have no dictionary, fall back to the id.
        return id -> {
            if (property instanceof GmNodeProperty && ((GmNodeProperty<?>) property).getTableDictionary() != null) {
                for (Object table : ((GmNodeProperty<?>) property).getTableDictionary().getTables()) {
                    if (table instanceof GmVertexTable && ((GmVertexTable) table).containsId(id)) {
                        return ((GmVertexTable) table).idToKey(id);
                    }
                }
            }
            return id;
        };
    }
}
