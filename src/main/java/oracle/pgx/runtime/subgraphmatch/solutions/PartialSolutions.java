package oracle.pgx.runtime.subgraphmatch.solutions;

import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

/**
 * The solutions a query operator hands on; the in set is what the next reader takes.
 */
public class PartialSolutions {

    private final SolutionSet inSolutionSet;

    public PartialSolutions(SubgraphMatchContext subgraphMatchContext) {
        this.inSolutionSet = new SolutionSet(subgraphMatchContext);
    }

    public SolutionSet getInSolutionSet() {
        return inSolutionSet;
    }
}
