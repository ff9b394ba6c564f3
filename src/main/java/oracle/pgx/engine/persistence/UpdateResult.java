package oracle.pgx.engine.persistence;

import oracle.pgx.common.PgxSensitiveDataLogger;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class describes the result of a refresh operation, which is either a
 * generated "in-place" refresh of properties (a modification of the existing raw
 * graph) or the creation and load of a new snapshot. The fields of this class
 * must not be changed.
 *
 */
public class UpdateResult {
    private static final Logger LOG = LoggerFactory.getLogger(UpdateResult.class);

    private final RawGraph graph;
    private final RefreshType type;

    /**
     * Describes an update result.
     * @param graph the updated raw graph, or {@code null} if the graph was closed
     * @param type the type of update
     */
    public UpdateResult(RawGraph graph, RefreshType type) {
        this.graph = graph;
        this.type = type;
    }

    @Override
    public String toString() {
        return "UpdateResult{" + "graph=" + graph + ", type=" + type + '}';
    }

    /**
     * @return the updated graph
     */
    public RawGraph getGraph() {
        return graph;
    }

    /**
     * @return the type of update, i.e. in place property value refresh or new
     *         graph snapshot.
     */
    public RefreshType getType() {
        return type;
    }

    /**
     * Rollback the updated raw graph. In case the update resulted in the
     * generation of a completely new raw graph instance, this method will close
     * the instance and free the resources used by it.
     */
    public void rollbackRawGraph() {
        // An in-place update changed the live graph, so there is no separate instance to release
        // here.
        if (type != RefreshType.NEW_SNAPSHOT) {
            PgxSensitiveDataLogger.debug(LOG, "Not rolling back {} as no new snapshot was created (type: {})", this, type);
            return;
        }
        // The graph is null when it was already closed, and then there is nothing left to free.
        if (getGraph() != null) {
            AutoCloseableHelper.closeAll(new MemoryResource[]{getGraph().getGraphWithProperties()});
        }
    }
}
