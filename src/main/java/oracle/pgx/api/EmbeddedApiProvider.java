/*
 * Supplies control and core handles for a client running in the same JVM as the engine, as
 * already-completed futures over the process-wide Ctrl instance, each passed through a CcTrace
 * function that adds tracing when the config asks for it. createCore starts the engine implicitly
 * before fetching its server and logs each client setting that has no effect in embedded mode.
 */
package oracle.pgx.api;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.ApiProvider;
import oracle.pgx.api.internal.Core;
import oracle.pgx.common.util.CcTrace;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.engine.admin.Ctrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded API provider.
 * <p>
 * The client is run within the same JVM as the PGX engine.
 */
public class EmbeddedApiProvider implements ApiProvider {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedApiProvider.class);

    @Override
    public PgxFuture<Control> createControl(ClientConfig config) {
        // Checked only when the JVM runs with assertions enabled; otherwise any base URL is
        // accepted here.
        assert (config.getBaseUrl() == Pgx.EMBEDDED_URL);
        return PgxFuture.completedFuture(Ctrl.get()) //
                .thenApply(CcTrace.enableControlTracingIfConfigured(config));
    }

    @Override
    public PgxFuture<Core> createCore(ClientConfig config) {
        assert (config.getBaseUrl() == Pgx.EMBEDDED_URL);
        // Skips the loop over all config values entirely when warnings would not be logged anyway.
        if (LOG.isWarnEnabled()) {
            warnAboutUnusedConfigParameters(config);
        }

        try {
            // Must come before getServer below, so that the server handed back belongs to a
            // running engine.
            Ctrl.get().startImplicitlyIfNotRunning();
        } catch (ExecutionException | InterruptedException e) {
            // Checked start failures are rethrown unchecked, so the caller sees the error
            // synchronously instead of through the returned future.
            throw new IllegalStateException("implicit start of embedded engine failed ", e);
        }

        return PgxFuture.completedFuture(Ctrl.get().getServer()) //
                .thenApply(CcTrace.enableCoreTracingIfConfigured(config));
    }

    /**
     * A field counts as non-default when its default is null and its value is not, or its default
     * is non-null and not equal to its value; a null default with a null value produces no
     * warning.
     */
    private void warnAboutUnusedConfigParameters(ClientConfig config) {
        Map<ClientConfig.Field, Object> values = config.getValues();
        for (ClientConfig.Field f : values.keySet()) {
            if (f == ClientConfig.Field.BASE_URL || f == ClientConfig.Field.ENABLE_CCTRACE) {
                // we obviously need that in embedded mode, so it's ok if that one is set
                continue;
            } else if ((f.getDefaultVal() == null && values.get(f) != null)
                    || (f.getDefaultVal() != null && !f.getDefaultVal().equals(values.get(f)))) {
                LOG.warn("Running in embedded mode. Non-default client setting {} will therefore be ignored.", f.toKey());
            }
        }
    }


}
