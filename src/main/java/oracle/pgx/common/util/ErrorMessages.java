package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.config.PgxConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User-facing messages, looked up by key in the catalogue oracle/pgx/common/util/messages.properties
 * and formatted with {@link MessageFormat}.
 */
public final class ErrorMessages {

    private static final Logger LOG = LoggerFactory.getLogger(ErrorMessages.class);

    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("oracle.pgx.common.util.messages", Locale.ROOT);

    private ErrorMessages() {
    }

    /**
     * Formats the message of the given key with the given arguments. Numbers are written without
     * grouping, so ids and sizes read as they are. An unknown key gives the key and its arguments.
     */
    public static String getMessage(String key, Object... args) {
        Object[] values = args.clone();
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Number) {
                values[i] = values[i].toString();
            }
        }
        try {
            return new MessageFormat(MESSAGES.getString(key), Locale.ROOT).format(values);
        } catch (MissingResourceException e) {
            LOG.warn("no message for key {}", key);
            return key + " " + Arrays.toString(values);
        }
    }

    /**
     * Message for a vertex, edge or other property that the graph does not have.
     */
    public static String getPropertyNotFoundMessage(EntityType entityType, String propertyName, String graphName) {
        String key;
        if (entityType == EntityType.VERTEX) {
            key = "NODE_PROPERTY_NOT_FOUND";
        } else if (entityType == EntityType.EDGE) {
            key = "EDGE_PROPERTY_NOT_FOUND";
        } else {
            key = "PROPERTY_NOT_FOUND";
        }
        return getMessage(key, propertyName, graphName);
    }

    /**
     * @throws NullPointerException naming the argument if value is null
     */
    public static <T> T requireNonNull(T value, String argumentName) {
        if (value == null) {
            throw new NullPointerException(getMessage("NULL_ARGUMENT", argumentName));
        }
        return value;
    }

    /**
     * Throws the exception that the factory makes of the formatted message.
     */
    public static <X extends Exception> void throwException(Function<String, X> exceptionFactory, String key,
            Object... args) throws X {
        throw exceptionFactory.apply(getMessage(key, args));
    }

    public static OptionalExceptionThrower getOptionalExceptionThrower(PgxConfig pgxConfig) {
        return new OptionalExceptionThrower(pgxConfig.isStrictMode());
    }

    /**
     * Reports a request the engine can only partly follow: in strict mode it throws an
     * {@link UnsupportedOperationException}, otherwise it logs a warning and the caller goes on.
     */
    public static final class OptionalExceptionThrower {

        private final boolean strict;

        public OptionalExceptionThrower(boolean strict) {
            this.strict = strict;
        }

        public void logOrThrow(String key, Object... args) {
            String message = getMessage(key, args);
            if (strict) {
                throw new UnsupportedOperationException(message);
            }
            LOG.warn(message);
        }
    }
}
