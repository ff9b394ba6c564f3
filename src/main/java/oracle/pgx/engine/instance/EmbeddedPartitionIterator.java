/*
 * Iterates over components laid out as offset ranges in a flat vertex array, yielding one
 * VertexCollection for each adjacent pair of beginComponents entries, with the pair's position as
 * the component id.
 */
package oracle.pgx.engine.instance;

import java.util.Iterator;
import java.util.function.Function;

import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.VertexCollection;
import oracle.pgx.runtime.KeyConverter;

class EmbeddedPartitionIterator<ID> implements Iterator<VertexCollection<ID>> {

    private final PgxGraph graph;
    /**
     * Index of the next component to return; it only grows.
     */
    private int curPos = 0;
    private final String collectionNamespace;
    private final int[] beginComponents;
    private final KeyConverter keyConv;
    private final int[] compArray;
    private final Function<ID, PgxVertex<ID>> boxer;

    EmbeddedPartitionIterator(PgxGraph graph, String collectionNamespace, int[] beginComponents, KeyConverter keyConv,
            int[] compArray, Function<ID, PgxVertex<ID>> boxer) {
        this.graph = graph;
        this.collectionNamespace = collectionNamespace;
        this.beginComponents = beginComponents;
        this.keyConv = keyConv;
        this.compArray = compArray;
        this.boxer = boxer;
    }

    @Override
    public boolean hasNext() {
        // The last offset only closes the final range, so n+1 offsets mean n components.
        return curPos < beginComponents.length - 1;
    }

    @Override
    public VertexCollection<ID> next() {
        // Callers must check hasNext first; past the last component, curPos + 1 is outside
        // beginComponents.
        ComponentsProxyImpl.VertexCollectionWrap<ID> vertices = new ComponentsProxyImpl.VertexCollectionWrap<>(
                beginComponents[curPos], beginComponents[curPos + 1], graph, collectionNamespace, keyConv, compArray,
                boxer, curPos);
        ++curPos;
        return vertices;
    }
}
