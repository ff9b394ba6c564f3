package oracle.pgx.loaders.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.vfs.VirtualFileManager;

/**
 * Reads and writes the tables of {@link TableLayout} as delimited UTF-8 text, one row a line.
 * A field holding the separator, a quote or a line break is put in double quotes, a quote in it
 * doubled; an empty field without quotes is a missing value (the property's default), while
 * {@code ""} is the empty string.
 */
public final class DelimitedText {

    private static final VirtualFileManager VFM = VirtualFileManager.getInstance();

    private DelimitedText() {
    }

    /** A data line: its file, its line number (from 1) and the parsed values of its columns. */
    public static final class Row {

        public final String file;
        public final long line;
        public final Object[] values;

        Row(String file, long line, Object[] values) {
            this.file = file;
            this.line = line;
            this.values = values;
        }

        public LoaderException error(String message) {
            return new LoaderException(file + ", line " + line + ": " + message);
        }
    }

    /** Reads the data lines of the table's files. */
    public static List<Row> read(TableLayout table) throws LoaderException {
        List<Column> columns = table.columns;
        List<Row> rows = new ArrayList<>();
        for (String uri : table.uris) {
            try (BufferedReader in = reader(uri)) {
                long lineNo = 0;
                String line;
                while ((line = in.readLine()) != null) {
                    Row row = new Row(uri, ++lineNo, new Object[columns.size()]);
                    // a quoted field may hold line breaks
                    while (countQuotes(line) % 2 == 1) {
                        String next = in.readLine();
                        if (next == null) {
                            throw row.error("unclosed quote");
                        }
                        line += "\n" + next;
                        lineNo++;
                    }
                    if ((table.header && row.line == 1) || (line.isEmpty() && columns.size() > 1)) {
                        continue;
                    }
                    String[] fields;
                    try {
                        fields = split(line, table.separator);
                    } catch (IllegalArgumentException e) {
                        throw row.error(e.getMessage());
                    }
                    if (fields.length != columns.size()) {
                        throw row.error("expected " + columns.size() + " fields, found " + fields.length);
                    }
                    for (int c = 0; c < fields.length; c++) {
                        Column column = columns.get(c);
                        try {
                            row.values[c] = column.parse(fields[c]);
                        } catch (RuntimeException e) {
                            throw row.error("bad value '" + (fields[c] == null ? "" : fields[c]) + "' for " + column.getName()
                                    + " (" + column.getType() + "): " + e.getMessage());
                        }
                    }
                    rows.add(row);
                }
            } catch (IOException e) {
                throw new LoaderException("cannot read " + uri + ": " + e.getMessage(), e);
            }
        }
        return rows;
    }

    /** The fields of the first line of a file. */
    public static String[] readHeader(String uri, String separator) throws LoaderException {
        try (BufferedReader in = reader(uri)) {
            String line = in.readLine();
            if (line == null) {
                throw new LoaderException(uri + " has no header line");
            }
            return split(line, separator);
        } catch (IOException | IllegalArgumentException e) {
            throw new LoaderException("cannot read the header of " + uri + ": " + e.getMessage(), e);
        }
    }

    /**
     * Allocates a property for the values of column c of the rows; row i goes to index[i] (to i if
     * index is null). Values of VERTEX and EDGE columns are turned into ids by toId (null if
     * unknown). A graph gives VERTEX and EDGE properties its tables.
     */
    public static GmProperty<?> toProperty(DataStructureFactory factory, GmGraph graph, Column column, long size,
            List<Row> rows, int c, long[] index, BiFunction<PropertyType, Object, Object> toId) throws LoaderException {
        @SuppressWarnings("unchecked")
        GmProperty<Object> property = (GmProperty<Object>) (column.getDimension() > 0
                ? JavaPropertyFactory.allocateVectorPropertyForSize(factory, column.getType(), size, column.getDimension())
                : JavaPropertyFactory.allocatePropertyForSize(factory, graph, column.getType(), size));
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            Object value = row.values[c];
            if (value == null) {
                continue;
            }
            if (column.getType().isNodeOrEdge() && column.getDimension() == 0) {
                value = toId.apply(column.getType(), value);
                if (value == null) {
                    throw row.error("unknown " + column.getType() + " '" + row.values[c] + "' in " + column.getName());
                }
            }
            property.SET(index == null ? i : index[i], value);
        }
        return property;
    }

    /**
     * The values of a property for writing: VERTEX ids are given by vertexKey, EDGE values as
     * they are; no value (-1) and a missing property give empty fields.
     */
    public static LongFunction<Object> values(GmProperty<?> property, IntFunction<Object> vertexKey) {
        if (property == null) {
            return r -> null;
        }
        if (property.getDimension() == 0 && property.getType() == PropertyType.VERTEX) {
            return r -> {
                int id = (Integer) property.GET(r);
                return id < 0 ? null : vertexKey.apply(id);
            };
        }
        if (property.getDimension() == 0 && property.getType() == PropertyType.EDGE) {
            return r -> {
                long id = (Long) property.GET(r);
                return id < 0 ? null : id;
            };
        }
        return property::GET;
    }

    /** Refuses to go on if a target exists and may not be overwritten. */
    public static void checkTargets(List<String> uris, boolean overwrite) throws StorerException {
        for (String uri : uris) {
            if (!overwrite && VFM.exists(uri)) {
                throw new StorerException(uri + " already exists; store with overwrite to replace it");
            }
        }
    }

    /** Writes rows 0 .. numRows - 1 to the file, after the header line if the table has one. */
    public static void write(String uri, boolean overwrite, TableLayout table, long numRows,
            List<LongFunction<Object>> values) throws StorerException {
        List<Column> columns = table.columns;
        try (Writer out = new BufferedWriter(
                new OutputStreamWriter(VFM.getOutputStream(uri, overwrite), StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            if (table.header) {
                for (int c = 0; c < columns.size(); c++) {
                    appendField(line, c, table.separator, columns.get(c).header());
                }
                out.write(line.append('\n').toString());
            }
            for (long r = 0; r < numRows; r++) {
                line.setLength(0);
                for (int c = 0; c < columns.size(); c++) {
                    appendField(line, c, table.separator, columns.get(c).format(values.get(c).apply(r)));
                }
                out.write(line.append('\n').toString());
            }
        } catch (IOException e) {
            throw new StorerException("cannot write " + uri + ": " + e, e);
        }
    }

    /** The versions of the files, in order, separated by ';'; they change when a file is written. */
    public static String version(List<String> uris) throws IOException {
        StringBuilder version = new StringBuilder();
        for (String uri : uris) {
            version.append(version.length() == 0 ? "" : ";").append(VFM.getVersion(uri));
        }
        return version.toString();
    }

    private static BufferedReader reader(String uri) throws IOException {
        return new BufferedReader(new InputStreamReader(VFM.getInputStream(uri), StandardCharsets.UTF_8));
    }

    private static int countQuotes(String line) {
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '"') {
                count++;
            }
        }
        return count;
    }

    /** Splits a line into its fields; an empty field without quotes is null. */
    static String[] split(String line, String separator) {
        List<String> fields = new ArrayList<>();
        int n = line.length();
        int i = 0;
        while (true) {
            if (i < n && line.charAt(i) == '"') {
                StringBuilder field = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("unclosed quote");
                    }
                    char ch = line.charAt(i++);
                    if (ch != '"') {
                        field.append(ch);
                    } else if (i < n && line.charAt(i) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        break;
                    }
                }
                fields.add(field.toString());
                if (i == n) {
                    break;
                }
                if (!line.startsWith(separator, i)) {
                    throw new IllegalArgumentException("separator expected after a quoted field");
                }
                i += separator.length();
            } else {
                int end = line.indexOf(separator, i);
                String field = line.substring(i, end < 0 ? n : end);
                fields.add(field.isEmpty() ? null : field);
                if (end < 0) {
                    break;
                }
                i = end + separator.length();
            }
        }
        return fields.toArray(new String[0]);
    }

    private static void appendField(StringBuilder line, int c, String separator, String field) {
        if (c > 0) {
            line.append(separator);
        }
        if (field == null) {
            return;
        }
        if (field.isEmpty() || field.contains(separator) || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0
                || field.indexOf('\r') >= 0) {
            line.append('"').append(field.replace("\"", "\"\"")).append('"');
        } else {
            line.append(field);
        }
    }
}
