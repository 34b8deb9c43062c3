package t5;

/**
 * Represents a value with lazy initialization.
 */
public interface Lazy {

  /**
   * Returns the value, computing it on the first call if it is not yet set.
   */
  Object getValue();
}
