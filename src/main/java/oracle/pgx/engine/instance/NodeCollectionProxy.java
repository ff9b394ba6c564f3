/*
 * Exposes a runtime vertex collection to a session as a sequence of user-facing vertex keys. The
 * base proxy gets the collection through the weak reference and asks for an iterator. That
 * iterator turns each internal vertex id into its key.
 */
package oracle.pgx.engine.instance;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexIterator;

public class NodeCollectionProxy extends AbstractCollectionProxy<VertexCollection> {
  /**
   * Held weakly so the proxy does not keep the vertex collection alive after its owner lets it go.
   */
  private final WeakReference<VertexCollection> colRef;

  public NodeCollectionProxy(Session session, CollectionType type, KeyConverter keyConv, VertexCollection col) {
    super(session, type, keyConv);
    this.colRef = new WeakReference<>(col);
  }

  @Override
  protected WeakReference<VertexCollection> getCollectionRef() {
    return colRef;
  }

  @Override
  protected Iterator<Object> iterator(VertexCollection col) {
    return new NodeCollectionIterator(keyConv, col.iterator());
  }

  private static final class NodeCollectionIterator extends AbstractCollectionIterator {
    private final VertexIterator it;

    NodeCollectionIterator(KeyConverter keyConv, VertexIterator it) {
      super(keyConv);
      this.it = it;
    }

    @Override
    public boolean hasNext() {
      return it.hasNext();
    }

    @Override
    public Object next() {
      // Converts the next internal vertex id into the user-visible key through the shared
      // KeyConverter.
      return keyConv.id2key(it.nextVertex());
    }
  }
}
