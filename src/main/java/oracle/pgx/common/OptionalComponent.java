package oracle.pgx.common;

import java.util.Map;
import java.util.Optional;

import oracle.pgx.config.PgxConfig;

/**
 * A part of the engine that may be missing on a machine; when it is configured but not available,
 * {@link OptionalComponentLoader} switches the config to the component's fallback.
 */
public interface OptionalComponent {

    boolean isComponentAvailable(PgxConfig pgxConfig);

    boolean isComponentUsed(PgxConfig pgxConfig);

    /**
     * @return the config values that replace the component by its fallback
     */
    Map<PgxConfig.Field, Object> getFallBackConfig(PgxConfig pgxConfig);

    String getName();

    Optional<String> getFallbackName();
}
