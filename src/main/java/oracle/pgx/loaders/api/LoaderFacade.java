package oracle.pgx.loaders.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.api.DataListener;
import oracle.pgx.common.Pair;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Entry to the loading of graphs kept in files: loaders, and the delta updaters that track the
 * files of file graphs for their automatic refresh.
 */
public final class LoaderFacade {

    static final LoaderFacade INSTANCE = new LoaderFacade();

    private final Map<GraphConfig, DeltaUpdater> updaters = new ConcurrentHashMap<>();

    private LoaderFacade() {
    }

    /**
     * The listeners that receive pushed vertex and edge data; files are read and written directly,
     * so there are none.
     */
    public Pair<List<DataListener>, List<DataListener>> prepare(TaskContext origin, GraphConfig config,
            boolean prepareForRead) {
        return new Pair<>(Collections.emptyList(), Collections.emptyList());
    }

    public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        if (config instanceof RelationalGraphConfig) {
            return new GraphLoader(origin, listeners, (RelationalGraphConfig) config);
        }
        return new Loader(origin, listeners, config);
    }

    /** A loader for reading the data source version, or loading outside a task. */
    public Loader getLoader(GraphConfig config) {
        return getLoader(TaskContext.DEFAULT_TASK_CONTEXT, Collections.emptyList(), config);
    }

    /**
     * Changes are tracked for file graphs whose config asks for fetching them (a fetch interval);
     * other graphs are refreshed by reading them anew.
     */
    public boolean supportsDeltaUpdate(GraphConfig config) {
        Integer fetchIntervalSec = config.getLoading().getFetchIntervalSec();
        return config instanceof FileGraphConfig && fetchIntervalSec != null && fetchIntervalSec > 0;
    }

    public DeltaUpdater getUpdater(GraphConfig config) {
        return updaters.computeIfAbsent(config, DeltaUpdater::new);
    }

    /** Forgets the updater of a config that is no longer used. */
    public void clearCache(GraphConfig config) {
        updaters.remove(config);
    }
}
