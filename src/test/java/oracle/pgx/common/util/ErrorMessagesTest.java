/*
 * Checks that a message key is formatted with positional arguments, and that
 * OptionalExceptionThrower throws the formatted message when strict but only logs it when lenient.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ErrorMessagesTest {

    @Test
    void formatsKeyWithArguments() {
        assertEquals("graph g1 not found in session s1", ErrorMessages.getMessage("GRAPH_NOT_FOUND", "g1", "s1"));
        // numbers keep their digits without grouping
        assertEquals("component id 1234567 is not supported: ids must be below 2147483632",
                ErrorMessages.getMessage("UNSUPPORTED_COMPONENT_ID", 1234567L, Integer.MAX_VALUE - 15));
    }

    @Test
    void strictThrowerThrowsFormattedMessage() {
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> new ErrorMessages.OptionalExceptionThrower(true).logOrThrow("OVERRIDING_ENVIRONMENT_NOT_ALLOWED", "k"));
        assertEquals("the session environment cannot be changed; set k to true to allow it", e.getMessage());
        // In lenient mode the same call must return normally; the test would fail if it threw.
        new ErrorMessages.OptionalExceptionThrower(false).logOrThrow("OVERRIDING_ENVIRONMENT_NOT_ALLOWED", "k");
    }
}
