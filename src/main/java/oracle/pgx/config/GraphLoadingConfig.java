package oracle.pgx.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * How a graph is loaded and kept fresh: labels, skipped parts and automatic refresh. An interval or threshold of -1
 * means none.
 */
public final class GraphLoadingConfig {

    private boolean loadVertexLabels;
    private boolean loadEdgeLabel;
    private boolean skipVertexLoading;
    private boolean skipEdgeLoading;
    private boolean createLabelHistogram;
    private boolean autoRefresh;
    /** seconds between two fetches of changes from the data source */
    private Integer fetchIntervalSec = -1;
    /** seconds between two forced updates of the graph */
    private int updateIntervalSec = -1;
    /** number of fetched changes that triggers an update */
    private int updateThreshold = -1;
    private boolean updatePropertiesInPlace;

    public boolean isLoadVertexLabels() {
        return loadVertexLabels;
    }

    public boolean isLoadEdgeLabel() {
        return loadEdgeLabel;
    }

    public boolean isSkipVertexLoading() {
        return skipVertexLoading;
    }

    public boolean isSkipEdgeLoading() {
        return skipEdgeLoading;
    }

    public boolean isCreateLabelHistogram() {
        return createLabelHistogram;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public Integer getFetchIntervalSec() {
        return fetchIntervalSec;
    }

    public int getUpdateIntervalSec() {
        return updateIntervalSec;
    }

    public int getUpdateThreshold() {
        return updateThreshold;
    }

    public boolean isUpdatePropertiesInPlace() {
        return updatePropertiesInPlace;
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
