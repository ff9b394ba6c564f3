/*
 * Immutable description of one frame column: its name, property type and dimension, with the id of
 * its frame and the base URI.
 */
package oracle.pgx.api.internal;

import java.net.URI;

import oracle.pgx.common.types.PropertyType;

/**
 * Describes one column of a frame.
 */
public class FrameColumnMetaData {

    private final URI baseUri;
    private final String frameId;
    private final String name;
    private final PropertyType type;
    /**
     * Stored as given; the constructor accepts any int, including zero or negative.
     */
    private final int dimension;

    public FrameColumnMetaData(URI baseUri, String frameId, String name, PropertyType type, int dimension) {
        this.baseUri = baseUri;
        this.frameId = frameId;
        this.name = name;
        this.type = type;
        this.dimension = dimension;
    }

    public URI getBaseUri() {
        return baseUri;
    }

    public String getFrameId() {
        return frameId;
    }

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    public int getDimension() {
        return dimension;
    }
}
