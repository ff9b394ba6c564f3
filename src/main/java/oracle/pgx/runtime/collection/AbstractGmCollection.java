package oracle.pgx.runtime.collection;

import java.util.Collection;

/**
 * Mutable collection backed by a fastutil collection; the subclass picks the backing kind (hash
 * set, list or linked hash set) and with it the set, sequence or order semantics.
 */
public abstract class AbstractGmCollection<E, C extends Collection<E>> implements GmCollection<E> {

    protected final C data;
    private final int elementBytes;

    protected AbstractGmCollection(C data, int elementBytes) {
        this.data = data;
        this.elementBytes = elementBytes;
    }

    @Override
    public long size() {
        return data.size();
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public GmCollection<E> toMutable() {
        return this;
    }

    @Override
    public long getSizeInBytes() {
        return (long) data.size() * elementBytes;
    }

    /**
     * Copies into a new instance of the same class, which must have a public no-argument constructor.
     */
    @Override
    @SuppressWarnings("unchecked")
    public AbstractGmCollection<E, C> clone() {
        try {
            AbstractGmCollection<E, C> copy = getClass().getDeclaredConstructor().newInstance();
            copy.data.addAll(data);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
