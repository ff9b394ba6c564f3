package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * A node of a filter expression tree. A parsed tree is unprepared: property names are not yet
 * resolved. {@link #prepare} resolves them against a {@link PrepareContext} and type-checks the
 * tree, returning the tree that can be evaluated.
 */
public abstract class FilterNode {

    /** Offset of this node in the expression text, or -1 when the node was not parsed from text. */
    private final int position;

    protected FilterNode(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public abstract FilterNodeType getNodeType();

    /**
     * The type of the value of this node, or null while it is not known (before preparation).
     */
    public abstract ValueType getType();

    public abstract FilterNode prepare(PrepareContext context);

    /**
     * An error about this node that says where the node starts in the expression text.
     */
    protected IllegalArgumentException error(String message) {
        return position < 0 ? new IllegalArgumentException(message)
                : new IllegalArgumentException(message + " at position " + position);
    }
}
