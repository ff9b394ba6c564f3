package oracle.pgx.common;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Logs messages whose arguments may hold user data (keys, values, paths). The arguments are only
 * written when the system property {@value #PROPERTY} is true; otherwise each is logged as "***".
 */
public final class PgxSensitiveDataLogger {

    public static final String PROPERTY = "pgx.log_sensitive_data";

    private PgxSensitiveDataLogger() {
    }

    public static void debug(Logger log, String format, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(format, mask(args));
        }
    }

    private static Object[] mask(Object[] args) {
        if (Boolean.getBoolean(PROPERTY)) {
            return args;
        }
        Object[] masked = new Object[args.length];
        Arrays.fill(masked, "***");
        return masked;
    }
}
