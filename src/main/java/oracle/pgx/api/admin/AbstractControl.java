package oracle.pgx.api.admin;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.PgxFuture;

/** Base of a {@link Control} whose operations run on the caller's thread. */
public abstract class AbstractControl implements Control {

    /** The default configuration: every field takes its default value. */
    private static final String DEFAULT_CONFIG = "{}";

    @Override
    public void start() throws ExecutionException, InterruptedException {
        start(DEFAULT_CONFIG).get();
    }

    @Override
    public PgxFuture<Void> shutdownNowIfRunning() {
        return isRunning().thenCompose(running -> running ? shutdownNow() : PgxFuture.<Void>completedFuture(null));
    }

    /** Runs the callable now and returns its result, or its exception, as a completed future. */
    protected <T> PgxFuture<T> runOnCallerThread(Callable<T> callable) {
        try {
            return PgxFuture.completedFuture(callable.call());
        } catch (Exception e) {
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }
}
