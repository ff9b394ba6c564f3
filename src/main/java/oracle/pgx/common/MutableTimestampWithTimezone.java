/*
 * Holder of a date-time with offset; without an argument it starts null, and it inherits GET, SET
 * and the size estimate.
 */
package oracle.pgx.common;

import java.time.OffsetDateTime;

/**
 * Mutable holder of a {@link OffsetDateTime}.
 */
public class MutableTimestampWithTimezone extends MutableValue<OffsetDateTime> {

    public MutableTimestampWithTimezone() {
        super(null);
    }

    public MutableTimestampWithTimezone(OffsetDateTime value) {
        super(value);
    }
}
