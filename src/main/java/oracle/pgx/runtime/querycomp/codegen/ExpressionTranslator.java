/*
 * Turns PGQL query expressions into filter nodes by recursive descent. Constants become typed
 * constant nodes and variables become slot references. Property accesses become untyped lookups,
 * and bind variables become constants taken from the match context. Unary and binary expressions
 * become nodes over their translated operands. Label constraints become HAS_LABEL calls, joined by
 * OR within a set and by AND across sets. prepare then resolves a tree against the graph and turns
 * resolution errors into CodeGenerateException.
 */
package oracle.pgx.runtime.querycomp.codegen;

import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.nodes.BinaryNode;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefFunctionNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UnaryNode;
import oracle.pgx.filter.nodes.UntypedPropertyNode;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;

/**
 * Translates query expressions into filter expressions over solutions: a vertex or edge variable
 * becomes a reference to its slot, a bind variable the constant bound to it. In strict schema mode
 * an unknown property is refused; otherwise it reads as null.
 */
public final class ExpressionTranslator {

    private ExpressionTranslator() {
    }

    public static FilterNode translateUnpreparedSelectElem(SubgraphMatchContext subMatchCtx, ExpAsVar expAsVar,
            SlotRegister slotRegister, GraphQuery query, boolean strictSchemaMode) throws CodeGenerateException {
        // Only the expression is translated; the query is not read, and preparation is done
        // separately.
        return translate(subMatchCtx, expAsVar.getExp(), slotRegister, strictSchemaMode);
    }

    /**
     * Prepares a translated select element for solutions that span all tables.
     */
    public static FilterNode getPreparedGlobalizedFilterForSelectElem(SubgraphMatchContext subMatchCtx,
            FilterNode unpreparedFilterNode, SlotRegister slotRegister, GraphQuery query, boolean strictSchemaMode)
            throws CodeGenerateException {
        // The node must be a LeafNode, as translate returns, and is prepared like any other
        // expression.
        return prepare(subMatchCtx, (LeafNode) unpreparedFilterNode);
    }

    public static LeafNode translate(SubgraphMatchContext subMatchCtx, QueryExpression exp, SlotRegister slots,
            boolean strictSchemaMode) throws CodeGenerateException {
        int position = exp.getPosition();
        if (exp instanceof QueryExpression.Constant) {
            Object value = ((QueryExpression.Constant) exp).getValue();
            // The type is the first PropertyType whose type class equals the value's runtime
            // class. A value of no such class makes orElseThrow throw NoSuchElementException, and
            // a null constant gets no type.
            PropertyType type = value == null ? null : Arrays.stream(PropertyType.values())
                    .filter(t -> t.getTypeClass() == value.getClass()).findFirst().orElseThrow();
            return new ConstantNode(value, type == null ? null : ValueType.fromPropertyType(type), position);
        }
        if (exp instanceof QueryExpression.VarRef) {
            return ref(((QueryExpression.VarRef) exp).getVariable(), slots, position);
        }
        if (exp instanceof QueryExpression.PropertyAccess) {
            QueryExpression.PropertyAccess access = (QueryExpression.PropertyAccess) exp;
            // The property is kept by name only; it is resolved, or refused in strict schema mode,
            // when the node is prepared.
            return new PropertyAccess(ref(access.getVariable(), slots, position),
                    new UntypedPropertyNode(access.getPropertyName(), position), false, strictSchemaMode);
        }
        if (exp instanceof QueryExpression.FunctionCall) {
            QueryExpression.FunctionCall call = (QueryExpression.FunctionCall) exp;
            // The function is looked up by enum name, so a query function with no same-named
            // RefFunctionNode function throws IllegalArgumentException here, outside the handling
            // in prepare.
            return new RefFunctionNode(RefFunctionNode.Function.valueOf(call.getFunction().name()),
                    ref(call.getVariable(), slots, position), call.getLabel(), position);
        }
        if (exp instanceof QueryExpression.BindVariable) {
            return bindValue(subMatchCtx, ((QueryExpression.BindVariable) exp).getIndex(), position);
        }
        if (exp instanceof QueryExpression.Unary) {
            QueryExpression.Unary unary = (QueryExpression.Unary) exp;
            // The flag is true only for NOT; every other unary operator gives false.
            return new UnaryNode(unary.getOperator() == QueryExpression.Operator.NOT,
                    translate(subMatchCtx, unary.getExp(), slots, strictSchemaMode), position);
        }
        // Every remaining expression is taken to be binary, and its operator is mapped by name.
        QueryExpression.Binary binary = (QueryExpression.Binary) exp;
        return new BinaryNode(BinaryNode.Operator.valueOf(binary.getOperator().name()),
                translate(subMatchCtx, binary.getLeft(), slots, strictSchemaMode),
                translate(subMatchCtx, binary.getRight(), slots, strictSchemaMode), position);
    }

    /**
     * The check that a vertex or edge meets its label constraints (one label of each set), or
     * null without constraints.
     */
    public static LeafNode translateLabelConstraints(QueryVariable variable, List<Set<String>> constraints,
            SlotRegister slots) throws CodeGenerateException {
        // For example, constraints [{A, B}, {C}] give (HAS_LABEL A OR HAS_LABEL B) AND HAS_LABEL
        // C, and an empty list gives null.
        LeafNode check = null;
        for (Set<String> alternatives : constraints) {
            LeafNode any = null;
            for (String label : alternatives) {
                LeafNode hasLabel = new RefFunctionNode(RefFunctionNode.Function.HAS_LABEL, ref(variable, slots, -1), label, -1);
                any = any == null ? hasLabel : new BinaryNode(BinaryNode.Operator.OR, any, hasLabel, -1);
            }
            check = check == null ? any : new BinaryNode(BinaryNode.Operator.AND, check, any, -1);
        }
        return check;
    }

    /** Resolves properties, labels and functions and checks the types. */
    public static LeafNode prepare(SubgraphMatchContext subMatchCtx, LeafNode node) throws CodeGenerateException {
        try {
            return node.prepare(new PrepareContextOverSolutionBlock(subMatchCtx, null));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            throw new CodeGenerateException(e.getMessage(), e);
        }
    }

    private static RefNode ref(QueryVariable variable, SlotRegister slots, int position) throws CodeGenerateException {
        int slot = slots.getSlot(variable);
        // A negative slot means the register has no place for the variable.
        if (slot < 0) {
            throw new CodeGenerateException("variable " + variable.getName() + " cannot be read here");
        }
        // Edge variables reference edge ids, and every other variable references a vertex id.
        return new RefNode(variable instanceof QueryEdge ? RefType.EDGE : RefType.VERTEX, slot, position);
    }

    /** A vertex or edge is bound by its key, and becomes the internal id. */
    private static ConstantNode bindValue(SubgraphMatchContext subMatchCtx, int index, int position)
            throws CodeGenerateException {
        BindValue[] bindValues = subMatchCtx.getBindValues();
        // Null entries are skipped, and the first value with a matching index wins. A missing
        // array or index fails translation.
        BindValue bound = bindValues == null ? null
                : Arrays.stream(bindValues).filter(b -> b != null && b.getIndex() == index).findFirst().orElse(null);
        if (bound == null) {
            throw new CodeGenerateException("no value is bound to bind variable " + index);
        }
        Object value = bound.getValue();
        switch (bound.getType()) {
            case VERTEX:
                // Vertex and edge values are keys, mapped here to the graph's internal ids.
                return new ConstantNode(subMatchCtx.getGraph().vertexKeyToId(value), ValueType.VERTEX, position);
            case EDGE:
                return new ConstantNode(subMatchCtx.getGraph().edgeKeyToId(value), ValueType.EDGE, position);
            case DATE:
                // A java.util.Date becomes the LocalDate of its instant in UTC, then takes the
                // generic path below with the DATE type.
                value = value == null ? null : ((Date) value).toInstant().atZone(ZoneOffset.UTC).toLocalDate();
                // fall through
            default:
                return new ConstantNode(value, ValueType.fromPropertyType(bound.getType()), position);
        }
    }
}
