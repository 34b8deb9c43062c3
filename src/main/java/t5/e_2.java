package t5;

/**
 * Represents a value with lazy initialization.
 */
public interface e_2 {

  /**
   * Returns the value, computing it on the first call if it is not yet set.
   */
  Object getValue();
}
