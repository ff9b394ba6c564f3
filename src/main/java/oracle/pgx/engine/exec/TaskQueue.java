/*
 * Holds pending tasks in a concurrent deque together with a lifecycle state that Task updates:
 * SUBMITTED when one of its tasks goes to a pool, RELEASED when one finishes. Once TERMINATING,
 * both add methods resolve the task with cancelTaskOnShutdown and throw RejectedExecutionException
 * instead of queuing it.
 */
package oracle.pgx.engine.exec;

import java.util.Collection;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class TaskQueue {

    public enum State {
        IDLE,

        SUBMITTED,

        RELEASED,

        TERMINATING
    }

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);

    private final Deque<Task<?>> queue;
    private State state;

    public TaskQueue() {
        this.state = State.IDLE;
        this.queue = new ConcurrentLinkedDeque<>();
    }

    public abstract String getIdentifier();

    public boolean isSleepPill() {
        return false;
    }

    public synchronized void setState(State state) {
        this.state = state;
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Synchronized with setState so the TERMINATING check and the add happen atomically; polling
     * and reading go straight to the concurrent deque without the monitor.
     */
    public synchronized void addTaskLast(Task<?> task) {
        if (state == State.TERMINATING) {
            task.cancelTaskOnShutdown();
            throw new RejectedExecutionException();
        }
        queue.addLast(task);
    }

    public synchronized void addTaskFirst(Task<?> task) {
        if (state == State.TERMINATING) {
            task.cancelTaskOnShutdown();
            throw new RejectedExecutionException();
        }
        queue.addFirst(task);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public Task<?> pollTask() {
        return queue.poll();
    }

    public Collection<Task<?>> getTasks() {
        // Returns the live deque, not a copy, so callers see later changes and can modify its
        // contents.
        return queue;
    }

    public int size() {
        return queue.size();
    }

    protected ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

}
