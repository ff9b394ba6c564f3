package oracle.pgx.api;

import java.util.List;

import oracle.pgx.common.types.OperationType;

/**
 * An operation of a PGQL query plan, as returned when a query is explained.
 */
public interface Operation {

    OperationType getOperationType();

    String getPatternInfo();

    double getCostEstimate();

    double getCardinalityEstimate();

    List<Operation> getChildren();
}
