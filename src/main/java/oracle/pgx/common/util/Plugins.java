package oracle.pgx.common.util;

import java.util.Objects;
import java.util.ServiceLoader;
import java.util.function.Consumer;

/**
 * Finds plug-ins with {@link ServiceLoader}: implementations listed under META-INF/services/ of the
 * plug-in type.
 */
public final class Plugins {

    private Plugins() {
    }

    /**
     * A plug-in that tells which engine version it was built for.
     */
    public interface Versioned {

        String getVersion();
    }

    /**
     * Loads the plug-ins of a type and checks their versions: for each one whose version differs
     * from the expected one, onVersionMismatch is called (and may throw).
     *
     * @return the loader, whose iteration gives the plug-ins found
     */
    public static <T extends Versioned> ServiceLoader<T> loadPlugins(Class<T> type, String expectedVersion,
            Consumer<? super T> onVersionMismatch) {
        ServiceLoader<T> loader = ServiceLoader.load(type);
        for (T plugin : loader) {
            if (!Objects.equals(expectedVersion, plugin.getVersion())) {
                onVersionMismatch.accept(plugin);
            }
        }
        return loader;
    }
}
