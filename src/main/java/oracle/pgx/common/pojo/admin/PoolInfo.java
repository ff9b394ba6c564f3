package oracle.pgx.common.pojo.admin;

import java.util.List;

import oracle.pgx.api.PoolType;

/**
 * Admin view of a thread pool. Parallelism is -1 under the enterprise scheduler.
 */
public class PoolInfo {

    public PoolType type;
    public int parallelism;
    public List<String> sessionIds;
    public boolean busy;
    /** Seconds since the pool was created. */
    public double aliveTime;
    /** Seconds the pool was busy. */
    public double busyTime;
    /** Printable form of the other fields. */
    public String toString;

    @Override
    public String toString() {
        return toString;
    }
}
