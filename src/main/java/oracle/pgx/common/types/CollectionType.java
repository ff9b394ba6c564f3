package oracle.pgx.common.types;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Kind of a collection: a set without duplicates, a sequence with them, or an order, a sequence
 * without duplicates. The class is the Java collection of the same behaviour.
 */
public enum CollectionType implements Type {
    SET(Set.class),
    SEQUENCE(List.class),
    ORDER(LinkedHashSet.class);

    private final Class<?> typeClass;

    CollectionType(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }
}
