/*
 * Holds one table's file location, parsing settings, id type and property list, all read through
 * getters. A table defaults to CSV with a comma separator, no header row and LONG keys.
 * resolvePaths rewrites the uri against a folder. Equality and hashing compare every field by
 * reflection, so two tables with the same settings and equal property lists are equal.
 */
package oracle.pgx.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.types.IdType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A table kept in a file: a vertex table (key, properties), an edge table (source key, destination key, properties)
 * naming its source and destination vertex tables, or a frame (properties only).
 */
public final class GraphTableConfig {

    private String name;
    private Format format = Format.CSV;
    private String uri;
    private String separator = ",";
    private boolean header;
    private IdType idType = IdType.LONG;
    /**
     * Starts empty, so a table without properties reports numProperties 0 and an empty getProps
     * list.
     */
    private List<GraphPropertyConfig> props = new ArrayList<>();
    private String sourceVertexTable;
    private String destinationVertexTable;

    public String getName() {
        return name;
    }

    public Format getFormat() {
        return format;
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

    public IdType getIdType() {
        return idType;
    }

    /**
     * Returns a read-only view over the live list rather than a copy: callers cannot add
     * properties, but they do see any later change to the list.
     */
    public List<GraphPropertyConfig> getProps() {
        return Collections.unmodifiableList(props);
    }

    public int numProperties() {
        return props.size();
    }

    public String getSourceVertexTable() {
        return sourceVertexTable;
    }

    public String getDestinationVertexTable() {
        return destinationVertexTable;
    }

    /**
     * Replaces uri with the result of GraphConfig.resolvePath against dir; RelationalGraphConfig
     * calls this for each of its tables.
     */
    void resolvePaths(Path dir) {
        uri = GraphConfig.resolvePath(dir, uri);
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
