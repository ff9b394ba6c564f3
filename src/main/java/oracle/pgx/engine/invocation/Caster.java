/*
 * Converts one indexed value of a source property into a target property.
 */
package oracle.pgx.engine.invocation;

import oracle.pgx.runtime.property.GmProperty;

interface Caster<S extends GmProperty<?>, T extends GmProperty<?>> {
    void cast(long idx, S source, T target);
}
