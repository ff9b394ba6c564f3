package oracle.pgx.engine.refresh;

import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.exec.InternalTask;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.PersistentGraph;
import oracle.pgx.engine.persistence.PersistenceManager;
import oracle.pgx.engine.persistence.RefreshType;
import oracle.pgx.engine.persistence.UpdateResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for periodic refresh jobs: subclasses decide when to call scheduleUpdateTask, which runs
 * checkout, refresh, empower and cache update as a chain of server tasks sharing one completion
 * promise.
 */
public abstract class AutoRefreshTask implements Runnable {
  /**
   * The update status indicating the lifecycle of a persistent graph -
   * whether more snapshots are allowed or not.
   */
  enum UpdateStatus {
    NO_UPDATE_NO_MORE_SNAPSHOTS,
    DO_UPDATE
  }

  /**
   * Interface that provides locking and unlocking capabilities of an auto refresh task
   */
  interface LockProvider {
    boolean tryAcquireLock();

    void releaseLock();
  }

  protected static final Logger LOG = LoggerFactory.getLogger(AutoRefreshTask.class);
  protected final ObjectHolder<PersistentGraph> graphHolder = new ObjectHolder<>();
  protected final GraphConfig config;
  protected final InstanceManager instanceManager;
  protected final PersistenceManager persistenceManager;
  protected final boolean pinned;
  /**
   * Null means no coordination: tryAcquireLock then always succeeds and releaseLock does nothing.
   */
  private LockProvider lockProvider;

  /**
   * Creates a new auto refresh task
   *
   * @param config
   *          the initial configuration
   * @param pinned
   *          if graph is a pinned graph
   * @param instanceManager
   *          the instance manager of the current server instance
   * @param persistenceManager
   *          the persistence manager for this graph
   */
  public AutoRefreshTask(GraphConfig config, boolean pinned, InstanceManager instanceManager, PersistenceManager persistenceManager) {
    this.config = config;
    this.pinned = pinned;
    this.instanceManager = instanceManager;
    this.persistenceManager = persistenceManager;
  }

  /**
   * Returns the initial configuration for this task
   *
   * @return the intial config of this task
   */
  public GraphConfig getConfig() {
    return this.config;
  }

  public void setLockProvider(LockProvider lockProvider) {
    this.lockProvider = lockProvider;
  }

  protected boolean tryAcquireLock() {
    if (lockProvider == null) {
      return true;
    }
    return lockProvider.tryAcquireLock();
  }

  protected void releaseLock() {
    if (lockProvider != null) {
      lockProvider.releaseLock();
    }
  }

  /**
   * Clears the updating flag set by checkout, then frees the lock, when a step fails before the
   * cache step. stopUpdating must run on the synchronized stage, which a rollback is not on.
   */
  private void stopUpdatingAndReleaseLock() {
    Server.enqueue(new InternalTask<Void>(TaskType.CHECKOUT_CHECK_UPDATE_CACHE) {
      @Override
      public Void doCall() {
        graphHolder.get().stopUpdating();
        releaseLock();
        return null;
      }
    });
  }

  /**
   * Schedules the update-task that will create a temporary raw graph and
   * refresh the underlying raw graph of the persistent graph implementation.
   */
  protected final PgxFuture<Void> scheduleUpdateTask() {
    // A refresh already in flight for the same lock provider means this tick is skipped, and the
    // returned future is already complete.
    if (!tryAcquireLock()) {
      return PgxFuture.completedFuture(null);
    }

    PgxFuture<Void> completionPromise = new PgxFuture<>();
    // Order matters: the snapshot must be checked out and marked updating before the refresh reads
    // graphHolder, and the cache step must run last because it stops updating and releases the
    // lock. Each stage is cancelled with completionPromise, so a failure cancels the remaining
    // steps.
    checkoutGraphLookupCache(completionPromise)
            .thenCompose(refreshGraph(completionPromise))
            .thenCompose(empower(completionPromise))
            .thenCompose(updateCache(completionPromise))
            .thenComplete(completionPromise);

    return completionPromise;
  }

  private PgxFuture<UpdateStatus> checkoutGraphLookupCache(PgxFuture<Void> completionPromise) {
    return Server.enqueue(new InternalTask<UpdateStatus>(TaskType.CHECKOUT_GRAPH_LOOKUP_CACHE) {
      @Override
      public UpdateStatus doCall() throws Exception {
        // Runs in sync mode, so the snapshot deque is read and the latest snapshot is marked
        // updating without racing other cache changes.
        assert Server.inSync();

        // take the latest snapshot, keep it in graphHolder object
        Deque<PersistentGraph> snapshots = instanceManager.getSnapshots(config);
        assert snapshots.size() > 0 : snapshots.size();
        PersistentGraph latest = snapshots.getLast();
        // Marking the snapshot as updating before the status check means it is flagged even when
        // no update follows; the final cache step clears the flag in both cases.
        latest.startUpdating();
        graphHolder.set(latest);
        if (!instanceManager.isMoreSnapshotsAllowed(latest)) {
          return UpdateStatus.NO_UPDATE_NO_MORE_SNAPSHOTS;
        }
        return UpdateStatus.DO_UPDATE;
      }

      @Override
      protected void rollback() {
        // If checkout fails, the later stages never run, so the lock must be released here or
        // every later refresh would be skipped.
        releaseLock();
      }
    }).cancelOn(completionPromise);
  }

  private Function<UpdateStatus, PgxFuture<UpdateResult>> refreshGraph(PgxFuture<Void> completionPromise) {
    return new Function<UpdateStatus, PgxFuture<UpdateResult>>() {
      @Override
      public PgxFuture<UpdateResult> apply(UpdateStatus updateStatus) {
        InternalTask<UpdateResult> task = new InternalTask<UpdateResult>(TaskType.REFRESH_GRAPH) {
          private UpdateResult updateResult;

          @Override
          public UpdateResult doCall() throws Exception {
            // Refreshing reads from the data source, so it runs on the IO pool rather than in sync
            // mode.
            assert Server.inPool(PoolType.IO_POOL);
            LOG.debug("Update status: {}", updateStatus);
            if (updateStatus == UpdateStatus.NO_UPDATE_NO_MORE_SNAPSHOTS) {
              LOG.warn("cannot create any more snapshots");
              // A null result flows through empower and the cache step as "nothing changed"; the
              // cache step still stops updating and releases the lock.
              return null;
            }
            assert updateStatus == UpdateStatus.DO_UPDATE : updateStatus;

            PersistentGraph graph = graphHolder.get();
            if (persistenceManager.isFresh(graph)) {
              LOG.debug("Graph is already fresh -> no update");
              return null;
            }

            // The task itself is passed so the persistence manager can tie its work to this task.
            updateResult = persistenceManager.refreshGraph(this, graph);
            return updateResult;
          }

          @Override
          protected void rollback() {
            // the refresh may have failed before producing a result
            if (updateResult != null) {
              updateResult.rollbackRawGraph();
            }
            stopUpdatingAndReleaseLock();
          }
        };

        return Server.enqueue(task)
            .cancelOn(completionPromise);
      }
    };
  }

  private Function<UpdateResult, PgxFuture<Void>> updateCache(PgxFuture<Void> completionPromise) {
    return updateResult -> Server.enqueue(new InternalTask<Void>(TaskType.CHECKOUT_CHECK_UPDATE_CACHE) {
      @Override
      public Void doCall() throws Exception {
        try {
          if (updateResult != null) {
            if (updateResult.getType() == RefreshType.NEW_SNAPSHOT) {
              // Only a new snapshot is registered; an in-place property update already changed the
              // existing graph.
              instanceManager.addPersistentGraph(updateResult.getGraph(), pinned);
            }
          }
        } finally {
          // stop updating even if we failed to add the new snapshot
          graphHolder.get().stopUpdating();
          releaseLock();
        }
        return null;
      }

      @Override
      protected void rollback() {
      }
    }).cancelOn(completionPromise);
  }

  private Function<UpdateResult, CompletableFuture<UpdateResult>> empower(PgxFuture<Void> completionPromise) {
    return updateResult -> {
      // Nothing was refreshed, or it was updated in place, so there is no new raw graph to empower
      // and the step completes at once.
      if (updateResult == null) {
        return PgxFuture.completedFuture(null);
      }
      if (updateResult.getType() == RefreshType.IN_PLACE_PROPERTY_UPDATE) {
        return PgxFuture.completedFuture(updateResult);
      }

      return Server.enqueue(new InternalTask<UpdateResult>(TaskType.EMPOWER) {
        @Override
        public UpdateResult doCall() throws Exception {
          instanceManager.empowerRawGraph(updateResult.getGraph());
          return updateResult;
        }

        @Override
        protected void rollback() {
          // Empowering failed, so the unused raw graph is discarded, the updating flag cleared and
          // the lock freed, because the cache step will not run.
          updateResult.rollbackRawGraph();
          stopUpdatingAndReleaseLock();
        }
      }).cancelOn(completionPromise);
    };
  }

  /**
   * Factory methods to create UpdateTask
   * <p>
   * for DELTA
   */

  public static AutoRefreshTask createDeltaFetcherTask(PersistentGraph graph, InstanceManager instanceManager,
      PersistenceManager persistenceManager) {
    GraphConfig cfg = graph.getConfig();
    int updateThreshold = cfg.getLoading().getUpdateThreshold();
    // Only -1 (no threshold) or non-negative values are valid.
    assert updateThreshold == -1 || updateThreshold >= 0 : updateThreshold;

    // If updateThreshold == -1, there is no update threshold to check.
    if (updateThreshold == -1) {
      // Without a threshold, fetching only collects deltas and never triggers an update itself;
      // updates come from the periodic task, if one is scheduled.
      return new DeltaFetcherTask(cfg, graph.isPinned(), instanceManager, persistenceManager);
    }

    return new DeltaFetcherCheckThresholdTask(cfg, graph.isPinned(), instanceManager, persistenceManager);
  }

  /**
   * Periodic auto refresh task
   */

  public static AutoRefreshTask createPeriodicAutoRefreshTask(PersistentGraph graph,
      InstanceManager instanceManager, PersistenceManager persistenceManager) {
    return new PeriodicAutoRefreshTask(graph.getConfig(), graph.isPinned(), instanceManager, persistenceManager);
  }
}
