package oracle.pgx.filter.nodes;

import java.awt.geom.Point2D;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * A node that yields a value. {@link #evaluate} gives the value boxed, or null for a null value;
 * the typed methods unbox it and may only be called on a node of that type. A null value makes
 * {@link #evaluateBoolean} false, so a filter whose result is null rejects the element; the other
 * typed methods must not be called on a null value (see {@link #isNeverNull}).
 */
public abstract class LeafNode extends FilterNode {

    protected LeafNode(int position) {
        super(position);
    }

    @Override
    public abstract LeafNode prepare(PrepareContext context);

    public abstract Object evaluate(EvaluationContext context);

    /**
     * True when the node can never yield null.
     */
    public boolean isNeverNull() {
        return false;
    }

    public boolean evaluateBoolean(EvaluationContext context) {
        return Boolean.TRUE.equals(evaluate(context));
    }

    public int evaluateInt(EvaluationContext context) {
        return ((Number) evaluate(context)).intValue();
    }

    public long evaluateLong(EvaluationContext context) {
        return ((Number) evaluate(context)).longValue();
    }

    public float evaluateFloat(EvaluationContext context) {
        return ((Number) evaluate(context)).floatValue();
    }

    public double evaluateDouble(EvaluationContext context) {
        return ((Number) evaluate(context)).doubleValue();
    }

    public String evaluateString(EvaluationContext context) {
        return (String) evaluate(context);
    }

    public Point2D evaluatePoint2D(EvaluationContext context) {
        return (Point2D) evaluate(context);
    }

    public LocalDate evaluateLocalDate(EvaluationContext context) {
        return (LocalDate) evaluate(context);
    }

    public LocalTime evaluateTime(EvaluationContext context) {
        return (LocalTime) evaluate(context);
    }

    public LocalDateTime evaluateTimestamp(EvaluationContext context) {
        return (LocalDateTime) evaluate(context);
    }

    public OffsetTime evaluateTimeWithTimezone(EvaluationContext context) {
        return (OffsetTime) evaluate(context);
    }

    public OffsetDateTime evaluateTimestampWithTimezone(EvaluationContext context) {
        return (OffsetDateTime) evaluate(context);
    }

    @SuppressWarnings("unchecked")
    public Set<String> evaluateStringSet(EvaluationContext context) {
        return (Set<String>) evaluate(context);
    }
}
