package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered set of tables; a table's position is its index in the dictionary.
 */
public class GmTableDictionary<T> {

  private final List<T> tables = new ArrayList<>();

  public GmTableDictionary(Iterable<? extends T> tables) {
    tables.forEach(this::putIfAbsent);
  }

  /** Adds the table unless present; returns its index. */
  public synchronized int putIfAbsent(T table) {
    int idx = tables.indexOf(table);
    if (idx == -1) {
      tables.add(table);
      idx = tables.size() - 1;
    }
    return idx;
  }

  public synchronized int indexOf(T table) {
    return tables.indexOf(table);
  }

  public synchronized T get(int index) {
    return tables.get(index);
  }

  public synchronized int size() {
    return tables.size();
  }

  public synchronized List<T> getTables() {
    return Collections.unmodifiableList(new ArrayList<>(tables));
  }
}
