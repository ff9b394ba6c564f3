package oracle.pgx.engine.instance;

import oracle.pgx.common.Mutable;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;

/**
 * Releases the runtime structures of graphs, tables, properties, label indexes and vector scalars.
 * Graphs and tables are closed unconditionally. Properties, labels and label indexes go through
 * freeSynchronizedResource, which closes them only if their lock can be taken without waiting.
 */
public class Deallocator {

    public void freeGraphWithProperties(GmGraphWithProperties graphWithProperties) {
        graphWithProperties.close();
    }

    public void freeGraph(GmGraph graph) {
        graph.close();
    }

    public void freeTable(EntityTableWithProperties<?> table) {
        table.close();
    }

    /**
     * Returns false only when the lock is held elsewhere; the resource then stays open and the
     * caller can try again. A null resource counts as freed and returns true. The lock is released
     * in finally even if close throws.
     */
    private boolean freeSynchronizedResource(SynchronizedMemoryResource resource) {
        if (resource != null) {
            if (resource.tryLock()) {
                try {
                    resource.close();
                } finally {
                    if (resource != null) {
                        resource.unlock();
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean freeProperty(GmProperty<?> property) {
        return freeSynchronizedResource(property);
    }

    public void freeLabels(GmProperty<?> labels) {
        freeSynchronizedResource(labels);
    }

    public void freeLabelIndex(GmLabelIndex labelIndex) {
        freeSynchronizedResource(labelIndex);
    }

    /**
     * Only scalars that hold a Vect are freed. Any other value, null included since it fails
     * instanceof, raises IllegalArgumentException.
     */
    public void freeVectorScalar(Mutable<?> scalar) {
        Object value = scalar.GET();
        if (value instanceof Vect) {
            ((SynchronizedMemoryResource) value).close();
        } else {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_FREE_NON_VECTOR_SCALARS", new Object[0]));
        }
    }
}
