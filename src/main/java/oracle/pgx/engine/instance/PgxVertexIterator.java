/*
 * Walks a slice of an int array of internal vertex ids and yields each one as a PgxVertex. It
 * converts the id to a key with the KeyConverter and then boxes the key with the supplied
 * function. The slice is half-open: start 2 and end 5 yield positions 2, 3 and 4.
 */
package oracle.pgx.engine.instance;

import java.util.Iterator;
import java.util.function.Function;

import oracle.pgx.api.PgxVertex;
import oracle.pgx.runtime.KeyConverter;

class PgxVertexIterator<ID> implements Iterator<PgxVertex<ID>> {
  private int curPos;
  private final int end;
  private final KeyConverter keyConv;
  private final int[] componentsArray;
  private final Function<ID, PgxVertex<ID>> boxer;

  PgxVertexIterator(
      int start,
      int end,
      KeyConverter keyConv,
      int[] componentsArray,
      Function<ID, PgxVertex<ID>> boxer) {
    this.curPos = start;
    this.end = end;
    this.keyConv = keyConv;
    this.componentsArray = componentsArray;
    this.boxer = boxer;
  }

  @Override
  public boolean hasNext() {
    return curPos < end;
  }

  @SuppressWarnings("unchecked")
  @Override
  public PgxVertex<ID> next() {
    // Post-increment reads the current position, then advances. The key is cast unchecked to ID,
    // so the boxer must accept the key type the converter produces.
    final Object key = keyConv.id2key(componentsArray[curPos++]);
    return boxer.apply((ID) key);
  }
}
