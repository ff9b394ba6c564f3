/*
 * Passes boolean operations straight to the wrapped fastutil collection, so duplicates, order and
 * hashing are whatever that collection does.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

/**
 * Base of the {@code boolean} collections, on a fastutil collection.
 */
public abstract class AbstractBooleanCollection
        extends AbstractGmCollection<Boolean, it.unimi.dsi.fastutil.booleans.BooleanCollection> implements BooleanCollection {

    protected AbstractBooleanCollection(it.unimi.dsi.fastutil.booleans.BooleanCollection data) {
        // Passes 1 where the double and float collections pass their type's byte width.
        super(data, 1);
    }

    @Override
    public boolean add(boolean value) {
        return data.add(value);
    }

    @Override
    public boolean remove(boolean value) {
        // fastutil names its primitive remove rem so that it does not clash with
        // Collection.remove(Object); it removes one occurrence.
        return data.rem(value);
    }

    @Override
    public boolean contains(Object element) {
        // A null or non-Boolean element gives false without unboxing.
        return element instanceof Boolean && data.contains((boolean) (Boolean) element);
    }

    @Override
    public BooleanIterator iterator() {
        return data.iterator();
    }
}
