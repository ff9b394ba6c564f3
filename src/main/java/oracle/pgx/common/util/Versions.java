package oracle.pgx.common.util;

import oracle.pgx.config.VersionConfig;

/**
 * Versions of the engine's parts, as plug-ins must match them.
 */
public final class Versions {

    private Versions() {
    }

    /**
     * @return the implementation version in the manifest of the jar holding the class, or the
     *     engine version when the class is not loaded from a versioned jar
     */
    public static String getVersionOf(Class<?> type) {
        Package p = type.getPackage();
        String version = p == null ? null : p.getImplementationVersion();
        return version == null ? VersionConfig.VERSION : version;
    }
}
