/*
 * Builds the column descriptors for a PGQL SELECT list, both once for the whole query and once per
 * input solution block. For each projection element, a global pass translates and prepares a
 * globalized filter node. That node fixes the column's element type, collection element type and
 * id type, and the pass appends one descriptor per column to a caller-supplied common list. A
 * per-block pass then translates every element again, prepares it against each block, checks that
 * the resulting types agree with the global ones, and pairs it with an evaluation context over
 * that block. generateResultElements runs the global pass first because the per-block pass
 * validates against the ElementInfo list it returns.
 */
package oracle.pgx.engine.pgql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.FilterNodeType;
import oracle.pgx.filter.nodes.PathEvaluationNode;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerateException;
import oracle.pgx.runtime.querycomp.codegen.ExpressionTranslator;
import oracle.pgx.runtime.querycomp.codegen.SlotRegister;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

public class PgqlResultElementsGenerator {

    /**
     * Each select element gets its own slot register derived from childSlotRegister and varsUsed,
     * is translated unprepared, and is then prepared as a globalized node whose types become the
     * expectations for every block. The descriptors appended to commonResultElements carry no
     * evaluation context and follow select-list order, as does the returned ElementInfo list.
     */
    private static List<ElementInfo> generateGlobalResultElements(SubgraphMatchContext subMatchCtx, SlotRegister childSlotRegister,
                                                                  Set<QueryVariable> varsUsed, List<ExpAsVar> selectElems,
                                                                  GraphQuery query,
                                                                  boolean strictSchemaMode,
                                                                  List<PgqlResultElementImpl> commonResultElements) throws CodeGenerateException {
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, varsUsed);
        List<ElementInfo> elementInfos = new ArrayList<>(selectElems.size());
        for (ExpAsVar expAsVar : selectElems) {
            FilterNode unpreparedFilterNode = ExpressionTranslator.translateUnpreparedSelectElem(
                    subMatchCtx, expAsVar, slotRegister, query, strictSchemaMode);
            FilterNode globalizedFilterNode = ExpressionTranslator.getPreparedGlobalizedFilterForSelectElem(
                    subMatchCtx, unpreparedFilterNode, slotRegister, query, strictSchemaMode);
            PgqlResultElement.Type elementType = getPgqlElementType(globalizedFilterNode);
            // Stays null unless the globalized node is a path access.
            PgqlResultElement.Type collectionElementType = getCollectionType(globalizedFilterNode);
            // Only VERTEX and EDGE columns can get a non-null id type here.
            IdType idType = getKeyType(subMatchCtx.getGraph(), elementType);
            elementInfos.add(new ElementInfo(expAsVar, elementType, idType));
            commonResultElements.add(new PgqlResultElementImpl(expAsVar.getName(), elementType, collectionElementType, idType, null, globalizedFilterNode));
        }
        return elementInfos;
    }

    /**
     * Get the type of collection. Returns null if the filter node is not a path access.
     * @param filterNode the filter node
     * @return the collection element type
     */
    private static PgqlResultElement.Type getCollectionType(FilterNode filterNode) {
        // A path access wraps an inner node, and the collection element type is the inner node's
        // element type mapped through getPgqlElementType.
        if (filterNode.getNodeType() == FilterNodeType.PATH_ACCESS) {
            return getPgqlElementType(((PathEvaluationNode) filterNode).getFilterNode());
        }
        return null;
    }

    /**
     * Produces one list per block in inSolutionSet, each in the same order as elementInfos. Every
     * element is translated again with a new slot register for every block, so each block gets its
     * own prepared node. For example, 3 blocks and 4 select elements give 12 translations and 3
     * lists of 4 result elements.
     */
    private static Map<SolutionBlock, List<PgqlResultElementImpl>> generatePerBlockResultElements(SolutionSet inSolutionSet, SubgraphMatchContext subMatchCtx,
                                                                                                 SlotRegister childSlotRegister, Set<QueryVariable> varsUsed,
                                                                                                 List<ElementInfo> elementInfos, GraphQuery query,
                                                                                                 boolean strictSchemaMode) throws CodeGenerateException {

        Map<SolutionBlock, List<PgqlResultElementImpl>> pgqlResultElementsMap = new HashMap<>(inSolutionSet.getSolutionBlocks().size());
        for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
            List<PgqlResultElementImpl> pgqlResultElements = new ArrayList<>(elementInfos.size());
            pgqlResultElementsMap.put(inSolutionBlock, pgqlResultElements);

            for (ElementInfo elementInfo : elementInfos) {
                ExpAsVar expAsVar = elementInfo.element;
                SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, varsUsed);

                FilterNode unpreparedFilterNode = ExpressionTranslator.translateUnpreparedSelectElem(
                        subMatchCtx, expAsVar, slotRegister, query, strictSchemaMode);

                // Preparing against a context over this particular block, instead of reusing the
                // globalized node, yields a node specific to this block.
                PrepareContext prepareContext = new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionBlock);
                FilterNode preparedFilterNode = unpreparedFilterNode.prepare(prepareContext);

                PgqlResultElement.Type elementType = getPgqlElementType(preparedFilterNode);
                PgqlResultElement.Type collectionElementType = getCollectionType(preparedFilterNode);
                IdType idType = getKeyType(subMatchCtx.getGraph(), elementType);

                // A null type from a block is accepted; only a non-null type that differs from the
                // global one fails. For example, a global VERTEX column that prepares as LONG in
                // some block throws here.
                if (elementType != null && elementType != elementInfo.elementType) {
                    throw new IllegalArgumentException("Unexpected element type " + elementType + " (expected: " + elementInfo.elementType + ")");
                }

                // The same rule applies to the id type: null passes, and a different non-null key
                // type throws.
                if (idType != null && idType != elementInfo.idType) {
                    throw new IllegalArgumentException("Unexpected id type " + idType + " (expected: " + elementInfo.idType + ")");
                }

                // Each result element gets its own evaluation context over the block, and the
                // result set sets the solution index on it before every evaluation.
                EvaluationContextOverSolutionBlock evaluationContext = new EvaluationContextOverSolutionBlock(subMatchCtx, inSolutionBlock);
                PgqlResultElementImpl resultElement = new PgqlResultElementImpl(expAsVar.getName(), elementType, collectionElementType,  idType,
                                                                            evaluationContext, preparedFilterNode);
                pgqlResultElements.add(resultElement);
            }
        }
        return pgqlResultElementsMap;
    }


    /**
     * Reads the projection elements from the query, runs the global pass (filling
     * commonResultElements as a side effect) and then the per-block pass over the input solution
     * set. Returns, for each block, the elements that evaluate its rows.
     */
    public static Map<SolutionBlock, List<PgqlResultElementImpl>> generateResultElements(
        SubgraphMatchContext subMatchCtx, PartialSolutions solutions, GraphQuery query,
        SlotRegister childSlotRegister, Set<QueryVariable> varsUsed, List<PgqlResultElementImpl> commonResultElements,
        boolean strictSchemaMode) throws CodeGenerateException {

        List<ExpAsVar> selectElems = query.getProjection().getElements();
        List<ElementInfo> globalResults = generateGlobalResultElements(
                subMatchCtx, childSlotRegister, varsUsed, selectElems, query, strictSchemaMode, commonResultElements);
        return generatePerBlockResultElements(solutions.getInSolutionSet(), subMatchCtx, childSlotRegister, varsUsed, globalResults, query, strictSchemaMode);
    }

    /**
     * Returns the element type for the given filter node, or null if the filter node has no type.
     *
     * @return the element type for the given filter node, or null
     */
    public static PgqlResultElement.Type getPgqlElementType(FilterNode filterNode) {
        // Edge label access is tested before the value type, so it maps to EDGE_LABEL whatever
        // getType would report.
        if (filterNode.getNodeType() == FilterNodeType.EDGE_LABEL_ACCESS) {
            return PgqlResultElement.Type.EDGE_LABEL;
        }
        ValueType valueType = filterNode.getType();
        // Untyped nodes yield null, which getKeyType and the per-block type check both treat as
        // unknown.
        if (valueType == null) {
            return null;
        }
        // Most cases map one-to-one. RO_STRING_SET becomes VERTEX_LABELS and LOCAL_DATE becomes
        // DATE, while any value type not listed falls through to the exception below.
        switch (valueType) {
            case LIST:
                return PgqlResultElement.Type.LIST;
            case INTEGER:
                return PgqlResultElement.Type.INTEGER;
            case LONG:
                return PgqlResultElement.Type.LONG;
            case DOUBLE:
                return PgqlResultElement.Type.DOUBLE;
            case VERTEX:
                return PgqlResultElement.Type.VERTEX;
            case EDGE:
                return PgqlResultElement.Type.EDGE;
            case STRING:
                return PgqlResultElement.Type.STRING;
            case FLOAT:
                return PgqlResultElement.Type.FLOAT;
            case BOOLEAN:
                return PgqlResultElement.Type.BOOLEAN;
            case RO_STRING_SET:
                return PgqlResultElement.Type.VERTEX_LABELS;
            case LOCAL_DATE:
                return PgqlResultElement.Type.DATE;
            case TIME:
                return PgqlResultElement.Type.TIME;
            case TIMESTAMP:
                return PgqlResultElement.Type.TIMESTAMP;
            case TIME_WITH_TIMEZONE:
                return PgqlResultElement.Type.TIME_WITH_TIMEZONE;
            case TIMESTAMP_WITH_TIMEZONE:
                return PgqlResultElement.Type.TIMESTAMP_WITH_TIMEZONE;
            case POINT2D:
                return PgqlResultElement.Type.POINT2D;
        }
        throw new UnsupportedOperationException("unsupported property type as result element " + valueType.name());
    }

    /**
     * Returns the id type for all tables, asserting that all tables have the same id type.
     */
    private static IdType getKeyTypeForEntity(GmGraph graph, List<? extends EntityTable> entities) {
        // The first table's key type becomes the reference, and every later table must match it or
        // the method throws. An empty table list returns null.
        IdType keyType = null;
        for (EntityTable table : entities) {
            if (keyType == null) {
                keyType = table.getEntityKeyType();
            } else {
                if (keyType != table.getEntityKeyType()) {
                    throw new IllegalStateException("Cannot have different vertex key types yet...");
                }
            }
        }
        return keyType;
    }

    /**
     * Returns the id type for vertex or edge result elements, or null if the result element is none of the former
     * or if there are no tables for this vertex/edge type.
     */
    private static IdType getKeyType(GmGraph graph, PgqlResultElement.Type elementType) {
        // A null or non-entity element type yields null. VERTEX and EDGE columns consult the
        // graph's vertex or edge tables respectively.
        if (elementType == null) {
            return null;
        }
        switch (elementType) {
            case VERTEX:
                return getKeyTypeForEntity(graph, graph.getVertexTables());
            case EDGE:
                return getKeyTypeForEntity(graph, graph.getEdgeTables());
        }
        return null;
    }

    /**
     * Records the global pass's select element together with the element type and id type it
     * produced; the per-block pass reads these as the expected values.
     */
    private static class ElementInfo {
        public ExpAsVar element;
        public PgqlResultElement.Type elementType;
        public IdType idType;

        public ElementInfo(ExpAsVar element, PgqlResultElement.Type elementType, IdType idType) {
            this.element = element;
            this.elementType = elementType;
            this.idType = idType;
        }
    }
}
