package oracle.pgx.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A {@link CompletableFuture} whose chained stages are again PgxFutures. Subclasses that run as jobs report the
 * span of their execution through {@link #onBeginExec()} and {@link #onDoneExec()}: {@link #rollback()} runs once
 * when the future fails or is cancelled (for a running job, after it stops), and {@code cancel(true)} interrupts
 * the running job.
 */
public class PgxFuture<T> extends CompletableFuture<T> {

    private Thread executingThread;
    private boolean interruptedByCancel;
    private boolean rollbackPending;

    public static <U> PgxFuture<U> completedFuture(U value) {
        PgxFuture<U> future = new PgxFuture<>();
        future.complete(value);
        return future;
    }

    public static <U> PgxFuture<U> exceptionallyCompletedFuture(Throwable t) {
        PgxFuture<U> future = new PgxFuture<>();
        future.completeExceptionally(t);
        return future;
    }

    @Override
    public <U> PgxFuture<U> newIncompleteFuture() {
        return new PgxFuture<>();
    }

    /**
     * Cancels this future without interrupting a running job.
     */
    public boolean cancel() {
        return cancel(false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = super.cancel(mayInterruptIfRunning);
        if (cancelled) {
            synchronized (this) {
                if (executingThread != null && executingThread != Thread.currentThread()) {
                    // the job is still running elsewhere: it is rolled back once it stops
                    rollbackPending = true;
                    if (mayInterruptIfRunning) {
                        executingThread.interrupt();
                        interruptedByCancel = true;
                    }
                    return true;
                }
            }
            rollback();
        }
        return cancelled;
    }

    @Override
    public boolean completeExceptionally(Throwable ex) {
        boolean completed = super.completeExceptionally(ex);
        if (completed) {
            rollback();
        }
        return completed;
    }

    /**
     * Undoes the effects of this future's work; called once when the future is cancelled or fails.
     */
    protected void rollback() {
    }

    protected synchronized void onBeginExec() {
        executingThread = Thread.currentThread();
    }

    protected void onDoneExec() {
        boolean rollBack;
        synchronized (this) {
            if (interruptedByCancel) {
                // the thread goes on with other work, which must not see the interrupt meant for this job
                Thread.interrupted();
            }
            executingThread = null;
            rollBack = rollbackPending;
            rollbackPending = false;
        }
        if (rollBack) {
            rollback();
        }
    }

    /**
     * Completes the given promise with the outcome of this future.
     *
     * @return the promise
     */
    public <P extends CompletableFuture<? super T>> P thenComplete(P promise) {
        return thenComplete(promise, null);
    }

    /**
     * Runs the cleanup once this future is done and then completes the given promise with its outcome.
     *
     * @return the promise
     */
    public <P extends CompletableFuture<? super T>> P thenComplete(P promise, Runnable cleanup) {
        whenComplete((result, error) -> {
            try {
                if (cleanup != null) {
                    cleanup.run();
                }
            } finally {
                if (error != null) {
                    promise.completeExceptionally(error);
                } else {
                    promise.complete(result);
                }
            }
        });
        return promise;
    }

    /**
     * Cancels this future once the other one is cancelled or fails.
     *
     * @return this future
     */
    public PgxFuture<T> cancelOn(CompletableFuture<?> other) {
        other.whenComplete((result, error) -> {
            if (error != null) {
                cancel(true);
            }
        });
        return this;
    }

    /**
     * @return a future completed with the given value once this one completes normally
     */
    public <U> PgxFuture<U> thenReturn(U value) {
        return thenApply(ignored -> value);
    }

    @Override
    public <U> PgxFuture<U> thenApply(Function<? super T, ? extends U> fn) {
        return (PgxFuture<U>) super.thenApply(fn);
    }

    @Override
    public PgxFuture<Void> thenAccept(Consumer<? super T> action) {
        return (PgxFuture<Void>) super.thenAccept(action);
    }

    @Override
    public PgxFuture<Void> thenRun(Runnable action) {
        return (PgxFuture<Void>) super.thenRun(action);
    }

    @Override
    public <U> PgxFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
        return (PgxFuture<U>) super.thenCompose(fn);
    }

    @Override
    public <U, V> PgxFuture<V> thenCombine(CompletionStage<? extends U> other,
            BiFunction<? super T, ? super U, ? extends V> fn) {
        return (PgxFuture<V>) super.thenCombine(other, fn);
    }

    @Override
    public <U> PgxFuture<U> handle(BiFunction<? super T, Throwable, ? extends U> fn) {
        return (PgxFuture<U>) super.handle(fn);
    }

    @Override
    public PgxFuture<T> whenComplete(BiConsumer<? super T, ? super Throwable> action) {
        return (PgxFuture<T>) super.whenComplete(action);
    }

    @Override
    public PgxFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
        return (PgxFuture<T>) super.exceptionally(fn);
    }
}
