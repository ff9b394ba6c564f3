/*
 * Type-checks and evaluates a function called on a vertex or edge reference. prepare rejects rows
 * and any function that does not fit the entity, then picks the result type. For the label
 * functions it also fetches the graph's label property, and it returns a new node holding both.
 * The public constructor leaves the type and labels null, so label functions can only be evaluated
 * on prepared nodes. evaluate resolves the reference to an internal id, returns null when it
 * points at nothing, and then reads keys, degrees or labels from the context's graph.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;

/**
 * A method called on a vertex or edge reference: {@code id()}, {@code inDegree()},
 * {@code outDegree()}, {@code degree()}, {@code label()}, {@code labels()} and
 * {@code hasLabel('name')}.
 */
public class RefFunctionNode extends LeafNode {

    public enum Function {
        ID, IN_DEGREE, OUT_DEGREE, DEGREE, LABEL, LABELS, HAS_LABEL
    }

    private final Function function;
    private final RefNode ref;
    private final String label;
    private final ValueType type;
    /**
     * The label property taken from the prepare context; it is null before prepare and for ID and
     * the degree functions.
     */
    private final GmProperty<?> labels;

    /**
     * @param label the label asked for by {@code hasLabel}, null for the other functions
     */
    public RefFunctionNode(Function function, RefNode ref, String label, int position) {
        this(function, ref, label, null, null, position);
    }

    private RefFunctionNode(Function function, RefNode ref, String label, ValueType type, GmProperty<?> labels,
            int position) {
        super(position);
        this.function = function;
        this.ref = ref;
        this.label = label;
        this.type = type;
        this.labels = labels;
    }

    @Override
    @SuppressWarnings("fallthrough")
    public RefFunctionNode prepare(PrepareContext context) {
        EntityType entityType = ref.getRefType().getEntityType();
        boolean vertex = entityType == EntityType.VERTEX;
        if (entityType == EntityType.ROW) {
            throw error(name() + " cannot be called on a row");
        }
        GmProperty<?> labelProperty = null;
        ValueType resultType;
        switch (function) {
            case ID:
                // The key type is read from the first vertex or edge table; a null key type means
                // ids cannot be turned into keys.
                IdType keyType = vertex ? context.getVertexTable(0).getEntityKeyType()
                        : context.getEdgeTable(0).getEntityKeyType();
                if (keyType == null) {
                    throw error("the " + (vertex ? "vertices" : "edges") + " have no keys");
                }
                // Relies on ValueType having a constant with the same name as the key type;
                // ValueType.valueOf throws IllegalArgumentException otherwise.
                resultType = ValueType.valueOf(keyType.name());
                break;
            case IN_DEGREE:
            case OUT_DEGREE:
            case DEGREE:
                if (!vertex) {
                    throw error(name() + " can only be called on a vertex");
                }
                resultType = ValueType.LONG;
                break;
            case LABEL:
            case LABELS:
                // Edges carry one label and vertices a set, so label() on a vertex (vertex true,
                // LABELS false) and labels() on an edge (vertex false, LABELS true) are both
                // refused.
                if (vertex != (function == Function.LABELS)) {
                    throw error(name() + " can only be called on " + (vertex ? "an edge" : "a vertex"));
                }
                // fall through
            default:
                // LABEL and LABELS reach this point through the fall-through, and HAS_LABEL comes
                // here directly for vertices and edges alike.
                labelProperty = vertex ? context.getVertexLabels() : context.getEdgeLabel();
                if (labelProperty == null) {
                    throw error("the graph has no " + (vertex ? "vertex" : "edge") + " labels");
                }
                // Vertex labels are a read-only string set, while an edge label is a single
                // string.
                resultType = function == Function.HAS_LABEL ? ValueType.BOOLEAN
                        : vertex ? ValueType.RO_STRING_SET : ValueType.STRING;
        }
        return new RefFunctionNode(function, ref, label, resultType, labelProperty, getPosition());
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        long id = ref.evaluateId(context);
        if (id < 0) {
            return null;
        }
        GmGraph graph = context.getGraph();
        switch (function) {
            case ID:
                // SRC and DST are vertices, so only EDGE uses the edge key converter.
                return ref.getRefType() == RefType.EDGE ? graph.getEdgeKeyConverter().id2key(id)
                        : graph.getVertexKeyConverter().id2key(id);
            case IN_DEGREE:
                // Vertex ids are ints (RefNode boxes them as Integer), and the degree functions
                // are only prepared for vertices, so the cast keeps the id.
                return graph.inDegree((int) id);
            case OUT_DEGREE:
                return graph.outDegree((int) id);
            case DEGREE:
                return graph.inDegree((int) id) + graph.outDegree((int) id);
            case HAS_LABEL:
                Object value = labels.GET(id);
                // A vertex's labels arrive as a Set and are searched; an edge's single label is
                // compared with equals, so an absent label gives false.
                return value instanceof Set ? ((Set<?>) value).contains(label) : label.equals(value);
            default:
                // LABEL and LABELS return the stored value as it is.
                return labels.GET(id);
        }
    }

    /** The id, degrees and hasLabel of a bound vertex or edge always have a value. */
    @Override
    public boolean isNeverNull() {
        return function != Function.LABEL && function != Function.LABELS;
    }

    @Override
    public FilterNodeType getNodeType() {
        switch (function) {
            case ID:
                return FilterNodeType.ID_ACCESS;
            case LABEL:
                return FilterNodeType.EDGE_LABEL_ACCESS;
            case LABELS:
                return FilterNodeType.VERTEX_LABELS_ACCESS;
            case HAS_LABEL:
                return FilterNodeType.HAS_LABEL;
            default:
                // Covers IN_DEGREE, OUT_DEGREE and DEGREE.
                return FilterNodeType.DEGREE;
        }
    }

    @Override
    public ValueType getType() {
        return type;
    }

    /**
     * Builds the call text used in messages, e.g. IN_DEGREE becomes in_degree, then inDegree();
     * only the first underscore is handled, which is enough for these constants.
     */
    private String name() {
        String lower = function.name().toLowerCase();
        int underscore = lower.indexOf('_');
        String camel = underscore < 0 ? lower
                : lower.substring(0, underscore) + Character.toUpperCase(lower.charAt(underscore + 1))
                        + lower.substring(underscore + 2);
        return camel + "()";
    }

    @Override
    public String toString() {
        // label is non-null only for hasLabel, whose text shows its argument.
        return ref + "." + (label == null ? name() : "hasLabel('" + label + "')");
    }
}
