/*
 * Builds, from a set-valued label property, a map from each label to the sorted indices of the
 * entities that carry it, and answers label lookups and counts from that map. The map is built
 * once in createFromProperty. close empties it, after which every label reads as absent and the
 * size reads zero.
 */
package oracle.pgx.runtime.property.index;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import oracle.pgx.common.Measurable;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * For each label, the ascending table indices of the entities that have it.
 */
public class GmLabelIndex extends SynchronizedMemoryResource implements Measurable {

  private Map<String, int[]> index;
  private long sizeInBytes;

  private GmLabelIndex(Map<String, int[]> index) {
    this.index = index;
    for (int[] ids : index.values()) {
      // Counts four bytes per stored int. For example, labels {A}, null, {A,B} give A→[0,2] and
      // B→[2], which is 12 bytes.
      sizeInBytes += ids.length * 4L;
    }
  }

  public static GmLabelIndex createFromProperty(GmSetProperty<String> labels, DataStructureFactory factory) {
    Map<String, IntArrayList> lists = new TreeMap<>();
    for (long i = 0; i < labels.size(); i++) {
      Set<String> set = labels.get(i);
      // An entity whose label set is null appears in no list.
      if (set != null) {
        for (String label : set) {
          // Indices are added in increasing i, so each list comes out ascending.
          lists.computeIfAbsent(label, l -> new IntArrayList()).add((int) i);
        }
      }
    }
    Map<String, int[]> index = new TreeMap<>();
    lists.forEach((label, ids) -> index.put(label, ids.toIntArray()));
    return new GmLabelIndex(index);
  }

  public Set<String> getLabels() {
    return Collections.unmodifiableSet(index.keySet());
  }

  /** Indices of the entities with the given label, empty if none has it. */
  public int[] getIndices(String label) {
    int[] ids = index.get(label);
    // The stored array itself is returned, not a copy.
    return ids == null ? new int[0] : ids;
  }

  public int count(String label) {
    return getIndices(label).length;
  }

  @Override
  public long getSizeInBytes() {
    return sizeInBytes;
  }

  @Override
  public void close() {
    index = Collections.emptyMap();
    sizeInBytes = 0;
  }
}
