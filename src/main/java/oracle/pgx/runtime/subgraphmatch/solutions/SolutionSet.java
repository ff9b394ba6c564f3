package oracle.pgx.runtime.subgraphmatch.solutions;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

/**
 * Solution blocks by signature, in the order they were added.
 */
public class SolutionSet {

    private final SubgraphMatchContext subgraphMatchContext;
    private final Map<SolutionBlockSignature, SolutionBlock> solutionBlocks = new LinkedHashMap<>();

    public SolutionSet(SubgraphMatchContext subgraphMatchContext) {
        this.subgraphMatchContext = subgraphMatchContext;
    }

    public Map<SolutionBlockSignature, SolutionBlock> getSolutionBlocks() {
        return solutionBlocks;
    }

    /** The block of the signature, or null. */
    public SolutionBlock getSolutionBlock(SolutionBlockSignature signature) {
        return solutionBlocks.get(signature);
    }

    public SolutionBlock getOrCreateGlobalizedSolutionBlock(SolutionBlockSignature signature) {
        return solutionBlocks.computeIfAbsent(signature, s -> new SolutionBlock(subgraphMatchContext, s));
    }

    /** Adds a block, replacing the one of the same signature. */
    public void addSolutionBlock(SolutionBlock block) {
        solutionBlocks.put(block.getSignature(), block);
    }
}
