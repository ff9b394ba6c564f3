package oracle.pgx.common;

import oracle.pgx.config.PgxConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the optional components against an engine config: a component that the config uses but
 * that is not available on this machine is replaced by its fallback, with a warning.
 */
public final class OptionalComponentLoader {

    private static final Logger LOG = LoggerFactory.getLogger(OptionalComponentLoader.class);

    private OptionalComponentLoader() {
    }

    /**
     * Changes the given config in place to the fallback config of every used, unavailable component.
     */
    public static void checkOptionalComponentsAndUpdateConfig(PgxConfig pgxConfig, OptionalComponent... components) {
        for (OptionalComponent component : components) {
            if (component.isComponentUsed(pgxConfig) && !component.isComponentAvailable(pgxConfig)) {
                LOG.warn("{} is not available; using {} instead", component.getName(),
                        component.getFallbackName().orElse("the fallback configuration"));
                pgxConfig.getValues().putAll(component.getFallBackConfig(pgxConfig));
            }
        }
    }
}
