package oracle.pgx.runtime.graphconstruction;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;

/**
 * Told by the loaders about every graph and table they build from a data source, before it is
 * handed to the engine.
 */
public interface GraphBuilderListener {

    default void graphLoaded(GraphConfig config, GmGraphWithProperties graph) {
    }

    default void tableLoaded(GraphTableConfig config, GmRowTableWithProperties table) {
    }
}
