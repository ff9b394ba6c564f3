/*
 * Proxy for a runtime edge collection that returns its edges as external keys. It keeps only a
 * weak reference to the collection, so the proxy does not by itself keep the collection in memory.
 * It gives the base proxy that reference and an iterator that converts each internal edge id
 * through the key converter.
 */
package oracle.pgx.engine.instance;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeIterator;

public class EdgeCollectionProxy extends AbstractCollectionProxy<EdgeCollection> {

    /**
     * Weak so that the proxy alone does not keep the edge collection reachable; once the
     * collection is collected, get() on this reference returns null.
     */
    private final WeakReference<EdgeCollection> colRef;

    /**
     * Constructor.
     *
     * @param session
     *        the PGX session
     * @param type
     *        the collection type
     * @param keyConv
     *        the key converter
     * @param col
     *        a collection
     */
    public EdgeCollectionProxy(Session session, CollectionType type, KeyConverter keyConv, EdgeCollection col) {
        super(session, type, keyConv);
        this.colRef = new WeakReference<EdgeCollection>(col);
    }

    @Override
    protected WeakReference<EdgeCollection> getCollectionRef() {
        return colRef;
    }

    @Override
    protected Iterator<Object> iterator(EdgeCollection col) {
        return new EdgeCollectionIterator(keyConv, col.iterator());
    }

    private static final class EdgeCollectionIterator extends AbstractCollectionProxy.AbstractCollectionIterator {

        private final EdgeIterator it;

        EdgeCollectionIterator(KeyConverter keyConv, EdgeIterator it) {
            super(keyConv);
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Object next() {
            // Each internal edge id is mapped to its external key as it is read, so no converted
            // copy of the collection is built.
            return keyConv.id2key(it.next());
        }
    }

}
