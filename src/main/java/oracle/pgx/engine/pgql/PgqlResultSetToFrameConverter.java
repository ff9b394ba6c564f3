/*
 * Turns a PGQL result set into a cached frame. It first checks that every column has an accepted
 * element type and a distinct name. It then allocates one property per column, sized to the full
 * row count, and fills it by evaluating the column's leaf filter node over each solution block.
 * Blocks are walked in the order of the result set's block map, and a running offset places each
 * block's rows directly after the previous block's rows in every column. The filled properties,
 * keyed by column name, are paired with a row table whose row count is overridden, and the pair is
 * registered with the session as a cached row table.
 */
package oracle.pgx.engine.pgql;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedRowTable;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmPoint2DProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class PgqlResultSetToFrameConverter {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private PgqlResultSetToFrameConverter() {}

    /**
     * Order matters here: validation runs first, so an unaccepted type or a repeated name fails
     * before any column memory is allocated. Columns are copied next, and only then is the row
     * table wrapped around them. A null proxy is rejected with an IllegalStateException before
     * anything else is touched.
     */
    public static CachedRowTable convert(TaskContext origin, Session session, PgqlResultSetProxyImpl resultSetProxy) {
        if (resultSetProxy == null) {
            throw new IllegalStateException(ErrorMessages.getMessage("PGQL_RESULTSET_NOT_PRESENT"));
        }
        validateResultElements(resultSetProxy);
        DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
        long numRows = resultSetProxy.getNumResults();
        PropertyMap propertyMap = copyAllColumns(dataStructureFactory, numRows, resultSetProxy);
        GmRowTable rowTable = new GmRowTable(dataStructureFactory);
        // The row table gets no columns of its own here. Overriding its row count with the result
        // count keeps it as long as each copied property, e.g. 8 results give 8 rows and
        // properties indexed 0 to 7.
        rowTable.overrideNumRows(numRows);
        GmRowTableWithProperties rowTableWithProperties = new GmRowTableWithProperties(rowTable, propertyMap);
        String newFrameName = "converted_PGQL_Result_Set";
        return CachedRowTable.buildCachedRowTable(session, newFrameName, rowTableWithProperties);
    }

    /**
     * Checks every result element before anything is copied: its element type must pass
     * isTypeConvertible, and no two elements may share a variable name. Column properties are
     * stored in a map keyed by that name, where a later put would replace an earlier column. The
     * first failure throws an IllegalStateException naming the offending type or the repeated
     * name.
     */
    private static void validateResultElements(PgqlResultSetProxyImpl resultSetProxy) {
        Set<String> columnNames = new HashSet<>();
        resultSetProxy.getResultElements().forEach(resultElement -> {
            PgqlResultElement.Type elementType = resultElement.getElementType();
            if (!isTypeConvertible(elementType)) {
                throw new IllegalStateException(ErrorMessages.getMessage("PGQL_RESULT_SET_NOT_CONVERTIBLE_TO_FRAME_NOT_SUPPORTED_TYPE",
                        elementType));
            }
            String varName = resultElement.getVarName();
            if (columnNames.contains(varName)) {
                throw new IllegalStateException(ErrorMessages.getMessage("PGQL_RESULT_SET_NOT_CONVERTIBLE_TO_FRAME_SAME_COLUMN_NAME",
                        varName));
            }
            columnNames.add(varName);
        });
    }

    /**
     * Lists the element types accepted for conversion; any type not listed returns false and makes
     * validation fail. The copy step does not use this element type: it switches on the property
     * type derived from each column's filter node.
     */
    private static boolean isTypeConvertible(PgqlResultElement.Type type) {
        switch (type) {
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case POINT2D:
            case DATE:
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
            case STRING:
            case VERTEX_LABELS:
            case EDGE_LABEL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Copies columns one at a time in result-element order, passing the element index r so the
     * same column can be found in every solution block. Each column's property type comes from the
     * type of its filter node.
     */
    private static PropertyMap copyAllColumns(DataStructureFactory dataStructureFactory, long numRows, PgqlResultSetProxyImpl resultSetProxy) {
        PropertyMap propertyMap = new PropertyMap();
        List<PgqlResultElementImpl> resultElements = (List<PgqlResultElementImpl>) resultSetProxy.getResultElements();
        int numResultElements = resultElements.size();
        for (int r = 0; r < numResultElements; r++) {
            PgqlResultElementImpl resultElement = resultElements.get(r);
            String columnName = resultElement.getVarName();
            PropertyType columnType = ValueType.getPropertyType(resultElement.getFilterNode().getType());
            GmProperty<?> columnProperty = copyColumn(dataStructureFactory, numRows, columnType, resultSetProxy, r);
            propertyMap.put(columnName, columnProperty);
        }
        return propertyMap;
    }

    /**
     * Allocates a property with numRows entries and fills it block by block. dstOffset is the sum
     * of the solution counts of the blocks already written. With blocks of 3 and 5 solutions, the
     * first block fills entries 0 to 2 and the second fills 3 to 7. Every column walks the same
     * block map, which keeps its rows lined up with the other columns. Entry r of each block's
     * element list is taken as this column, so each list must keep the order of getResultElements.
     */
    private static GmProperty<?> copyColumn(DataStructureFactory dataStructureFactory, long numRows, PropertyType type,
            PgqlResultSetProxyImpl resultSetProxy, int r) {
        GmProperty<?> columnProperty = JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, type, numRows);
        Map<SolutionBlock, List<PgqlResultElementImpl>> resultElementMap = resultSetProxy.getResultElementsMap();
        long dstOffset = 0;
        for (Map.Entry<SolutionBlock, List<PgqlResultElementImpl>> entry : resultElementMap.entrySet()) {
            SolutionBlock solutionBlock = entry.getKey();
            long numRowsInBlock = solutionBlock.getSolutionCount();
            List<PgqlResultElementImpl> resultElements = entry.getValue();
            SubgraphMatchContext subgraphMatchContext = solutionBlock.getSubgraphMatchContext();
            PgqlResultElementImpl resultElement = resultElements.get(r);
            LeafNode filterNode = (LeafNode) resultElement.getFilterNode();
            // Only string and string-set columns may come from a filter node that can yield null.
            // For any other type a nullable node aborts the whole conversion with an
            // IllegalStateException naming the column, decided before any value of the block is
            // evaluated.
            if (!filterNode.isNeverNull() && type != PropertyType.STRING && type != PropertyType.RO_STRING_SET) {
                throw new IllegalStateException(ErrorMessages.getMessage("PGQL_RESULT_SET_NOT_CONVERTIBLE_TO_FRAME_NULLABLE_VALUES",
                        resultElement.getVarName()));
            }
            // A supplier instead of one context, so the parallel copy can build a separate
            // evaluation context over this block and filter node for each worker thread.
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier = () -> EvaluationContextOverSolutionBlock.get(subgraphMatchContext,
                    solutionBlock, filterNode);
            evaluateAndCopyColumn(type, columnProperty, numRowsInBlock, filterNode, contextSupplier, dstOffset);
            // Advances by this block's solution count so the next block's rows start right after
            // this one's.
            dstOffset += solutionBlock.getSolutionCount();
        }
        return columnProperty;
    }

    /**
     * Dispatches on the property type to the matching typed copier, casting the allocated property
     * to the class expected for that type. Any property type without a case here throws the
     * not-supported-type IllegalStateException.
     */
    private static void evaluateAndCopyColumn(PropertyType type, GmProperty<?> columnProperty, long numRowsInBlock,
            LeafNode filterNode, Supplier<EvaluationContextOverSolutionBlock> contextSupplier, long dstOffset) {
        switch (type) {
            case BOOLEAN:
                evaluateAndCopyBooleanColumn((GmBooleanProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case INTEGER:
                evaluateAndCopyIntegerColumn((GmIntegerProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case LONG:
                evaluateAndCopyLongColumn((GmLongProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case FLOAT:
                evaluateAndCopyFloatColumn((GmFloatProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case DOUBLE:
                evaluateAndCopyDoubleColumn((GmDoubleProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case POINT2D:
                evaluateAndCopyPoint2dColumn((GmPoint2DProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case LOCAL_DATE:
                evaluateAndCopyLocalDateColumn((GmLocalDateProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case TIME:
                evaluateAndCopyTimeColumn((GmTimeProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case TIMESTAMP:
                evaluateAndCopyTimestampColumn((GmTimestampProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case TIME_WITH_TIMEZONE:
                evaluateAndCopyTimeWithTimezoneColumn((GmTimeWithTimezoneProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode,
                        dstOffset);
                break;
            case TIMESTAMP_WITH_TIMEZONE:
                evaluateAndCopyTimestampWithTimezoneColumn((GmTimestampWithTimezoneProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode,
                        dstOffset);
                break;
            case STRING:
                evaluateAndCopyStringColumn((GmStringProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            case RO_STRING_SET:
                evaluateAndCopyStringSetColumn((GmStringSetProperty) columnProperty, numRowsInBlock, contextSupplier, filterNode, dstOffset);
                break;
            default:
                throw new IllegalStateException(ErrorMessages.getMessage("PGQL_RESULT_SET_NOT_CONVERTIBLE_TO_FRAME_NOT_SUPPORTED_TYPE", type));
        }
    }

    /**
     * Runs segmentCopier over solution indices 0 to numRowsInBlock - 1 through Parallel.foreach.
     * Each thread gets its own context from threadInit. This matters because every copier moves
     * that context to a solution with setSolution before evaluating, and a shared context would
     * let threads overwrite each other's current solution.
     */
    private static void evaluateAndCopyColumnWithCopier(long numRowsInBlock, Supplier<EvaluationContextOverSolutionBlock> contextSupplier,
            SegmentCopier segmentCopier) {
        Parallel.foreach(new ThreadPool.ForEachLongWithState<EvaluationContextOverSolutionBlock>(numRowsInBlock) {
            @Override
            public EvaluationContextOverSolutionBlock threadInit() {
                return contextSupplier.get();
            }

            @Override
            public void doSegment(long from, long to, EvaluationContextOverSolutionBlock evaluationContext) throws InterruptedException {
                segmentCopier.copy(from, to, evaluationContext);
            }
        });
    }

    /**
     * Evaluates the filter node as a boolean for each solution in the segment and stores the value
     * at the solution's index plus dstOffset. For example, solution 2 of a block starting at
     * offset 3 lands in entry 5. setSolution must come before each evaluation so the node reads
     * the intended row.
     */
    private static void evaluateAndCopyBooleanColumn(GmBooleanProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateBoolean(evalContext));
            }
        });
    }

    /**
     * Same segment loop as the boolean copier, evaluating the node as an int.
     */
    private static void evaluateAndCopyIntegerColumn(GmIntegerProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateInt(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a long.
     */
    private static void evaluateAndCopyLongColumn(GmLongProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateLong(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a float.
     */
    private static void evaluateAndCopyFloatColumn(GmFloatProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateFloat(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a double.
     */
    private static void evaluateAndCopyDoubleColumn(GmDoubleProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateDouble(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a two-dimensional point.
     */
    private static void evaluateAndCopyPoint2dColumn(GmPoint2DProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluatePoint2D(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a local date; this copier is reached through the
     * LOCAL_DATE property type.
     */
    private static void evaluateAndCopyLocalDateColumn(GmLocalDateProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateLocalDate(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a time.
     */
    private static void evaluateAndCopyTimeColumn(GmTimeProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateTime(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a timestamp.
     */
    private static void evaluateAndCopyTimestampColumn(GmTimestampProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateTimestamp(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a time with time zone.
     */
    private static void evaluateAndCopyTimeWithTimezoneColumn(GmTimeWithTimezoneProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateTimeWithTimezone(evalContext));
            }
        });
    }

    /**
     * Same segment loop, evaluating the node as a timestamp with time zone.
     */
    private static void evaluateAndCopyTimestampWithTimezoneColumn(GmTimestampWithTimezoneProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateTimestampWithTimezone(evalContext));
            }
        });
    }


    /**
     * Same segment loop for string columns, one of the two types allowed to come from a nullable
     * filter node.
     */
    private static void evaluateAndCopyStringColumn(GmStringProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.set(dstOffset + i, filterNode.evaluateString(evalContext));
            }
        });
    }

    /**
     * Same segment loop for string-set columns, also allowed to come from a nullable node; values
     * are written through the property's SET method.
     */
    private static void evaluateAndCopyStringSetColumn(GmStringSetProperty columnProperty, long numRowsInBlock,
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier, LeafNode filterNode, long dstOffset) {
        evaluateAndCopyColumnWithCopier(numRowsInBlock, contextSupplier, (from, to, evalContext) -> {
            for (long i = from; i < to; i++) {
                evalContext.setSolution(i);
                columnProperty.SET(dstOffset + i, filterNode.evaluateStringSet(evalContext));
            }
        });
    }

    /**
     * Callback used by evaluateAndCopyColumnWithCopier. copy receives a half-open range [from, to)
     * of solution indices within one block, plus the calling thread's own evaluation context.
     */
    @FunctionalInterface
    private interface SegmentCopier {
        void copy(long from, long to, EvaluationContextOverSolutionBlock evalContext);
    }
}
