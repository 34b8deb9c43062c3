package t5;

/**
 * Adds an exception as suppressed to a throwable, unless both are the same instance.
 */
abstract class b_2 {

  public static void a(final Throwable throwable, final Throwable exception) {
    e6.i_2.e(throwable, "<this>");
    e6.i_2.e(exception, "exception");
    // A throwable cannot suppress itself, so the same instance is skipped.
    if (throwable != exception) {
      y5.b_2.a.a(throwable, exception);
    }
  }
}
