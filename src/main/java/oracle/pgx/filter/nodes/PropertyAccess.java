package oracle.pgx.filter.nodes;

import java.time.ZoneOffset;
import java.util.Date;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * Reads a property of the vertex, edge or row a reference points at, e.g. {@code vertex.age}.
 * A reference to nothing, and a vertex or edge value of -1, read as null.
 */
public class PropertyAccess extends LeafNode {

    private final RefNode ref;
    private final PropertyNode property;
    private final boolean nullable;
    private final boolean strict;

    /**
     * @param nullable whether the property may hold null values
     * @param strict whether an unknown property is refused when preparing; otherwise it reads as null
     */
    public PropertyAccess(RefNode ref, PropertyNode property, boolean nullable, boolean strict) {
        this(ref, property, nullable, strict, property.getPosition());
    }

    private PropertyAccess(RefNode ref, PropertyNode property, boolean nullable, boolean strict, int position) {
        super(position);
        this.ref = ref;
        this.property = property;
        this.nullable = nullable;
        this.strict = strict;
    }

    @Override
    public LeafNode prepare(PrepareContext context) {
        if (!(property instanceof UntypedPropertyNode)) {
            return this;
        }
        EntityType entityType = ref.getRefType().getEntityType();
        PropertyNode resolved;
        try {
            resolved = ((UntypedPropertyNode) property).resolve(context, entityType);
        } catch (IllegalArgumentException e) {
            if (strict) {
                throw e;
            }
            return new ConstantNode(null, null, getPosition());
        }
        boolean mayBeNull = nullable || !context.isDenseProperty(property.getName(), entityType);
        return new PropertyAccess(ref, resolved, mayBeNull, strict, getPosition());
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        long id = ref.evaluateId(context);
        if (id < 0) {
            return null;
        }
        Object value = property.getProperty().GET(id);
        if (value instanceof Date) {
            // legacy DATE properties are read as LOCAL_DATE values
            return ((Date) value).toInstant().atZone(ZoneOffset.UTC).toLocalDate();
        }
        ValueType type = property.getType();
        if ((type == ValueType.VERTEX || type == ValueType.EDGE) && ((Number) value).longValue() < 0) {
            return null;
        }
        return value;
    }

    @Override
    public boolean isNeverNull() {
        return !nullable;
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.PROPERTY_ACCESS;
    }

    @Override
    public ValueType getType() {
        return property.getType();
    }

    @Override
    public String toString() {
        return ref + "." + property;
    }
}
