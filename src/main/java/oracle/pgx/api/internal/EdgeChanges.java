package oracle.pgx.api.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The changes to one edge: its end points (for added edges), new property values by property name and a new
 * label.
 */
public class EdgeChanges {

    private final Long id;
    private Object srcId;
    private Object dstId;
    private final Map<String, Object> propertyUpdates = new LinkedHashMap<>();
    private String labelChange;

    public EdgeChanges(Long id, Object srcId, Object dstId) {
        this.id = id;
        this.srcId = srcId;
        this.dstId = dstId;
    }

    public Long getId() {
        return id;
    }

    public Object getSrcId() {
        return srcId;
    }

    public void setSrcId(Object srcId) {
        this.srcId = srcId;
    }

    public Object getDstId() {
        return dstId;
    }

    public void setDstId(Object dstId) {
        this.dstId = dstId;
    }

    /**
     * @return whether the edge has its id and both end points
     */
    public boolean isComplete() {
        return id != null && srcId != null && dstId != null;
    }

    public Map<String, Object> getPropertyUpdates() {
        return propertyUpdates;
    }

    public String getLabelChange() {
        return labelChange;
    }

    public void setLabelChange(String labelChange) {
        this.labelChange = labelChange;
    }
}
