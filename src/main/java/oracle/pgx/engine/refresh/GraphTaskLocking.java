package oracle.pgx.engine.refresh;

import java.util.List;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Task;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.PersistentGraph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps in-place snapshot updates from running while an analysis task reads the same graphs.
 */
public final class GraphTaskLocking {
  private static final Logger LOG = LoggerFactory.getLogger(GraphTaskLocking.class);

  private GraphTaskLocking() {
  }

  /**
   * Enqueues a {@link Task} to be run by the server.
   * <p>
   * If the task accesses a graph and that graph is backed by a snapshot that
   * gets in-place updated, then a lock is put on the graph for analysis in
   * order to block the in-place updater.
   * <p>
   * If more than one graph is given, then for all graphs locks are acquired.
   *
   * @param <T> the result type of the task
   * @param sessionId the id of the session in which the task is run
   * @param task the task to be enqueued and potentially implicitly locked
   * @param instanceManager the instance manager of the current server instance
   * @param graphNames the names of the graphs accessed by the task
   * @return the future for the result of this task
   */
  public static <T> PgxFuture<T> enqueueWithGraphLocking(String sessionId, Task<T> task,
      InstanceManager instanceManager, String... graphNames) {

    PgxFuture<T> promise = new PgxFuture<>();

    // When no requested graph is updated in place, the task runs directly without lock or unlock
    // steps.
    return enqueueCollectGraphsTask(sessionId, instanceManager, graphNames).thenCompose(inPlaceUpdateGraphs -> {
      if (inPlaceUpdateGraphs.isEmpty()) {
        return enqueueTask(task, promise);
      } else {
        // Lock, run, then unlock in order; the unlock step passes the task result on, so callers
        // still get it. If the task fails, the unlock step is enqueued as well and the failure is
        // passed on.
        return enqueueLockTask(sessionId, task, promise, inPlaceUpdateGraphs)
            .thenCompose(ignore -> enqueueTask(task, promise).whenComplete((result, error) -> {
              if (error != null) {
                enqueueUnlockTask(sessionId, task, inPlaceUpdateGraphs);
              }
            }))
            .thenCompose(result -> enqueueUnlockTask(sessionId, task, inPlaceUpdateGraphs).thenReturn(result));
      }
    }).thenComplete(promise);
  }

  private static PgxFuture<List<PersistentGraph>> enqueueCollectGraphsTask(
      String sessionId, InstanceManager instanceManager, String[] graphNames) {

    return Server.enqueue(new FunctionRequest<>(
        sessionId,
        TaskType.COLLECT_IN_PLACE_UPDATE_GRAPHS,
        (session, request) -> {
          // Runs as a session request so the graph names are resolved within the caller's session.
          List<PersistentGraph> graphs = instanceManager.getInPlaceUpdatingPersistentGraphs(session, graphNames);
          LOG.debug("Graphs with inplace-update: {}", graphs);
          return graphs;
        }));
  }

  private static <T> PgxFuture<Void> enqueueLockTask(
      String sessionId, Task<T> task, PgxFuture<T> promise, List<PersistentGraph> persistentGraphs) {

    // The lock waits, through the ready predicate, until no graph is mid-update, then registers
    // the task on every graph so updaters can see it is in use. The rollback removes the
    // registration if the step is cancelled.
    return Server.enqueue(new ConsumerRequest(
        sessionId,
        TaskType.LOCK_GRAPH_FOR_ANALYSIS,
        (session, voidRequest) -> persistentGraphs.forEach((graph) -> graph.addTask(task)))
        .setIsReadyPredicate(
            (session, voidRequest) -> persistentGraphs.stream().allMatch(graph -> !graph.isUpdating()))
        .setRollbackAction((session, voidRequest) -> persistentGraphs.forEach((graph) -> graph.removeTask(task))))
            .cancelOn(promise);
  }

  private static <T> PgxFuture<T> enqueueTask(Task<T> task, PgxFuture<T> promise) {
    return Server.enqueue(task).cancelOn(promise);
  }

  private static <T> PgxFuture<Void> enqueueUnlockTask(
      String sessionId, Task<T> task, List<PersistentGraph> persistentGraphs) {

    return Server.enqueue(new ConsumerRequest(
        sessionId,
        TaskType.UNLOCK_GRAPH_FOR_ANALYSIS,
        (session, voidRequest) -> persistentGraphs.forEach((graph) -> graph.removeTask(task))));
  }
}
