/*
 * Stand-in for the native resource scheduler, which cannot be had: runs jobs on a pool of plain Java daemon threads.
 * A job waits until its class's cap has a free slot; waiting jobs of a higher priority start first, and jobs of equal
 * priority start in submission order. Uncapped jobs start at once.
 */
package com.oracle.rts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scheduler: started by {@link #restart()}, stopped by {@link #shutdown()}. All state is guarded by the class
 * lock.
 */
public final class RTS {

    private static final Logger LOG = LoggerFactory.getLogger(RTS.class);
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ExecutorService THREADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "rts-worker-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private static final List<Job> WAITING = new ArrayList<>();
    private static boolean available;
    /** Jobs submitted and not finished yet, waiting ones included. */
    private static int unfinished;

    private RTS() {
    }

    /**
     * @return true: the stand-in runs on every platform
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * @return the error that kept the native library from loading; none for the stand-in
     */
    public static UnsatisfiedLinkError getUnsatisfiedLinkError() {
        return null;
    }

    /**
     * @return whether the scheduler accepts jobs
     */
    public static synchronized boolean isAvailable() {
        return available;
    }

    /**
     * Starts the scheduler, so that it accepts jobs again.
     */
    public static synchronized void restart() {
        available = true;
    }

    /**
     * Stops accepting jobs; jobs already submitted still run.
     */
    public static synchronized void shutdown() {
        available = false;
    }

    /**
     * Waits until every submitted job has finished.
     *
     * @return false if the time ran out first
     */
    public static synchronized boolean waitUntilIdle(long time, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(time);
        while (unfinished > 0) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(RTS.class, left);
        }
        return true;
    }

    static synchronized void submit(Job job) {
        if (!available) {
            throw new RejectedExecutionException("the resource scheduler is shut down");
        }
        int priority = job.getSchedulingClass().getPriority();
        int index = 0;
        while (index < WAITING.size() && WAITING.get(index).getSchedulingClass().getPriority() >= priority) {
            index++;
        }
        WAITING.add(index, job);
        unfinished++;
        startWaitingJobs();
    }

    static synchronized void cancel(Job job) {
        if (WAITING.remove(job)) {
            finished();
        }
    }

    private static void startWaitingJobs() {
        for (Iterator<Job> it = WAITING.iterator(); it.hasNext(); ) {
            Job job = it.next();
            SchedulingCap cap = job.getSchedulingClass().getCap();
            if (cap == null || cap.tryAcquire()) {
                it.remove();
                THREADS.execute(() -> run(job, cap));
            }
        }
    }

    private static void run(Job job, SchedulingCap cap) {
        try {
            job.run();
        } catch (RuntimeException | Error e) {
            LOG.error("job {} failed", job, e);
        } finally {
            synchronized (RTS.class) {
                if (cap != null) {
                    cap.release();
                }
                finished();
                startWaitingJobs();
            }
        }
    }

    private static void finished() {
        unfinished--;
        RTS.class.notifyAll();
    }
}
