/*
 * Checks how PgxFuture works as a promise. Chained stages pass a value or a failure on to a target
 * promise through thenComplete. The rollback hook runs at most once, on exceptional completion or
 * cancellation, and not after a normal result. Cancelling a running job interrupts its worker
 * thread, and the rollback waits until the worker reports it is done.
 */
package oracle.pgx.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PgxFutureTest {

    @Test
    void chainedStagesCompleteThePromiseAfterTheCleanup() throws Exception {
        AtomicInteger cleanups = new AtomicInteger();
        PgxFuture<Integer> promise = new PgxFuture<>();
        PgxFuture<Integer> source = new PgxFuture<>();
        // Trace: source completes with 4, thenCompose gives 5 and thenApply gives 50, which
        // thenComplete copies into promise before it runs the cleanup exactly once.
        source.thenCompose(x -> PgxFuture.completedFuture(x + 1)).thenApply(x -> x * 10)
                .thenComplete(promise, cleanups::incrementAndGet);
        source.complete(4);
        assertEquals(50, promise.get());
        assertEquals(1, cleanups.get());

        PgxFuture<Integer> failed = new PgxFuture<>();
        // The failed source skips the thenApply function, and its exception goes on to failed,
        // whose get wraps it in an ExecutionException.
        PgxFuture.<Integer>exceptionallyCompletedFuture(new IllegalStateException("x")).thenApply(x -> x + 1)
                .thenComplete(failed);
        ExecutionException e = assertThrows(ExecutionException.class, failed::get);
        assertTrue(e.getCause() instanceof IllegalStateException);
    }

    @Test
    void rollbackRunsOnceOnFailureOrCancellation() {
        AtomicInteger rollbacks = new AtomicInteger();
        class Job extends PgxFuture<String> {
            @Override
            protected void rollback() {
                rollbacks.incrementAndGet();
            }
        }
        Job failing = new Job();
        failing.completeExceptionally(new RuntimeException());
        // A second exceptional completion of an already completed future must not roll back again,
        // so the count stays at 1.
        failing.completeExceptionally(new RuntimeException());
        assertEquals(1, rollbacks.get());

        PgxFuture<Void> promise = new PgxFuture<>();
        Job pending = new Job();
        // cancelOn ties pending to promise: cancelling promise cancels pending, which rolls back,
        // so the count becomes 2.
        pending.cancelOn(promise);
        promise.cancel(true);
        assertTrue(pending.isCancelled());
        assertEquals(2, rollbacks.get());

        Job done = new Job();
        done.complete("ok");
        // A cancel that arrives after a normal completion has no effect, so the count stays at 2.
        done.cancel();
        assertEquals(2, rollbacks.get());
    }

    @Test
    void cancellingARunningJobInterruptsItAndRollsBackWhenItStops() throws Exception {
        AtomicInteger rollbacks = new AtomicInteger();
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean sawInterrupt = new AtomicBoolean();
        PgxFuture<String> job = new PgxFuture<String>() {
            @Override
            protected void rollback() {
                rollbacks.incrementAndGet();
            }
        };
        Thread worker = new Thread(() -> {
            // onBeginExec marks the job as running before the latch opens, so the main thread's
            // cancel always hits a running job.
            job.onBeginExec();
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                sawInterrupt.set(true);
            }
            // While the worker is still inside the job, the cancel has interrupted it but has not
            // yet rolled back; the rollback happens only at onDoneExec.
            assertEquals(0, rollbacks.get());
            job.onDoneExec();
        });
        worker.start();
        started.await();
        assertTrue(job.cancel(true));
        // The bounded join keeps a worker that is never interrupted from hanging the test; the
        // asserts below then fail instead.
        worker.join(5_000);
        assertTrue(sawInterrupt.get());
        assertEquals(1, rollbacks.get());
    }
}
