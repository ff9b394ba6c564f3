package oracle.pgx.api.internal;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.PgxFuture;

/** The engine's whole API: sessions plus every core component. */
public interface Core extends CoreSessionApi, CoreAnalysisApi, CoreCollectionApi, CoreGraphPersistenceApi,
        CoreFrameApi, CoreGraphMutationsApi, CoreProxyApi, CoreMapApi, CoreGraphPropertyApi, CoreScalarApi,
        CoreGraphTopologyApi, CorePgqlApi, CoreMlLibApi {

    /** Creates a session and yields its id; null timeouts take the configured defaults. */
    PgxFuture<String> createSession(String source, Long idleTimeout, Long taskTimeout, TimeUnit unit, URI baseURI);

    PgxFuture<Void> destroySession(String sessionId);
}
