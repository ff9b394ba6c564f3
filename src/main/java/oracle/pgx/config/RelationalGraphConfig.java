/*
 * Holds the vertex tables and edge tables of a graph, exposes them as read-only views of the live
 * lists, and passes path resolution on to each table.
 */
package oracle.pgx.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A graph made of vertex tables and edge tables.
 */
public final class RelationalGraphConfig extends GraphConfig {

    private List<GraphTableConfig> vertexTables = new ArrayList<>();
    private List<GraphTableConfig> edgeTables = new ArrayList<>();

    public List<GraphTableConfig> getVertexTables() {
        return Collections.unmodifiableList(vertexTables);
    }

    public List<GraphTableConfig> getEdgeTables() {
        return Collections.unmodifiableList(edgeTables);
    }

    @Override
    void resolvePaths(Path dir) {
        // Resolves vertex tables first, then edge tables; each table rewrites only its own uri
        // against dir.
        vertexTables.forEach(table -> table.resolvePaths(dir));
        edgeTables.forEach(table -> table.resolvePaths(dir));
    }
}
