package oracle.pgx.common;

import java.time.LocalTime;

/**
 * Mutable holder of a {@link LocalTime}.
 */
public class MutableLocalTime extends MutableValue<LocalTime> {

    public MutableLocalTime() {
        super(null);
    }

    public MutableLocalTime(LocalTime value) {
        super(value);
    }
}
