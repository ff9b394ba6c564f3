/*
 * Runs the full update chain on every invocation, without fetching deltas or checking a threshold.
 * The inherited lock check skips a run while another update chain is active.
 */
package oracle.pgx.engine.refresh;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.persistence.PersistenceManager;

final class PeriodicAutoRefreshTask extends AutoRefreshTask {

  public PeriodicAutoRefreshTask(GraphConfig cfg, boolean pinned, InstanceManager instanceManager,
      PersistenceManager persistenceManager) {
    super(cfg, pinned, instanceManager, persistenceManager);
  }

  @Override
  public void run() {
    scheduleUpdateTask();
  }
}
