/*
 * Reads a frame from the single file named by its config and notifies listeners. loadRowTable
 * parses every data line through the static layout and builds one property per column, with row i
 * at index i. It sets the row count to the number of data lines, and only then calls each
 * listener's tableLoaded in list order. TableIo.storeRowTable writes through the same layout
 * method, so its files have the columns read here.
 */
package oracle.pgx.loaders.api.heterogeneous;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.text.DelimitedText;
import oracle.pgx.loaders.text.DelimitedText.Row;
import oracle.pgx.loaders.text.TableLayout;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Loads a row table (frame) from the file of its table config: one column per property, in config
 * order; VERTEX and EDGE values are ids.
 */
public final class TableLoader {

    private final TaskContext origin;
    private final List<GraphBuilderListener> listeners;
    private final GraphTableConfig config;

    public TableLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphTableConfig config) {
        this.origin = origin;
        this.listeners = listeners;
        this.config = config;
    }

    /** The file and columns of a row table. */
    public static TableLayout layout(GraphTableConfig config) {
        // One URI and no lead columns; separator and header flag come from the config.
        return TableLayout.rows(config.getName(), List.of(config.getUri()), config.getSeparator(), config.isHeader(),
                config.getProps());
    }

    public GmRowTableWithProperties loadRowTable() throws LoaderException {
        TableLayout layout = layout(config);
        // A bad line stops the load with a LoaderException naming file and line; with header set
        // the first line is skipped, so a header-only file gives zero rows.
        List<Row> rows = DelimitedText.read(layout);
        DataStructureFactory factory = origin.getDataStructureFactory();
        // VERTEX and EDGE fields still arrive as trimmed text: VERTEX becomes an Integer id and
        // EDGE a Long, so "42" gives 42. Non-numeric text yields null, which toProperty reports as
        // an unknown value at that row.
        BiFunction<PropertyType, Object, Object> toId = (type, value) -> {
            try {
                return type == PropertyType.VERTEX ? (Object) Integer.valueOf((String) value) : Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        };
        PropertyMap properties = new PropertyMap();
        for (int c = 0; c < layout.columns.size(); c++) {
            properties.put(layout.columns.get(c).getName(),
                    DelimitedText.toProperty(factory, null, layout.columns.get(c), rows.size(), rows, c, null, toId));
        }
        GmRowTable rowTable = new GmRowTable(factory);
        // The row count is set to the number of data lines, the same size each property was
        // allocated with.
        rowTable.overrideNumRows(rows.size());
        GmRowTableWithProperties table = new GmRowTableWithProperties(rowTable, properties);
        for (GraphBuilderListener listener : listeners) {
            listener.tableLoaded(config, table);
        }
        return table;
    }
}
