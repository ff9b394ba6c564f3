package oracle.pgx.engine.instance;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.common.Measurable;

/**
 * Named slot for a Measurable instance that may not be loaded yet. A null instance means not
 * loaded and counts as zero bytes.
 */
public abstract class Loadable<T extends Measurable> implements Measurable {

    private String name;
    private T instance;

    public Loadable(String name) {
        setName(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isLoaded() {
        return instance != null;
    }

    public void set(T instance) {
        this.instance = instance;
    }

    public T get() {
        return instance;
    }

    @Override
    public long getSizeInBytes() {
        if (instance == null) {
            return 0L;
        } else {
            return instance.getSizeInBytes();
        }
    }

    /**
     * Keeps the collection's iteration order and puts null in the list for each loadable that is
     * not loaded.
     */
    public static <T extends Measurable, L extends Loadable<T>> List<T> extractInstances(Collection<L> loadables) {
        return loadables.stream().map(Loadable::get).collect(Collectors.toList());
    }
}
