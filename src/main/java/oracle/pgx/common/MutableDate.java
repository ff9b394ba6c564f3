package oracle.pgx.common;

import java.util.Date;

/**
 * Mutable holder of a {@link Date}.
 */
public class MutableDate extends MutableValue<Date> {

    public MutableDate() {
        super(null);
    }

    public MutableDate(Date value) {
        super(value);
    }
}
