/*
 * Fetches deltas on the server queue and starts the inherited update chain only when the fetched
 * change set reaches the configured update threshold or the change cache has become invalid. The
 * fetch task's Boolean result feeds the consumer from checkUpdate, which calls scheduleUpdateTask
 * only on true. That call still returns early when the shared update lock is already held.
 */
package oracle.pgx.engine.refresh;

import java.util.function.Consumer;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.exec.InternalTask;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.persistence.PersistenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DeltaFetcherCheckThresholdTask extends AutoRefreshTask {

  private static final Logger LOG = LoggerFactory.getLogger(DeltaFetcherCheckThresholdTask.class);

  public DeltaFetcherCheckThresholdTask(GraphConfig cfg, boolean pinned, InstanceManager instanceManager,
      PersistenceManager persistenceManager) {
    super(cfg, pinned, instanceManager, persistenceManager);
  }

  @Override
  public void run() {
    // Schedule fetch
    fetchDeltasCheckThreshold()
        // Check if an update is necessary once the fetch finished
        .thenAccept(checkUpdate());
  }

  private Consumer<Boolean> checkUpdate() {
    return updateRequested -> {
      if (!updateRequested) {
        // no updateThreshold reached -> no need to update
        return;
      }
      // updateThreshold reached -> schedule update
      scheduleUpdateTask();
    };
  }

  private PgxFuture<Boolean> fetchDeltasCheckThreshold() {
    return Server.enqueue(new InternalTask<Boolean>(TaskType.FETCH_DELTAS) {
      @Override
      public Boolean doCall() throws Exception {
        long changeSetSize = persistenceManager.fetchDeltas(config);

        // A size of -1 forces an update whatever the threshold is, because the cached change set
        // can no longer be trusted.
        if (changeSetSize == -1) {
          LOG.debug("Forcing update since the change cache became invalid");
          return true;
        }

        // The threshold is read from the config again on every run; -1 means no threshold, so no
        // update is requested.
        int updateThreshold = config.getLoading().getUpdateThreshold();
        if (updateThreshold == -1) {
          return false;
        }

        // Reaching the threshold counts as a hit. With a threshold of 100, a size of 99 returns
        // false and a size of 100 returns true.
        if (changeSetSize < updateThreshold) {
          LOG.trace("Change set size didn't hit threshold: {}/{}", changeSetSize, updateThreshold);
          return false;
        } else {
          LOG.debug("Change set size hit threshold: {}/{}", changeSetSize, updateThreshold);
          return true;
        }
      }
    });
  }
}
