package oracle.pgql.lang.util;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;

/**
 * Walks a query and its expressions; every method visits the children. Subclasses override the
 * methods of the parts they look at and call {@code super} to go on walking.
 */
public abstract class AbstractQueryExpressionVisitor {

    /** Visits the projected expressions, then the WHERE condition, then the ORDER BY keys. */
    public void visit(GraphQuery query) {
        for (ExpAsVar element : query.getProjection().getElements()) {
            element.getExp().accept(this);
        }
        if (query.getWhere() != null) {
            query.getWhere().accept(this);
        }
        for (OrderByElem elem : query.getOrderBy()) {
            elem.getExp().accept(this);
        }
    }

    public void visit(QueryExpression.VarRef varRef) {
    }

    public void visit(QueryExpression.PropertyAccess propertyAccess) {
    }

    public void visit(QueryExpression.Constant constant) {
    }

    public void visit(QueryExpression.BindVariable bindVariable) {
    }

    public void visit(QueryExpression.FunctionCall functionCall) {
    }

    public void visit(QueryExpression.Unary unary) {
        unary.getExp().accept(this);
    }

    public void visit(QueryExpression.Binary binary) {
        binary.getLeft().accept(this);
        binary.getRight().accept(this);
    }
}
