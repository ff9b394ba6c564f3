package oracle.pgx.filter.evaluation;

import java.util.List;

import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

/**
 * What evaluating a prepared filter expression reads from the element it is evaluated on. A
 * context is used by one thread at a time.
 */
public abstract class EvaluationContext {

    /**
     * The internal id that a reference points at: a vertex id, an edge id or a row index; -1 when
     * it points at nothing.
     *
     * @param index which reference of that type (the slot in a query solution; 0 in graph filters)
     */
    public abstract long getReference(RefType refType, int index);

    /**
     * The graph the references point into.
     */
    public abstract GmGraph getGraph();

    /**
     * Evaluates the element expression for each element of the path bound at the given index.
     * Only query solutions hold paths.
     */
    public List<Object> evaluatePath(int pathIndex, LeafNode element) {
        throw new UnsupportedOperationException("paths can only be read in a query");
    }
}
