package oracle.pgx.api.internal;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pgx.api.GraphMetaData;

/**
 * A graph as handed to a session: its metadata, its tables and the vertex and edge properties of all tables.
 */
public class Graph {

    private final String name;
    private final GraphMetaData metaData;
    private final boolean writable;
    private final URI baseUri;
    private final Map<String, VertexTable> vertexTables = new LinkedHashMap<>();
    private final Map<String, EdgeTable> edgeTables = new LinkedHashMap<>();
    private Map<String, Property> vertexProperties = new LinkedHashMap<>();
    private Map<String, Property> edgeProperties = new LinkedHashMap<>();
    private long ageMs;

    public Graph(String name, GraphMetaData metaData, boolean writable, URI baseUri) {
        this.name = name;
        this.metaData = metaData;
        this.writable = writable;
        this.baseUri = baseUri;
    }

    public String getName() {
        return name;
    }

    public GraphMetaData getMetaData() {
        return metaData;
    }

    public boolean isWritable() {
        return writable;
    }

    public URI getBaseUri() {
        return baseUri;
    }

    public Map<String, VertexTable> getVertexTables() {
        return vertexTables;
    }

    public Map<String, EdgeTable> getEdgeTables() {
        return edgeTables;
    }

    /**
     * Adds a vertex table; its properties join the graph's vertex properties.
     */
    public void addVertexTable(String tableName, VertexTable table) {
        vertexTables.put(tableName, table);
        vertexProperties.putAll(table.getProperties());
    }

    /**
     * Adds an edge table; its properties join the graph's edge properties.
     */
    public void addEdgeTable(String tableName, EdgeTable table) {
        edgeTables.put(tableName, table);
        edgeProperties.putAll(table.getProperties());
    }

    public Map<String, Property> getVertexProperties() {
        return vertexProperties;
    }

    public void setVertexProperties(Map<String, Property> vertexProperties) {
        this.vertexProperties = vertexProperties;
    }

    public Map<String, Property> getEdgeProperties() {
        return edgeProperties;
    }

    /**
     * @return how long before this result the graph snapshot was requested, 0 for a freshly loaded graph
     */
    public long getAgeMs() {
        return ageMs;
    }

    public void setAgeMs(long ageMs) {
        this.ageMs = ageMs;
    }
}
