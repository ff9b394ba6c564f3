package oracle.pgx.common.types;

/**
 * Kind of an operation in the plan of a PGQL query; the constants carry the names of the query
 * planner's operators.
 */
public enum OperationType {
    VERTEX_MATCH,
    NEIGHBOR_MATCH,
    EDGE_MATCH,
    COMMON_NEIGHBOR_MATCH,
    CARTESIAN_PRODUCT,
    FILTER,
    PROJECT,
    GROUP_BY,
    ORDER_BY,
    LIMIT,
    DISTINCT,
    PATH,
    ROOT
}
