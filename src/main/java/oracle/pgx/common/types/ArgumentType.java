package oracle.pgx.common.types;

/**
 * Kind of an argument passed to an analysis. _IN arguments are values read by the analysis, _OUT
 * arguments holders it writes.
 */
public enum ArgumentType {
    GRAPH,
    NODE_PROPERTY,
    EDGE_PROPERTY,
    COLLECTION,
    MAP,
    GENERIC_FILTER,
    PATH_FINDING_FILTER,
    BOOL_IN,
    INT_IN,
    LONG_IN,
    FLOAT_IN,
    DOUBLE_IN,
    STRING_IN,
    NODE_ID_IN,
    EDGE_ID_IN,
    BOOL_OUT,
    INT_OUT,
    LONG_OUT,
    FLOAT_OUT,
    DOUBLE_OUT,
    STRING_OUT,
    DATE_OUT,
    NODE_ID_OUT,
    EDGE_ID_OUT
}
