/*
 * Indexes the given functions in a LinkedHashMap under their toString text, so find joins
 * namespace and function name with a dot, and getUdfs keeps insertion order.
 */
package oracle.pgx.udf;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import oracle.pgx.runtime.udf.Udf;

/**
 * The user-defined functions known to the engine, by {@code namespace.functionName}.
 */
public class UdfInventory {

    private final Map<String, Udf> udfs = new LinkedHashMap<>();

    public UdfInventory(Collection<Udf> udfs) {
        // A later function with an equal toString replaces the earlier one and keeps its position.
        udfs.forEach(udf -> this.udfs.put(udf.toString(), udf));
    }

    public Optional<Udf> find(String namespace, String functionName) {
        return Optional.ofNullable(udfs.get(namespace + "." + functionName));
    }

    public Collection<Udf> getUdfs() {
        return Collections.unmodifiableCollection(udfs.values());
    }
}
