package oracle.pgx.api.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.util.ChangeTrackingMap.ChangeSetEntry;

/**
 * The changes to one vertex: new property values by property name and the labels added or removed.
 */
public class VertexChanges {

    private Object id;
    private final Map<String, Object> propertyUpdates = new LinkedHashMap<>();
    private final List<ChangeSetEntry<String, String>> labelChanges = new ArrayList<>();

    public VertexChanges(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Map<String, Object> getPropertyUpdates() {
        return propertyUpdates;
    }

    public List<ChangeSetEntry<String, String>> getLabelChanges() {
        return labelChanges;
    }
}
