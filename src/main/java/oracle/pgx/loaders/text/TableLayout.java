package oracle.pgx.loaders.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.config.GraphPropertyConfig;

/**
 * The files of one vertex, edge or row table and their columns:
 * <ul>
 * <li>vertex table: key, labels, the properties;</li>
 * <li>edge table: source key, destination key, label, the properties;</li>
 * <li>row table (frame): the properties.</li>
 * </ul>
 * Properties come in config order. The files of a table are read one after the other; with header
 * set, the first line of each is the header.
 */
public final class TableLayout {

    public final String name;
    public final List<String> uris;
    public final String separator;
    public final boolean header;
    /** Key type of a vertex table, null otherwise. */
    public final IdType keyType;
    /** Source and destination vertex tables of an edge table, null otherwise. */
    public final String source;
    public final String destination;
    public final List<Column> columns;
    /** Number of key and label columns before the properties. */
    public final int lead;
    /** Whether the properties are loaded (they are always written). */
    public final boolean loadProperties;
    /** Whether the labels are loaded. */
    public final boolean loadLabels;

    private TableLayout(String name, List<String> uris, String separator, boolean header, IdType keyType,
            String source, String destination, List<Column> leadColumns, List<GraphPropertyConfig> props,
            boolean loadProperties, boolean loadLabels) {
        this.name = name;
        this.uris = uris;
        this.separator = separator;
        this.header = header;
        this.keyType = keyType;
        this.source = source;
        this.destination = destination;
        List<Column> columns = new ArrayList<>(leadColumns);
        props.forEach(prop -> columns.add(Column.property(prop)));
        this.columns = Collections.unmodifiableList(columns);
        this.lead = leadColumns.size();
        this.loadProperties = loadProperties;
        this.loadLabels = loadLabels;
    }

    public static TableLayout vertices(String name, List<String> uris, String separator, boolean header,
            IdType keyType, List<GraphPropertyConfig> props, boolean loadProperties, boolean loadLabels) {
        return new TableLayout(name, uris, separator, header, keyType, null, null,
                List.of(Column.key("id", keyType), Column.vertexLabels()), props, loadProperties, loadLabels);
    }

    public static TableLayout edges(String name, List<String> uris, String separator, boolean header,
            String source, IdType sourceKeyType, String destination, IdType destinationKeyType,
            List<GraphPropertyConfig> props, boolean loadProperties, boolean loadLabels) {
        return new TableLayout(name, uris, separator, header, null, source, destination,
                List.of(Column.key("src", sourceKeyType), Column.key("dst", destinationKeyType), Column.edgeLabel()), props,
                loadProperties, loadLabels);
    }

    public static TableLayout rows(String name, List<String> uris, String separator, boolean header,
            List<GraphPropertyConfig> props) {
        return new TableLayout(name, uris, separator, header, null, null, null, List.of(), props, true, false);
    }
}
