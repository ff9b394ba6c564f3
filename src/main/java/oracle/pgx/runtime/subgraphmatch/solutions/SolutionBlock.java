package oracle.pgx.runtime.subgraphmatch.solutions;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

/**
 * Solutions of one signature, row by row: each solution holds, in each slot, the id of the vertex
 * or edge bound to a query variable, or -1 while it is unbound.
 */
public class SolutionBlock implements AutoCloseable {

    private final SubgraphMatchContext subgraphMatchContext;
    private final SolutionBlockSignature signature;
    private final int width;
    private LongArrayList values = new LongArrayList();
    private long count;

    public SolutionBlock(SubgraphMatchContext subgraphMatchContext, SolutionBlockSignature signature) {
        this.subgraphMatchContext = subgraphMatchContext;
        this.signature = signature;
        this.width = signature.size();
    }

    public SubgraphMatchContext getSubgraphMatchContext() {
        return subgraphMatchContext;
    }

    public SolutionBlockSignature getSignature() {
        return signature;
    }

    public long getSolutionCount() {
        return count;
    }

    public long get(long solution, int slot) {
        return values.getLong((int) (solution * width + slot));
    }

    /** Copies a solution into row, which has one entry per slot. */
    public void getSolution(long solution, long[] row) {
        values.getElements((int) (solution * width), row, 0, width);
    }

    public void add(long[] row) {
        values.addElements(values.size(), row, 0, width);
        count++;
    }

    public void removeLast() {
        count--;
        values.size((int) (count * width));
    }

    /** Sets the number of solutions; new solutions have every slot unbound. */
    public void resize(long solutions) {
        int size = Math.toIntExact(solutions * width);
        int old = values.size();
        values.size(size);
        for (int i = old; i < size; i++) {
            values.set(i, -1);
        }
        count = solutions;
    }

    @Override
    public void close() {
        values = new LongArrayList();
        count = 0;
    }
}
