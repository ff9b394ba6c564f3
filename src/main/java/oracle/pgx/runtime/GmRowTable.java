package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A table of rows (a frame); rows are numbered from 0 and have no keys.
 */
public class GmRowTable implements EntityTable {

  private final DataStructureFactory factory;
  private long numRows;

  public GmRowTable(DataStructureFactory factory) {
    this.factory = factory;
  }

  public DataStructureFactory getDataStructureFactory() {
    return factory;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public long numElements() {
    return numRows;
  }

  /** Sets the number of rows, e.g. after the row properties were filled. */
  public void overrideNumRows(long numRows) {
    this.numRows = numRows;
  }

  @Override
  public IdType getEntityKeyType() {
    return null;
  }

  @Override
  public long getSizeInBytes() {
    return 0;
  }
}
