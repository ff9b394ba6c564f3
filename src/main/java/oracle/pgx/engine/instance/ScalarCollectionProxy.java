/*
 * Exposes a GmCollection through AbstractCollectionProxy while holding it only weakly; the
 * superclass reaches it through getCollectionRef and iterates it with the collection's own
 * iterator.
 */
package oracle.pgx.engine.instance;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.collection.GmCollection;

/**
 * Proxy for a collection
 */
public class ScalarCollectionProxy<T, C extends GmCollection> extends AbstractCollectionProxy<C> {

    /**
     * Weak, so this proxy alone does not keep the collection reachable.
     */
    private final WeakReference<C> colRef;

    public ScalarCollectionProxy(Session session, CollectionType type, final C col) {
        super(session, type, null);
        colRef = new WeakReference<>(col);
    }

    @Override
    protected WeakReference<C> getCollectionRef() {
        return colRef;
    }

    @Override
    protected Iterator<Object> iterator(final C col) {
        return col.iterator();
    }
}
