package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Allocates the arrays backing graphs and properties and keeps count of the bytes handed out.
 * Arrays are plain Java arrays; {@link #free(long)} gives the bytes of a dropped array back.
 */
public class DataStructureFactory {

  public int[] allocateIntArray(long size) {
    account(size * Integer.BYTES);
    return new int[Math.toIntExact(size)];
  }

  public long[] allocateLongArray(long size) {
    account(size * Long.BYTES);
    return new long[Math.toIntExact(size)];
  }

  public float[] allocateFloatArray(long size) {
    account(size * Float.BYTES);
    return new float[Math.toIntExact(size)];
  }

  public double[] allocateDoubleArray(long size) {
    account(size * Double.BYTES);
    return new double[Math.toIntExact(size)];
  }

  public boolean[] allocateBooleanArray(long size) {
    account(size);
    return new boolean[Math.toIntExact(size)];
  }

  public Object[] allocateObjectArray(long size) {
    account(size * 8);
    return new Object[Math.toIntExact(size)];
  }

  /** Gives back bytes of arrays that are no longer used. */
  public void free(long bytes) {
    account(-bytes);
  }

  protected void account(long bytes) {
    UnsafeUtils.addOffHeapSize(bytes);
  }
}
