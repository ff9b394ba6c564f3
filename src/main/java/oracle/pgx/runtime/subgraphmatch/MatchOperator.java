package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * A translated step of a query plan: computes the solutions of its part of the plan.
 */
@FunctionalInterface
public interface MatchOperator {

    SolutionBlock run();
}
