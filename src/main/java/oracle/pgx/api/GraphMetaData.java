/*
 * Mutable holder of a loaded graph snapshot's description, filled through setters and read back
 * through getters with no checks or derived values. Each field keeps its Java default of 0, false
 * or null until its setter runs, so an unset count reads the same as a zero one.
 */
package oracle.pgx.api;

import java.util.List;

import oracle.pgx.common.Link;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.GraphConfig;

/**
 * Describes one loaded graph snapshot: its size, key types, origin and when it was created.
 */
public class GraphMetaData {

    /**
     * Counts and memory size are plain longs with no range check; any value set, negative
     * included, is returned as is.
     */
    private long numVertices;
    private long numEdges;
    private long memoryMb;
    private String dataSourceVersion;
    /**
     * Kept apart from creationTimestamp; neither setter checks the order of the two values.
     */
    private long creationRequestTimestamp;
    private long creationTimestamp;
    private IdType vertexIdType;
    private IdType edgeIdType;
    private boolean directed;
    /**
     * Stored by reference, so later changes to the configuration object show through getConfig.
     */
    private GraphConfig config;
    private List<Link> links;

    public long getNumVertices() {
        return numVertices;
    }

    public void setNumVertices(long numVertices) {
        this.numVertices = numVertices;
    }

    public long getNumEdges() {
        return numEdges;
    }

    public void setNumEdges(long numEdges) {
        this.numEdges = numEdges;
    }

    public long getMemoryMb() {
        return memoryMb;
    }

    public void setMemoryMb(long memoryMb) {
        this.memoryMb = memoryMb;
    }

    public String getDataSourceVersion() {
        return dataSourceVersion;
    }

    public void setDataSourceVersion(String dataSourceVersion) {
        this.dataSourceVersion = dataSourceVersion;
    }

    public long getCreationRequestTimestamp() {
        return creationRequestTimestamp;
    }

    public void setCreationRequestTimestamp(long creationRequestTimestamp) {
        this.creationRequestTimestamp = creationRequestTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public IdType getVertexIdType() {
        return vertexIdType;
    }

    public void setVertexIdType(IdType vertexIdType) {
        this.vertexIdType = vertexIdType;
    }

    public IdType getEdgeIdType() {
        return edgeIdType;
    }

    public void setEdgeIdType(IdType edgeIdType) {
        this.edgeIdType = edgeIdType;
    }

    public boolean isDirected() {
        return directed;
    }

    public void setDirected(boolean directed) {
        this.directed = directed;
    }

    public GraphConfig getConfig() {
        return config;
    }

    public void setConfig(GraphConfig config) {
        this.config = config;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * The list is kept as the same reference, not copied, so changes made through it after
     * setLinks or getLinks show in this metadata.
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
