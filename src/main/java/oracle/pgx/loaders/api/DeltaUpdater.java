package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the files of a file graph config against the version of its latest loaded snapshot. A
 * change is a file whose size or modification time differs from that version; applying the
 * changes reloads the whole graph as a new snapshot. The cache is valid once a version is known.
 */
public final class DeltaUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(DeltaUpdater.class);

    private final GraphConfig config;
    private String version;
    private long changes;

    DeltaUpdater(GraphConfig config) {
        this.config = config;
    }

    /** Starts tracking changes from the given version, the one of a snapshot just loaded. */
    public synchronized void initialize(String version) {
        this.version = version;
        this.changes = 0;
    }

    public synchronized boolean isCacheValid() {
        return version != null;
    }

    /** Number of changed files found by the last fetch. */
    public synchronized long getChangesCount() {
        return changes;
    }

    /** The version of the latest loaded snapshot. */
    public synchronized String getVersion() {
        return version;
    }

    /**
     * Compares the files with the version; returns the number of newly changed files, or -1 (and
     * the cache becomes invalid) if there is no version or the files cannot be checked.
     */
    public synchronized long fetchChanges() {
        if (version == null) {
            return -1;
        }
        String current;
        try (Loader loader = GraphIo.findFacade(config).getLoader(config)) {
            current = loader.getDataSourceVersion();
        } catch (LoaderException e) {
            LOG.warn("cannot check the files of {}: {}", config.getName(), e.getMessage());
            version = null;
            return -1;
        }
        String[] given = version.split(";", -1);
        String[] now = current.split(";", -1);
        long count = Math.abs(given.length - now.length);
        for (int i = 0; i < Math.min(given.length, now.length); i++) {
            if (!given[i].equals(now[i])) {
                count++;
            }
        }
        long fetched = Math.max(0, count - changes);
        changes = count;
        return fetched;
    }

    /** Loads the current files as a new snapshot, whose version becomes the tracked one. */
    public synchronized GmGraphWithProperties deltaUpdate(GmGraphWithProperties oldGraph) {
        try (Loader loader = GraphIo.findFacade(config).getLoader(config)) {
            GmGraphWithProperties graph = loader.loadGraphAndProperties();
            initialize(loader.getDataSourceVersion());
            return graph;
        } catch (LoaderException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
