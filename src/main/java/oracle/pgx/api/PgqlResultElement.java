package oracle.pgx.api;

import oracle.pgx.common.types.IdType;

/**
 * Describes one column of a PGQL result set: its variable name and the type of its values.
 */
public abstract class PgqlResultElement {

    /**
     * The type of the values of a result column.
     */
    public enum Type {
        BOOLEAN,
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE,
        STRING,
        VERTEX,
        EDGE,
        VERTEX_LABELS,
        EDGE_LABEL,
        DATE,
        TIME,
        TIMESTAMP,
        TIME_WITH_TIMEZONE,
        TIMESTAMP_WITH_TIMEZONE,
        POINT2D,
        LIST
    }

    private final Type elementType;
    private final Type collectionElementType;
    private final String varName;
    private final IdType vertexEdgeIdType;

    protected PgqlResultElement(Type elementType, Type collectionElementType, String varName,
            IdType vertexEdgeIdType) {
        this.elementType = elementType;
        this.collectionElementType = collectionElementType;
        this.varName = varName;
        this.vertexEdgeIdType = vertexEdgeIdType;
    }

    public Type getElementType() {
        return elementType;
    }

    /**
     * @return the type of the elements of a {@link Type#LIST} column, null for other columns
     */
    public Type getCollectionElementType() {
        return collectionElementType;
    }

    public String getVarName() {
        return varName;
    }

    /**
     * @return the key type of a vertex or edge column, null for other columns
     */
    public IdType getVertexEdgeIdType() {
        return vertexEdgeIdType;
    }
}
