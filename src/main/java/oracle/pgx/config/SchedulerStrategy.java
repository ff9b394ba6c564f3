package oracle.pgx.config;

import java.util.Locale;

/**
 * How tasks are scheduled: on fork-join pools of fixed size or on the resource scheduler.
 */
public enum SchedulerStrategy {
    BASIC_SCHEDULER,
    ENTERPRISE_SCHEDULER;

    public String toKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
