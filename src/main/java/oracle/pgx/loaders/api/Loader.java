package oracle.pgx.loaders.api;

import java.io.IOException;
import java.util.List;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.text.DelimitedText;
import oracle.pgx.loaders.text.TableLayout;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Loads the graph of a file graph config from its vertex and edge files. The data source version
 * is made of the sizes and modification times of the files, so it changes when a file is written.
 */
public class Loader implements AutoCloseable {

    private final TaskContext origin;
    private final List<GraphBuilderListener> listeners;
    private final GraphConfig config;
    private final List<TableLayout> vertexTables;
    private final List<TableLayout> edgeTables;
    private boolean reverseEdges;
    private String version;

    Loader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        this.origin = origin;
        this.listeners = listeners;
        this.config = config;
        this.vertexTables = GraphFiles.vertexLayouts(config);
        this.edgeTables = GraphFiles.edgeLayouts(config);
    }

    /**
     * The runtime always builds topologies semi-sorted (the engine relies on it), so there is nothing
     * to switch off.
     */
    public void doSemiSort(boolean semiSort) {
    }

    /** Whether the reverse edges are made right after loading rather than when the graph is empowered. */
    public void createReverseEdges(boolean reverseEdges) {
        this.reverseEdges = reverseEdges;
    }

    public GmGraphWithProperties loadGraphAndProperties() throws LoaderException {
        // taken before reading, so that a file written during the load shows as a newer version
        version = readVersion();
        GmGraphWithProperties graph = GraphFiles.load(origin.getDataStructureFactory(), vertexTables, edgeTables);
        if (reverseEdges) {
            graph.getGraph().makeReverseEdges();
        }
        for (GraphBuilderListener listener : listeners) {
            listener.graphLoaded(config, graph);
        }
        return graph;
    }

    /** The version of the files when the graph was loaded, or now if it was not. */
    public String getDataSourceVersion() throws LoaderException {
        return version != null ? version : readVersion();
    }

    private String readVersion() throws LoaderException {
        try {
            return DelimitedText.version(GraphFiles.uris(vertexTables, edgeTables));
        } catch (IOException e) {
            throw new LoaderException("cannot read the version of the files of " + config.getName(), e);
        }
    }

    /** Lets the delta updater of the config, if it has one, track changes from the given version on. */
    public static void initializeDeltaUpdaters(GraphConfig config, String version) {
        LoaderFacade facade = GraphIo.findFacade(config);
        if (facade.supportsDeltaUpdate(config)) {
            facade.getUpdater(config).initialize(version);
        }
    }

    /** Files are read whole during the load, so nothing stays open. */
    @Override
    public void close() {
    }
}
