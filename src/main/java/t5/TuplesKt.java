package t5;

/**
 * Creates a pair from two values.
 */
public abstract class TuplesKt {

  /**
   * The pair's first and second are the arguments, in this order.
   */
  public static final Pair to(final Object first, final Object second) {
    // Always returns a new instance, and pairs compare by value.
    return new Pair(first, second);
  }
}
