package oracle.pgx.runtime.collection;

/**
 * The element-type independent part of the synchronized collection wrappers of
 * {@link VertexCollections} and {@link EdgeCollections}: every call but iterator() holds the
 * wrapper's lock, and copies are wrapped again.
 */
abstract class SynchronizedGmCollection<E, C extends GmCollection<E>> implements GmCollection<E> {

    final C inner;

    SynchronizedGmCollection(C inner) {
        this.inner = inner;
    }

    /** Wraps a copy of the inner collection like this one. */
    abstract GmCollection<E> wrap(C collection);

    @Override
    public synchronized long size() {
        return inner.size();
    }

    @Override
    public synchronized void clear() {
        inner.clear();
    }

    @Override
    public synchronized long getSizeInBytes() {
        return inner.getSizeInBytes();
    }

    @Override
    public synchronized boolean isMutable() {
        return inner.isMutable();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized GmCollection<E> clone() {
        return wrap((C) inner.clone());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized GmCollection<E> toMutable() {
        return inner.isMutable() ? this : wrap((C) inner.toMutable());
    }
}
