package oracle.pgx.runtime.util.arrays;

/**
 * Access to the process-wide data structure factory.
 */
public final class DataStructureFactoryUtils {

  private static final DataStructureFactory FACTORY = new DataStructureFactory();

  private DataStructureFactoryUtils() {
  }

  public static DataStructureFactory getDataStructureFactory() {
    return FACTORY;
  }
}
