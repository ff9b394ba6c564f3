package oracle.pgx.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records named split times of a task and logs the time between two of them.
 */
public final class StopWatch {

    private static final Logger LOG = LoggerFactory.getLogger(StopWatch.class);

    private final String name;
    private final Map<String, Long> splits = new LinkedHashMap<>();

    private StopWatch(String name) {
        this.name = name;
    }

    /**
     * Starts a watch whose differences are logged at info level.
     */
    public static StopWatch startSummaryWatch(String name) {
        return new StopWatch(name);
    }

    /**
     * Records the current time under the given label.
     */
    public void split(String label) {
        splits.put(label, System.nanoTime());
    }

    /**
     * @return milliseconds between the two splits
     */
    private long getDifferenceBetween(String from, String to) {
        return (getSplit(to) - getSplit(from)) / 1_000_000;
    }

    /**
     * Logs the milliseconds between the two splits; the message takes them at its "{}".
     */
    public void logDifferenceBetween(String from, String to, String message) {
        if (LOG.isInfoEnabled()) {
            LOG.info("[" + name + "] " + message, getDifferenceBetween(from, to));
        }
    }

    private long getSplit(String label) {
        Long time = splits.get(label);
        if (time == null) {
            throw new IllegalArgumentException("no split " + label + " in stop watch " + name);
        }
        return time;
    }
}
