/*
 * Runs one health check of a server on each call to run: it logs deadlocked threads found through
 * the JVM's thread management bean, logs an error when the shutdown latch has reached zero while
 * the execution manager is not shut down, and warns about session tasks that are overdue. The only
 * state kept between calls is the set of tasks already warned about.
 */
package oracle.pgx.engine.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.exec.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic health check of a running server: reports deadlocked threads, a dispatcher loop that stopped while the
 * server is not shutting down, and session tasks running longer than {@link #LONG_RUNNING_MS} (each task once).
 */
public class WatchdogThread implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(WatchdogThread.class);

    /**
     * 10 × 60 × 1000 = 600 000 ms, that is ten minutes.
     */
    static final long LONG_RUNNING_MS = 10 * 60 * 1000L;

    private final Server server;
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    /**
     * With weak keys, reported tasks that are no longer referenced elsewhere can be garbage
     * collected without being removed here, so the set does not keep every task it has ever
     * reported.
     */
    private final Set<Task<?>> reported = Collections.newSetFromMap(new WeakHashMap<>());

    public WatchdogThread(Server server) {
        this.server = server;
    }

    @Override
    public void run() {
        // Returns null, not an empty array, when no thread is deadlocked.
        long[] deadlocked = threads.findDeadlockedThreads();
        if (deadlocked != null) {
            StringBuilder dump = new StringBuilder();
            // A maxDepth of Integer.MAX_VALUE puts each thread's full stack trace into the dump.
            for (ThreadInfo info : threads.getThreadInfo(deadlocked, Integer.MAX_VALUE)) {
                dump.append(info);
            }
            LOG.error("watchdog: {} threads are deadlocked:\n{}", deadlocked.length, dump);
        }
        // A latch count of 0 is taken to mean the dispatcher loop has ended; if the execution
        // manager reports shutdown, the stop is expected and nothing is logged.
        if (server.getShutdownLatch().getCount() == 0 && !server.getExecutionManager().isShutdown()) {
            LOG.error("watchdog: the dispatcher loop has stopped, no more tasks are dispatched");
        }
        long now = System.currentTimeMillis();
        for (Session session : server.getSessions()) {
            Task<?> task = session.getCurrentTask();
            // A start time of 0 or less counts as not started. Because reported.add comes last, a
            // task enters the set only once it is overdue, and add returns false on later runs,
            // which limits the warning to one per task. For a task started 660 000 ms ago, 660 000
            // > 600 000, and the log shows 660 s.
            if (task != null && !task.isDone() && task.getTaskInfo().getStartMs() > 0
                    && now - task.getTaskInfo().getStartMs() > LONG_RUNNING_MS && reported.add(task)) {
                LOG.warn("watchdog: task {} of session {} has been running for {} s", task, session.getId(),
                        (now - task.getTaskInfo().getStartMs()) / 1000);
            }
        }
    }
}
