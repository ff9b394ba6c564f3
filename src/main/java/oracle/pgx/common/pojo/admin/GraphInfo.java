package oracle.pgx.common.pojo.admin;

import java.util.List;

import oracle.pgx.config.GraphConfig;

/**
 * Admin view of a loaded graph. Local (session) graphs have no config, no SCN and refresh
 * intervals of -1.
 */
public class GraphInfo {

    public String graphName;
    /** Config the graph was loaded from; null for local graphs. */
    public GraphConfig config;
    /** Data source version (SCN) of graphs loaded from a database; else null. */
    public Long scn;
    public long numNodes;
    public long numEdges;
    public List<PropertyInfo> properties;
    public int memSizeGraphInMegabytes;
    public int memSizePropertiesInMegabytes;
    /** Whether this is the newest snapshot of its config. */
    public boolean fresh;
    public boolean autoRefreshed;
    public long autoRefreshPollingInterval;
    public long autoRefreshApplyInterval;
    public boolean pinned;
    /** True for local graphs of one session. */
    public boolean pprivate;
    /** Ids of the sessions using the graph. */
    public List<String> sessions;
}
