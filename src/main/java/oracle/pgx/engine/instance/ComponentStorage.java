/*
 * Holds vertex components in a flattened layout: component c is the slice of componentsArray from
 * beginComponents[c] up to but excluding beginComponents[c+1], with internal int vertex ids as
 * elements. Clients get a proxy over one slice whose iterator converts ids to vertex keys through
 * the KeyConverter on demand. Extraction copies a slice into a newly allocated vertex set, and
 * membership tests convert the key to an id and scan the slice. Closing releases only the
 * per-vertex component id property.
 */
package oracle.pgx.engine.instance;

import java.net.URI;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.property.GmLongProperty;

public class ComponentStorage extends CollectionContainer {

  /**
   * Holds one more entry than there are components; e.g. {0,3,5} with componentsArray {4,7,9,1,2}
   * gives component 0 = ids 4, 7, 9 and component 1 = ids 1, 2.
   */
  private final int[] beginComponents;
  private final int[] componentsArray;
  private final KeyConverter keyConv;
  private final GmLongProperty compIds;

  /**
   * Constructor
   *
   * @param beginComponents indices when new components start
   * @param componentsArray actual components
   * @param keyConv vertex key converter
   * @param compIds component id for each vertex
   * @param graphName the name of the graph to which this component storage is attached
   */
  public ComponentStorage(int[] beginComponents, int[] componentsArray, KeyConverter keyConv,
      GmLongProperty compIds, String graphName) {
    super(graphName);
    this.beginComponents = beginComponents;
    this.componentsArray = componentsArray;
    this.keyConv = keyConv;
    this.compIds = compIds;
  }

  @Override
  public CollectionProxy getCollectionProxy(long compId, URI baseUri) {
    // Valid ids run from 0 to beginComponents.length-2; any other id, negative included, ends in
    // NoSuchElementException.
    if (compId >= 0 && compId < beginComponents.length - 1) {
      // Ids at or above this fixed limit are refused with ProxyException before the int casts
      // below.
      if (compId >= Integer.MAX_VALUE - 15) {
        throw new ProxyException(
            ErrorMessages.getMessage("UNSUPPORTED_COMPONENT_ID", compId, Integer.MAX_VALUE - 15));
      }
      // The proxy keeps only the slice bounds and shares componentsArray, so no elements are
      // copied; with the example above, id 1 gives start 3, end 5 and size 2.
      int start = beginComponents[(int) compId];
      int end = beginComponents[(int) compId + 1];
      return new ComponentCollectionProxy(start, end, baseUri);
    }
    throw new NoSuchElementException();
  }

  @Override
  public EntityType getElementType() {
    return EntityType.VERTEX;
  }

  @Override
  public GmCollection extractMutableCollection(long id, Allocator allocator) {
    // The elements added are internal int ids, not vertex keys.
    VertexCollection extractedCollection =
        (VertexCollection) allocator.allocateCollection(CollectionType.SET, EntityType.VERTEX);
    for (int i = beginComponents[(int) id]; i < beginComponents[(int) id + 1]; i++) {
      extractedCollection.add(componentsArray[i]);
    }
    return extractedCollection;
  }

  @Override
  public CollectionType getType() {
    return CollectionType.SET;
  }

  @Override
  public boolean contains(long collectionId, Object element) {
    // Converts the key to its internal id once, then scans the component's slice linearly.
    int elementId = keyConv.key2IntId(element);
    for (int idx = beginComponents[(int) collectionId];
        idx < beginComponents[(int) collectionId + 1]; idx++) {
      if (componentsArray[idx] == elementId) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void close() {
    // The two int arrays are ordinary heap arrays and need no release.
    AutoCloseableHelper.closeAll(new MemoryResource[]{compIds});
  }

  private class ComponentCollectionProxy implements CollectionProxy {

    private final int start;
    private final int end;
    private final URI baseUri;

    public ComponentCollectionProxy(int start, int end, URI baseUri) {
      this.start = start;
      this.end = end;
      this.baseUri = baseUri;
    }

    @Override
    public int size() throws ProxyException {
      return end - start;
    }

    @Override
    public CollectionType getType() throws ProxyException {
      // The proxy reports ORDER, while the container's getType reports SET.
      return CollectionType.ORDER;
    }

    @Override
    public Iterator<Object> iterator() {
      return new PgxVertexIterator(
          start,
          end,
          keyConv,
          componentsArray);
    }

    @Override
    public URI getBaseUri() {
      return baseUri;
    }

  }

  private static class PgxVertexIterator implements Iterator<Object> {

    private final int end;
    private final KeyConverter keyConv;
    private final int[] componentsArray;
    private int curPos;

    public PgxVertexIterator(int start, int end, KeyConverter keyConv, int[] componentsArray) {
      this.curPos = start;
      this.end = end;
      this.keyConv = keyConv;
      this.componentsArray = componentsArray;
    }

    @Override
    public boolean hasNext() {
      return curPos < end;
    }

    @Override
    public Object next() {
      // Each call maps one internal id to its vertex key and advances curPos, so conversion
      // happens only as elements are read.
      return keyConv.id2key(componentsArray[curPos++]);
    }

  }

}
