package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.admin.Control;
import oracle.pgx.config.ClientConfig;

/** Hands out the admin control and the core API for a client configuration. */
public interface ApiProvider {

    PgxFuture<Control> createControl(ClientConfig config);

    PgxFuture<Core> createCore(ClientConfig config);
}
