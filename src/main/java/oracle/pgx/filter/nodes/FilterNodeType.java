package oracle.pgx.filter.nodes;

/**
 * Kind of a node in a filter expression tree.
 */
public enum FilterNodeType {
    CONSTANT,
    REF,
    PROPERTY,
    PROPERTY_ACCESS,
    EDGE_LABEL_ACCESS,
    VERTEX_LABELS_ACCESS,
    HAS_LABEL,
    ID_ACCESS,
    DEGREE,
    UNARY_OPERATION,
    BINARY_OPERATION,
    UDF_CALL,
    PATH_ACCESS
}
