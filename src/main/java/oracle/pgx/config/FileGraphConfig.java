package oracle.pgx.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A graph kept in plain files: vertex files and edge files (CSV) or a single file ({@link Format#EDGE_LIST}), with
 * the field separator and whether the files start with a header line.
 */
public final class FileGraphConfig extends GraphConfig {

    private List<String> vertexUris = new ArrayList<>();
    private List<String> edgeUris = new ArrayList<>();
    private String uri;
    private String separator = ",";
    private boolean header;

    public List<String> getVertexUris() {
        return Collections.unmodifiableList(vertexUris);
    }

    public List<String> getEdgeUris() {
        return Collections.unmodifiableList(edgeUris);
    }

    public String getUri() {
        return uri;
    }

    public String getSeparator() {
        return separator;
    }

    public boolean isHeader() {
        return header;
    }

    @Override
    void resolvePaths(Path dir) {
        vertexUris = vertexUris.stream().map(path -> resolvePath(dir, path)).collect(Collectors.toList());
        edgeUris = edgeUris.stream().map(path -> resolvePath(dir, path)).collect(Collectors.toList());
        uri = resolvePath(dir, uri);
    }
}
