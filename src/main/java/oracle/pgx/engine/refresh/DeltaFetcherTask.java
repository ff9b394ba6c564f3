/*
 * Fetches deltas on the server queue each time it runs, but never starts an update itself, because
 * it discards the size of the fetched change set.
 */
package oracle.pgx.engine.refresh;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.exec.InternalTask;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.persistence.PersistenceManager;

final class DeltaFetcherTask extends AutoRefreshTask {
  public DeltaFetcherTask(GraphConfig cfg, boolean pinned, InstanceManager instanceManager,
      PersistenceManager persistenceManager) {
    super(cfg, pinned, instanceManager, persistenceManager);
  }

  @Override
  public void run() {
    // Schedule fetch
    Server.enqueue(new InternalTask<Void>(TaskType.FETCH_DELTAS) {
      @Override
      public Void doCall() throws Exception {
        // The returned change set size, including -1 for an invalid change cache, is ignored here.
        persistenceManager.fetchDeltas(config);
        return null;
      }
    });
  }
}
