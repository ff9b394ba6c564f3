package oracle.pgx.common;

import java.time.LocalDate;

/**
 * Mutable holder of a {@link LocalDate}.
 */
public class MutableLocalDate extends MutableValue<LocalDate> {

    public MutableLocalDate() {
        super(null);
    }

    public MutableLocalDate(LocalDate value) {
        super(value);
    }
}
