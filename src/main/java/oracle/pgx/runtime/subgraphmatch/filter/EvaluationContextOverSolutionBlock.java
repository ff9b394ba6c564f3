package oracle.pgx.runtime.subgraphmatch.filter;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * Evaluates expressions over one solution of a block: a vertex or edge reference reads the slot of
 * its index, a row reference is the solution's index. Set the solution with
 * {@link #setSolution(long)}; a context serves one thread.
 */
public class EvaluationContextOverSolutionBlock extends EvaluationContext implements AutoCloseable {

    private final SubgraphMatchContext subgraphMatchContext;
    private SolutionBlock solutionBlock;
    private long solution;

    /**
     * @param solutionBlock the block, or null when there are no solutions (nothing is evaluated then)
     */
    public EvaluationContextOverSolutionBlock(SolutionBlock solutionBlock) {
        this(solutionBlock == null ? null : solutionBlock.getSubgraphMatchContext(), solutionBlock);
    }

    public EvaluationContextOverSolutionBlock(SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock) {
        this.subgraphMatchContext = subgraphMatchContext;
        this.solutionBlock = solutionBlock;
    }

    /**
     * A new context for evaluating the node over the block, for the calling thread.
     */
    public static EvaluationContextOverSolutionBlock get(SubgraphMatchContext subgraphMatchContext,
            SolutionBlock solutionBlock, FilterNode filterNode) {
        return new EvaluationContextOverSolutionBlock(subgraphMatchContext, solutionBlock);
    }

    public void setSolution(long solution) {
        this.solution = solution;
    }

    @Override
    public long getReference(RefType refType, int index) {
        switch (refType) {
            case VERTEX:
            case EDGE:
                return solutionBlock.get(solution, index);
            case ROW:
                return solution;
            default:
                throw new UnsupportedOperationException("a query solution has no " + refType + " reference");
        }
    }

    @Override
    public GmGraph getGraph() {
        return subgraphMatchContext.getGraph();
    }

    /** Lets go of the block; the context cannot be used afterwards. */
    @Override
    public void close() {
        solutionBlock = null;
    }
}
