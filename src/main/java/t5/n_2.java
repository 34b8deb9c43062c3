package t5;

/**
 * Creates a pair from two values.
 */
public abstract class n_2 {

  public static final j_2 a(final Object first, final Object second) {
    // Always returns a new instance, and pairs compare by value.
    return new j_2(first, second);
  }
}
