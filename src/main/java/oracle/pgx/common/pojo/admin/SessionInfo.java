package oracle.pgx.common.pojo.admin;

import java.util.List;

/**
 * Admin view of a session: its graphs, memory and times.
 */
public class SessionInfo {

    public String sessionId;
    public String source;
    public long taskTimeoutMs;
    public long idleTimeoutMs;
    /** Names of the session graphs that point to a global graph. */
    public List<String> sharedGraphs;
    /** Names of the session's own graphs. */
    public List<String> privateGraphs;
    public long privateMemoryUsage;
    public long sharedMemoryUsage;
    /** Seconds since the session was created. */
    public double alive;
    /** Seconds the session spent running analyses. */
    public double totalAnalysisTime;
    /** Printable form of the other fields. */
    public String toString;

    @Override
    public String toString() {
        return toString;
    }
}
