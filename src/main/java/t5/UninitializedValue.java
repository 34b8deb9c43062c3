package t5;

/**
 * Marks a lazy value that has not been computed yet.
 */
final class UninitializedValue {

  /**
   * One shared marker, so a check for it can compare by identity.
   */
  public static final UninitializedValue INSTANCE = new UninitializedValue();

  private UninitializedValue() {
    // Private constructor.
  }
}
