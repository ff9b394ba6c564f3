/*
 * Holds string constants used as the JSON names of PGX types. They cover scalar types such as
 * bool, int, long and string, date, the node and edge types, a graph name, the short N_ and E_
 * codes, and void.
 */
package oracle.pgx.engine.util;

/**
 * Contains generic JSON names of PGX types.
 */
public class JsonHelper {
  public static final String JSON_BOOL = "bool";
  public static final String JSON_INT = "int";
  public static final String JSON_UINT = "uint";
  public static final String JSON_FLOAT = "float";
  public static final String JSON_DOUBLE = "double";
  public static final String JSON_LONG = "long";
  public static final String JSON_ULONG = "ulong";
  public static final String JSON_STRING = "string";
  public static final String JSON_DATE = "date";
  public static final String JSON_NODE = "node";
  public static final String JSON_EDGE = "edge";
  /**
   * The graph name is upper case, unlike the lowercase scalar and entity names above it.
   */
  public static final String JSON_GRAPH = "GRAPH";
  /**
   * Each N_ or E_ code has the same text as its constant's suffix.
   */
  public static final String JSON_N_P = "N_P";
  public static final String JSON_E_P = "E_P";
  public static final String JSON_N_S = "N_S";
  public static final String JSON_N_Q = "N_Q";
  public static final String JSON_N_O = "N_O";
  public static final String JSON_E_S = "E_S";
  public static final String JSON_E_Q = "E_Q";
  public static final String JSON_E_O = "E_O";
  public static final String JSON_VOID = "void";
}
