package t5;

/**
 * The type with only one value: the Unit object.
 */
public final class q_2 {

  /**
   * This is the only instance, because the constructor is private.
   */
  public static final q_2 a = new q_2();

  @Override
  public String toString() {
    return "kotlin.Unit";
  }

  private q_2() {
    // Private constructor.
  }
}
