package oracle.pgx.engine.pgql;

import com.fasterxml.jackson.annotation.JsonIgnore;

import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.common.types.IdType;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;

/** Holds metadata about the content and origin of each PGQL result column.
 */
public class PgqlResultElementImpl extends PgqlResultElement {
    /**
     * Both fields serve evaluation inside the engine and are kept out of JSON through the ignored
     * getters.
     */
    private final FilterNode filterNode;
    private final EvaluationContextOverSolutionBlock evaluationContext;

    public PgqlResultElementImpl(
            String name,
            Type elementType,
            Type collectionElementType,
            IdType vertexEdgeIdType,
            EvaluationContextOverSolutionBlock evaluationContext,
            FilterNode filterNode) {
        // The superclass takes its arguments in another order than this constructor; name comes
        // third there.
        super(elementType, collectionElementType, name, vertexEdgeIdType);
        this.evaluationContext = evaluationContext;
        this.filterNode = filterNode;
    }

    /**
     * Gets the filternode of the result element
     * @return the filterNode
     */
    @JsonIgnore // this field is needed internally only
    public FilterNode getFilterNode() {
        return this.filterNode;
    }

    /**
     * Gets the evaluationContext associated to this result element
     * @return the evaluation context
     */
    @JsonIgnore
    public EvaluationContextOverSolutionBlock getEvaluationContext() {
        return evaluationContext;
    }
}
