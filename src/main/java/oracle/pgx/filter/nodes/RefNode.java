package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * A reference to a vertex, an edge or a row. The evaluation context resolves it to an internal id;
 * the index tells the context which one (a slot of a query solution; graph filters use 0).
 * A vertex evaluates to an Integer id, an edge or a row to a Long id, and nothing (id -1) to null.
 */
public class RefNode extends LeafNode {

    private final RefType refType;
    private final int index;

    public RefNode(RefType refType, int index) {
        this(refType, index, -1);
    }

    public RefNode(RefType refType, int index, int position) {
        super(position);
        this.refType = refType;
        this.index = index;
    }

    public RefType getRefType() {
        return refType;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The internal id the reference points at in the given context, or -1 for none.
     */
    public long evaluateId(EvaluationContext context) {
        return context.getReference(refType, index);
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        long id = evaluateId(context);
        if (id < 0) {
            return null;
        }
        return refType.getEntityType() == EntityType.VERTEX ? (Object) (int) id : (Object) id;
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.REF;
    }

    @Override
    public ValueType getType() {
        switch (refType) {
            case EDGE:
                return ValueType.EDGE;
            case ROW:
                return ValueType.LONG;
            default:
                return ValueType.VERTEX;
        }
    }

    @Override
    public RefNode prepare(PrepareContext context) {
        return this;
    }

    @Override
    public String toString() {
        return refType.name().toLowerCase();
    }
}
