/*
 * Holder of a time with offset; without an argument it starts null, and GET, SET and size come
 * from MutableValue.
 */
package oracle.pgx.common;

import java.time.OffsetTime;

/**
 * Mutable holder of a {@link OffsetTime}.
 */
public class MutableTimeWithTimezone extends MutableValue<OffsetTime> {

    public MutableTimeWithTimezone() {
        super(null);
    }

    public MutableTimeWithTimezone(OffsetTime value) {
        super(value);
    }
}
