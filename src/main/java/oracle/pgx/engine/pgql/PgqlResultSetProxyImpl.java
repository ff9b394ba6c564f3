/*
 * Holds a finished PGQL result set and serves its rows. Rows live in solution blocks, and each
 * block maps to its per-column result elements, each carrying a filter node and an evaluation
 * context over that block. A row is produced by setting each context's solution index and
 * evaluating the column's node, either in order through the iterator or by 1-based position via
 * getResultRow, whose numbering walks the blocks in map order. close releases the match context,
 * the blocks and the evaluation contexts and empties both collections. After that getResults
 * throws, and iterators throw once the match context reports itself closed.
 */
package oracle.pgx.engine.pgql;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.NameGenerator;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.runtime.subgraphmatch.ExpressionEvalUtil;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

public class PgqlResultSetProxyImpl implements PgqlResultSetProxy, AutoCloseable {

    /**
     * A unique name generated with the "pgql" prefix.
     */
    private final String id = NameGenerator.getUniqueName("pgql");
    private final String graphName;
    private final SubgraphMatchContext subMatchCtx;
    /**
     * The constructor makes a LinkedHashMap copy, so the block order stays fixed. Both iteration
     * and getResultRow number rows by walking this order, so positions stay consistent between
     * calls.
     */
    private final Map<SolutionBlock, List<PgqlResultElementImpl>> resultElementsMap;
    /**
     * Computed once at construction; it is not recomputed after close clears the map.
     */
    private final long numResults;
    /**
     * The common column list, used by name when looking up a column's position and by
     * getResultElements.
     */
    private final List<PgqlResultElementImpl> resultElements;
    /**
     * Read only by this class's own checkNotClosed; iterators check the match context instead.
     */
    private boolean closed;
    private final URI baseUri;

    /**
     * Each call to iterator() starts a fresh walk from the first block.
     */
    private static final class PgqlResultSetIterable implements Iterable<List<Object>> {

        private final SubgraphMatchContext subMatchCtx;
        private final Map<SolutionBlock, List<PgqlResultElementImpl>> resultElementsMap;

        public PgqlResultSetIterable(SubgraphMatchContext subMatchCtx, Map<SolutionBlock, List<PgqlResultElementImpl>> resultElementsMap) {
            this.subMatchCtx = subMatchCtx;
            this.resultElementsMap = resultElementsMap;
        }

        @Override
        public Iterator<List<Object>> iterator() {
            return new PgqlResultSetIterator(subMatchCtx, resultElementsMap);
        }
    }

    private static final class PgqlResultSetIterator implements Iterator<List<Object>> {

        /**
         * Index of the next row within currentSolutionBlock, not across the whole result set.
         */
        private long cursor = 0;
        private final SubgraphMatchContext subMatchCtx;
        private final Iterator<Map.Entry<SolutionBlock, List<PgqlResultElementImpl>>> solutionBlockIterator;
        private SolutionBlock currentSolutionBlock;
        private List<PgqlResultElementImpl> currentResultElements;

        public PgqlResultSetIterator(SubgraphMatchContext subMatchCtx, Map<SolutionBlock, List<PgqlResultElementImpl>> resultElementsMap) {
            this.subMatchCtx = subMatchCtx;
            this.solutionBlockIterator = resultElementsMap.entrySet().iterator();
            this.currentSolutionBlock = null;
            this.currentResultElements = null;
        }

        @Override
        public boolean hasNext() {
            checkNotClosed();
            // True while the current block still has rows or another block remains. This relies on
            // blocks being non-empty, which next asserts.
            return (currentSolutionBlock != null && cursor < currentSolutionBlock.getSolutionCount())
                    || solutionBlockIterator.hasNext();
        }

        @Override
        public List<Object> next() {
            checkNotClosed();
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Moves to the next block when none has been read yet or the current one is used up,
            // and resets the cursor. For blocks of 2 and 3 rows, calls one and two read the first
            // block at cursors 0 and 1. The third call sees cursor == 2, switches blocks and reads
            // cursor 0.
            if (currentSolutionBlock == null || currentSolutionBlock.getSolutionCount() == cursor) {
                Map.Entry<SolutionBlock, List<PgqlResultElementImpl>> currentEntry = solutionBlockIterator.next();
                currentSolutionBlock = currentEntry.getKey();
                currentResultElements = currentEntry.getValue();
                assert currentSolutionBlock.getSolutionCount() > 0;
                cursor = 0;
            }
            List<Object> result = new ArrayList<>(currentResultElements.size());
            for (PgqlResultElementImpl resultElement : currentResultElements) {
                // The context belongs to the result element and is also used by getResultRow and
                // other iterators. Its solution index is therefore set immediately before each
                // evaluation.
                EvaluationContextOverSolutionBlock evaluationContext = resultElement.getEvaluationContext();
                evaluationContext.setSolution(cursor);
                FilterNode filterNode = resultElement.getFilterNode();
                result.add(ExpressionEvalUtil.evaluateExpression(filterNode, evaluationContext, true));
            }
            ++cursor;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void checkNotClosed() {
            // Checks the shared match context rather than the proxy's closed flag, so an iterator
            // stops working as soon as close has run.
            if (subMatchCtx.isClosed()) {
                throw new IllegalStateException(ErrorMessages.getMessage("PGQL_RESULTSET_CLOSED"));
            }
        }
    }

    public PgqlResultSetProxyImpl(String graphName, SubgraphMatchContext subMatchCtx,
                                  Map<SolutionBlock, List<PgqlResultElementImpl>> resultElementsMap,
                                  List<PgqlResultElementImpl> resultElements, URI baseUri) {
        this.subMatchCtx = subMatchCtx;
        this.resultElementsMap = new LinkedHashMap<>(resultElementsMap);
        // The total row count is the sum of the block sizes; for example, blocks of 5 and 7 give
        // 12.
        this.numResults = resultElementsMap.keySet().stream().mapToLong(SolutionBlock::getSolutionCount).sum();
        this.resultElements = resultElements;
        this.graphName = graphName;
        this.baseUri = baseUri;
    }

    public Collection<SolutionBlock> getSolutions() {
        return resultElementsMap.keySet();
    }

    public Map<SolutionBlock, List<PgqlResultElementImpl>> getResultElementsMap() {
        return resultElementsMap;
    }

    @Override
    public void close() {
        // Marks the proxy closed and closes the match context first. It then closes each block
        // with its elements' contexts, and finally the common elements' contexts, clearing each
        // collection.
        this.closed = true;
        this.subMatchCtx.close();
        resultElementsMap.entrySet().forEach(e -> {
            AutoCloseableHelper.closeAll(e.getKey());
            AutoCloseableHelper.closeAll(e.getValue().stream().map(PgqlResultElementImpl::getEvaluationContext));
        });
        resultElementsMap.clear();
        AutoCloseableHelper.closeAll(resultElements.stream().map(PgqlResultElementImpl::getEvaluationContext));
        resultElements.clear();
    }

    public String getId() {
        return id;
    }

    public String getGraphName() {
        return this.graphName;
    }

    public List<? extends PgqlResultElement> getResultElements() {
        return resultElements;
    }

    public Iterable<List<Object>> getResults() {
        // Only the proxy flag is checked here; the returned iterable's iterators check the match
        // context on each call.
        checkNotClosed();
        return new PgqlResultSetIterable(subMatchCtx, resultElementsMap);
    }

    /**
     * Returns a row for a cursor (1-indexed)
     *
     * @param cursor the position of the row (1-indexed)
     */
    public List<Object> getResultRow(long cursor) throws PgqlException {
        // Converts the position to a 0-based index and subtracts each block's size until the index
        // fits. With blocks of 5 and 7, cursor 8 gives index 7. Since 7 is not below 5 it becomes
        // 2, which selects the third row of the second block. Positions past the total throw
        // NoSuchElementException.
        long index = cursor - 1;
        for (Map.Entry<SolutionBlock, List<PgqlResultElementImpl>> solutionBlockEntry : resultElementsMap.entrySet()) {
            SolutionBlock solutionBlock = solutionBlockEntry.getKey();
            if (index < solutionBlock.getSolutionCount()) {
                List<PgqlResultElementImpl> solutionBlockResultElements = solutionBlockEntry.getValue();
                List<Object> result = new ArrayList<>(solutionBlockResultElements.size());
                for (PgqlResultElementImpl resultElement : solutionBlockResultElements) {
                    EvaluationContextOverSolutionBlock evaluationContext = resultElement.getEvaluationContext();
                    evaluationContext.setSolution(index);
                    FilterNode filterNode = resultElement.getFilterNode();
                    result.add(ExpressionEvalUtil.evaluateExpression(filterNode, evaluationContext, true));
                }
                return result;
            }
            index -= solutionBlock.getSolutionCount();
        }
        throw new NoSuchElementException();
    }

    /**
     * Finds the column by variable name, checks that it holds vertices or edges matching
     * filterType, and returns the index stored in the column's RefNode.
     */
    public int getPositionInSolution(String columnName, FilterType filterType) {
        assert resultElements.size() > 0;
        int columnIndex = getColumnNumber(columnName);
        PgqlResultElementImpl resultElem = resultElements.get(columnIndex);
        FilterNode filterNode = resultElem.getFilterNode();
        checkValidColumnName(filterNode, filterType, columnName);
        assert filterNode instanceof RefNode;
        return ((RefNode) filterNode).getIndex();
    }

    /**
     * Returns the first column whose variable name matches; an unknown name throws
     * IllegalArgumentException.
     */
    private int getColumnNumber(String columnName) {
        for (int i = 0; i < resultElements.size(); i++) {
            if (resultElements.get(i).getVarName().equals(columnName)) {
                return i;
            }
        }
        throw new IllegalArgumentException(ErrorMessages.getMessage("COLUMN_NAME_DOES_NOT_EXIST", columnName));
    }

    private void checkValidColumnName(FilterNode filterNode, FilterType filterType, String columnName) {
        // The column must be a vertex or edge column, and its kind must also match the filter
        // type. For example, a VERTEX column requested with FilterType.EDGE fails the second
        // check.
        if (filterNode.getType() != ValueType.EDGE && filterNode.getType() != ValueType.VERTEX) {
            throw new IllegalArgumentException(
                ErrorMessages.getMessage("INVALID_COLUMN_FOR_COLLECTION_GENERATION", columnName));
        }

        if ((filterNode.getType() == ValueType.EDGE && filterType != FilterType.EDGE)
            || (filterNode.getType() == ValueType.VERTEX) && filterType != FilterType.VERTEX) {
            throw new IllegalArgumentException(
                ErrorMessages.getMessage("WRONG_COLUMN_FOR_FILTER_TYPE", columnName));
        }
    }

    public long getNumResults() {
        return numResults;
    }

    public URI getBaseUri() {
        return this.baseUri;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException(ErrorMessages.getMessage("PGQL_RESULTSET_CLOSED"));
        }
    }
}
