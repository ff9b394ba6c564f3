/*
 * Collects, with an expression visitor, the vertex and edge variables named by variable
 * references, property accesses and function calls, either in one expression or across all SELECT
 * elements.
 */
package oracle.pgx.runtime.querycomp.codegen;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Which variables expressions read.
 */
public final class CodeGeneratorUtil {

    private CodeGeneratorUtil() {
    }

    /** The vertices and edges the SELECT clause reads. */
    public static Set<QueryVariable> getVarsUsedBySelect(GraphQuery query) {
        VariableCollector collector = new VariableCollector();
        // One collector is shared by all elements, so the result is the union over them.
        for (ExpAsVar element : query.getProjection().getElements()) {
            element.getExp().accept(collector);
        }
        return collector.variables;
    }

    /** The vertices and edges an expression reads. */
    public static Set<QueryVariable> getVarsUsed(QueryExpression expression) {
        VariableCollector collector = new VariableCollector();
        expression.accept(collector);
        return collector.variables;
    }

    private static final class VariableCollector extends AbstractQueryExpressionVisitor {
        /**
         * Insertion order is kept, and a variable read several times appears once.
         */
        private final Set<QueryVariable> variables = new LinkedHashSet<>();

        @Override
        public void visit(QueryExpression.VarRef varRef) {
            variables.add(varRef.getVariable());
        }

        @Override
        public void visit(QueryExpression.PropertyAccess propertyAccess) {
            variables.add(propertyAccess.getVariable());
        }

        @Override
        public void visit(QueryExpression.FunctionCall functionCall) {
            variables.add(functionCall.getVariable());
        }
    }
}
