package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.ChangeType;

/**
 * Records the changes made to keyed elements, in the order they were first changed. Adding an
 * element and removing it again leaves no change; modifying an added element keeps it an addition.
 * Elements added without a key (to get a generated one) are each their own change.
 */
public class ChangeTrackingMap<K, V> {

    private final List<ChangeSetEntry<K, V>> changes = new ArrayList<>();
    private final Map<K, ChangeSetEntry<K, V>> byKey = new HashMap<>();

    public ChangeSetEntry<K, V> add(K key, V value) {
        return record(ChangeType.ADD, key, value);
    }

    public ChangeSetEntry<K, V> modify(K key, V value) {
        ChangeSetEntry<K, V> existing = key == null ? null : byKey.get(key);
        if (existing != null && existing.getChangeType() == ChangeType.ADD) {
            existing.value = value;
            return existing;
        }
        return record(ChangeType.MODIFY, key, value);
    }

    public void remove(K key) {
        ChangeSetEntry<K, V> existing = byKey.get(key);
        if (existing != null && existing.getChangeType() == ChangeType.ADD) {
            byKey.remove(key);
            changes.remove(existing);
        } else {
            record(ChangeType.REMOVE, key, null);
        }
    }

    /**
     * @return the change recorded for the key, or null
     */
    public ChangeSetEntry<K, V> get(K key) {
        return byKey.get(key);
    }

    /**
     * @return the changes in order
     */
    public List<ChangeSetEntry<K, V>> getChangeSet() {
        return changes;
    }

    private ChangeSetEntry<K, V> record(ChangeType type, K key, V value) {
        ChangeSetEntry<K, V> entry = new ChangeSetEntry<>(type, key, value);
        if (key != null) {
            ChangeSetEntry<K, V> previous = byKey.put(key, entry);
            if (previous != null) {
                changes.set(changes.indexOf(previous), entry);
                return entry;
            }
        }
        changes.add(entry);
        return entry;
    }

    /**
     * One change: its type, the element key and the new value (null for removals).
     */
    public static class ChangeSetEntry<K, V> {

        private final ChangeType changeType;
        private K key;
        private V value;

        public ChangeSetEntry(ChangeType changeType, K key, V value) {
            this.changeType = changeType;
            this.key = key;
            this.value = value;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public K getKey() {
            return key;
        }

        /**
         * Sets the key of an element that was added without one.
         */
        public void setKey(K key) {
            this.key = key;
        }

        public V getValue() {
            return value;
        }

        @Override
        public String toString() {
            return changeType + " " + key + (value == null ? "" : " " + value);
        }
    }
}
