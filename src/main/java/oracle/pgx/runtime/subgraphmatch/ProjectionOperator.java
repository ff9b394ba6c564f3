package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * The root of a translated query: runs the plan and hands its solutions to the result set, whose
 * columns are evaluated over them when read. No block is kept when there are no solutions.
 */
public class ProjectionOperator {

    private final MatchOperator input;
    private final PartialSolutions solutions;

    public ProjectionOperator(SubgraphMatchContext subgraphMatchContext, MatchOperator input) {
        this.input = input;
        this.solutions = new PartialSolutions(subgraphMatchContext);
    }

    public void produce() {
        SolutionBlock block = input.run();
        if (block.getSolutionCount() > 0) {
            solutions.getInSolutionSet().addSolutionBlock(block);
        } else {
            block.close();
        }
    }

    public PartialSolutions getSolutions() {
        return solutions;
    }
}
