/*
 * Schedules an optional delta fetch task and an optional periodic update task for one persistent
 * graph, each at its configured fixed rate in seconds. It also acts as the lock provider that both
 * tasks share. The factory chooses the pairing: graphs that support delta refresh get a fetcher
 * plus a periodic updater, unless the update interval is -1. Other graphs get only the periodic
 * updater. scheduleAt must run before cancel or isCancelled have anything to act on.
 */
package oracle.pgx.engine.refresh;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.engine.exec.ExecutionManager;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.PersistentGraph;
import oracle.pgx.engine.persistence.PersistenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScheduledAutoRefreshTasks implements AutoRefreshTask.LockProvider {

  private static final Logger LOG = LoggerFactory.getLogger(ScheduledAutoRefreshTasks.class);

  public static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

  private final AutoRefreshTask fetchTask;
  private final AutoRefreshTask updateTask;

  private ScheduledFuture<?> fetchTaskFuture;
  private ScheduledFuture<?> updateTaskFuture;

  /**
   * True while an update chain from either task is in flight. It keeps at most one chain running
   * across both tasks.
   */
  private final AtomicBoolean updateLock = new AtomicBoolean(false);

  private ScheduledAutoRefreshTasks(AutoRefreshTask updateTask, AutoRefreshTask fetchTask) {
    this.updateTask = updateTask;
    this.fetchTask = fetchTask;
  }

  private ScheduledAutoRefreshTasks(AutoRefreshTask updateTask) {
    this(updateTask, null);
  }

  public void scheduleAt(ExecutionManager executionManager) {

    // The lock provider is set before scheduling, so that the very first run already checks the
    // shared lock.
    if (fetchTask != null) {
      fetchTask.setLockProvider(this);
      scheduleFetchTask(executionManager);
    }
    if (updateTask != null) {
      updateTask.setLockProvider(this);
      scheduleUpdateTask(executionManager);
    }
  }

  private void scheduleFetchTask(ExecutionManager executionManager) {
    // Calling scheduleAt a second time would reach this with the future already set.
    assert fetchTaskFuture == null;

    // The interval is taken as seconds, to match TIME_UNIT.
    int fetchIntervalSec = fetchTask.getConfig().getLoading().getFetchIntervalSec();
    this.fetchTaskFuture = executionManager.scheduleAtFixedRate(fetchTask, fetchIntervalSec, TIME_UNIT);
    LOG.debug("scheduled periodic fetch every {} {}", fetchIntervalSec, TIME_UNIT.toString().toLowerCase());
  }

  private void scheduleUpdateTask(ExecutionManager executionManager) {
    assert updateTaskFuture == null;

    int updateIntervalSec = updateTask.getConfig().getLoading().getUpdateIntervalSec();
    this.updateTaskFuture = executionManager.scheduleAtFixedRate(updateTask, updateIntervalSec, TIME_UNIT);
    LOG.debug("scheduled periodic forced update every {} {}", updateIntervalSec, TIME_UNIT.toString().toLowerCase());
  }

  public void cancel(boolean interrupt) {
    if (fetchTaskFuture != null) {
      fetchTaskFuture.cancel(interrupt);
    }
    if (updateTaskFuture != null) {
      updateTaskFuture.cancel(interrupt);
    }
  }

  /**
   * Reports true if either scheduled task is cancelled, and false when nothing has been scheduled
   * yet.
   */
  public boolean isCancelled() {
    if (fetchTaskFuture != null) {
      if (fetchTaskFuture.isCancelled()) {
        return true;
      }
    }
    if (updateTaskFuture != null) {
      if (updateTaskFuture.isCancelled()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean tryAcquireLock() {
    // The plain read returns early when the lock is held. The compareAndSet then settles a race
    // between two callers that both saw false, so only one of them gets true.
    if (updateLock.get()) {
      return false;
    }
    return updateLock.compareAndSet(false, true);
  }

  @Override
  public void releaseLock() {
    // Cleared without checking the owner. The update chain calls this once from its cache step, or
    // once from the step that failed.
    updateLock.set(false);
  }

  /**
   * @param graph the persistent graph that should be refreshed by these tasks
   * @param instanceManager the instance manager of the current server instance
   * @return a newly created task using the given meta-data to refresh a persistent graph
   */
  public static ScheduledAutoRefreshTasks createAutoRefreshTasks(PersistentGraph graph, InstanceManager instanceManager,
      PersistenceManager persistenceManager) {

    // Delta-capable graphs get a fetcher task. Other graphs fall back to periodic full updates
    // only.
    if (persistenceManager.supportsDeltaRefresh(graph)) {
      return createDeltaAutoRefreshTasks(graph, instanceManager, persistenceManager);
    } else {
      return createStandardAutoRefreshTasks(graph, instanceManager, persistenceManager);
    }
  }

  private static ScheduledAutoRefreshTasks createStandardAutoRefreshTasks(PersistentGraph graph,
      InstanceManager instanceManager, PersistenceManager persistenceManager) {
    AutoRefreshTask periodicAutoRefreshTask = AutoRefreshTask
        .createPeriodicAutoRefreshTask(graph, instanceManager, persistenceManager);
    return new ScheduledAutoRefreshTasks(periodicAutoRefreshTask);
  }

  private static ScheduledAutoRefreshTasks createDeltaAutoRefreshTasks(PersistentGraph graph,
      InstanceManager instanceManager, PersistenceManager persistenceManager) {
    GraphConfig config = graph.getConfig();
    AutoRefreshTask deltaFetcherTask = AutoRefreshTask.createDeltaFetcherTask(graph, instanceManager, persistenceManager);
    int updateIntervalSec = config.getLoading().getUpdateIntervalSec();
    // An update interval of -1 means no periodic updater. The fetcher alone then starts updates,
    // and only when it is the threshold-checking variant.
    if (updateIntervalSec == -1) {
      // The constructor takes the update task first and the fetch task second, so the null here
      // leaves updateTask unset and scheduleAt skips it.
      return new ScheduledAutoRefreshTasks(null, deltaFetcherTask);
    } else {
      AutoRefreshTask periodicAutoRefreshTask = AutoRefreshTask.createPeriodicAutoRefreshTask(graph, instanceManager, persistenceManager);
      return new ScheduledAutoRefreshTasks(periodicAutoRefreshTask, deltaFetcherTask);
    }
  }
}
