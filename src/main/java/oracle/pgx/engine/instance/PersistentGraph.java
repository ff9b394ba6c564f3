/*
 * Tracks the runtime state of one loaded graph snapshot: how often each session points to it,
 * which tasks are using it, and whether an update is in progress. Snapshots of the same graph
 * share one versions list, and the last entry is the latest. startUpdating and stopUpdating
 * bracket an update and are asserted to run while the server is in sync. For in-place property
 * updates, startUpdating cancels the accessing tasks whose consistency model requests it.
 */
package oracle.pgx.engine.instance;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.UpdateConsistencyModel;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.exec.Task;

public class PersistentGraph extends CachedGraph {
  /**
   * Reference count per session; a session may point to the snapshot more than once.
   */
  private final Map<Session, Integer> pointers;
  private final boolean pinned;
  /**
   * Shared by all snapshots of the graph. The last element counts as the latest snapshot.
   */
  private final LinkedList<PersistentGraph> versions;

  private final Set<Task<?>> accessingTasks = new HashSet<>();
  private boolean isUpdating;
  private String baseGraphReferenceName;

  /**
   * Constructor.
   *
   * @param name graph name
   * @param pinned whether graph is pinned
   */
  public PersistentGraph(
      String name,
      boolean pinned,
      LinkedList<PersistentGraph> versions,
      GraphMetaData metaData
      ) {
    super(name, metaData);

    assert metaData.getConfig() != null;
    assert metaData.getDataSourceVersion() != null;

    this.pointers = new HashMap<>();
    this.pinned = pinned;
    this.versions = versions;
    this.baseGraphReferenceName = metaData.getConfig().getName();
  }

  public final boolean isPinned() {
    return pinned;
  }

  public final PersistentGraph getLatestSnapshot() {
    return versions.getLast();
  }

  public final boolean isLatestSnapshot() {
    return getLatestSnapshot() == this;
  }

  public GraphConfig getConfig() {
    return getMetaData().getConfig();
  }

  public Set<Task<?>> getAccessingTasks() {
    // Returns a read-only view of the live set, so later addTask and removeTask calls show through
    // it.
    return Collections.unmodifiableSet(accessingTasks);
  }

  public void addTask(Task<?> task) {
    accessingTasks.add(task);
    LOG.debug("added {} to graph {}", task, this);
  }

  public void removeTask(Task<?> task) {
    accessingTasks.remove(task);
    LOG.debug("removed {} from graph {}", task, this);
  }


  /**
   * Increments the count for the session, starting from 0 when absent. A null session is stored as
   * a HashMap key like any other.
   */
  public final void addPointer(@Nullable Session session) {
    Integer p = pointers.get(session);
    if (p == null) {
      p = 0;
    }
    pointers.put(session, p + 1);
  }

  /**
   * Returns false when the session holds no pointer. Otherwise it decrements the count and drops
   * the entry once it reaches 0, so a session that added twice needs two removals.
   */
  public final boolean removePointer(Session session) {
    Integer p = pointers.get(session);
    if (p == null) {
      return false;
    }

    if (p == 1) {
      pointers.remove(session);
    } else {
      pointers.put(session, p - 1);
    }
    return true;
  }

  /**
   * Counts distinct sessions, not total pointers; one session that called addPointer three times
   * counts as 1.
   */
  public final int numPointers() {
    return pointers.size();
  }

  public Set<Session> getPointers() {
    return pointers.keySet();
  }


  public boolean isUpdating() {
    return isUpdating;
  }

  /**
   * The flag is set before the early return, so immutable updates are marked too. Only in-place
   * property updates go on to look at tasks, cancelling those with CANCEL_TASKS and leaving
   * ALLOW_INCONSISTENCIES tasks running.
   */
  public void startUpdating() {
    assert Server.inSync();
    isUpdating = true;

    if (!getConfig().getLoading().isUpdatePropertiesInPlace()) {
      // no tasks to check or cancel in case of immutable update
      return;
    }

    LOG.debug("inplace update: canceling up to {} tasks", getAccessingTasks().size());
    getAccessingTasks().forEach(task -> {
      if (task.getUpdateConsistencyModel() == UpdateConsistencyModel.CANCEL_TASKS) {
        LOG.debug("cancelling task {} of session {} due to conflicting update", task.getType(), task.getSession());
        task.cancel(true);
      } else {
        assert task.getUpdateConsistencyModel() == UpdateConsistencyModel.ALLOW_INCONSISTENCIES;
      }
    });
  }

  public void stopUpdating() {
    assert isUpdating;
    assert Server.inSync();
    isUpdating = false;
  }

  public String getBaseGraphReferenceName() {
    return baseGraphReferenceName;
  }

  public void setBaseGraphReferenceName(String baseGraphReferenceName) {
    this.baseGraphReferenceName = baseGraphReferenceName;
  }

  @Override
  public String toString() {
    return "PersistentGraph(" + getName() + ")";
  }
}
