package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Loads a heterogeneous graph from the files of the vertex and edge tables of its config.
 */
public class GraphLoader extends Loader {

    public GraphLoader(TaskContext origin, List<GraphBuilderListener> listeners, RelationalGraphConfig config) {
        super(origin, listeners, config);
    }
}
