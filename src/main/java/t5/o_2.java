package t5;

/**
 * Marks a lazy value that has not been computed yet.
 */
final class o_2 {

  public static final o_2 a = new o_2();

  private o_2() {
    // Private constructor.
  }
}
