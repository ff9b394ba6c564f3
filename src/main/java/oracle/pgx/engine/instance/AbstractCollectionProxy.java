package oracle.pgx.engine.instance;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Iterator;

import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.collection.GmCollection;

/**
 * Base class for all collection proxies.
 *
 * It is mainly responsible for validating that a corresponding
 * collection is still alive and associated proxy are still not
 * invalidated.
 *
 * Note: that classes extending this class must ensure thread-safety
 *       by making any public methods synchronized.
 */
public abstract class AbstractCollectionProxy<C extends GmCollection> extends AbstractProxy implements CollectionProxy {

  private final CollectionType type;

  protected final KeyConverter keyConv;

  public AbstractCollectionProxy(Session session, CollectionType type, KeyConverter keyConv) {
    super(session);
    this.type = type;
    this.keyConv = keyConv;
  }

  protected abstract WeakReference<C> getCollectionRef();

  protected abstract Iterator<Object> iterator(C collection);

  @Override
  public CollectionType getType() {
    // Validates only to fail on a dead session or freed collection; the type itself is stored
    // locally.
    validateAndGetCol();
    return type;
  }

  @Override
  public int size() {
    // Throws ArithmeticException if the collection holds more than Integer.MAX_VALUE elements.
    return Math.toIntExact(validateAndGetCol().size());
  }

  @Override
  public Iterator<Object> iterator() {
    return iterator(validateAndGetCol());
  }

  @Override
  public URI getBaseUri() {
    // Not validated, so it works even after the session is destroyed.
    return session.getBaseUri();
  }

  /**
   * Validates that the collection for which this proxy was created still hasn't been
   * garbage collected and returns it.
   */
  private synchronized C validateAndGetCol() {
    validateSession();

    C col = getCollectionRef().get();
    validateNotGarbageCollected(col);

    return col;
  }

  /**
   * Iterators are read-only: remove always throws.
   */
  protected abstract static class AbstractCollectionIterator implements Iterator<Object> {

    protected final KeyConverter keyConv;

    AbstractCollectionIterator(KeyConverter keyConv) {
      this.keyConv = keyConv;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("CANNOT_REMOVE_COLLECTION_ELEMENT"));
    }
  }
}
