package oracle.pgx.common;

import java.time.LocalDateTime;

/**
 * Mutable holder of a {@link LocalDateTime}, a timestamp without time zone.
 */
public class MutableLocalTimestamp extends MutableValue<LocalDateTime> {

    public MutableLocalTimestamp() {
        super(null);
    }

    public MutableLocalTimestamp(LocalDateTime value) {
        super(value);
    }
}
