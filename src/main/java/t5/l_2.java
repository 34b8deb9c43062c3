package t5;

/**
 * Helpers for creating failure values and rethrowing their exceptions.
 */
public abstract class l_2 {

  public static final Object a(final Throwable exception) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    return new k_2.b_2(exception);
  }

  /**
   * Throws the exception if the value is a failure.
   */
  public static final void b(final Object value) {
    if (value instanceof k_2.b_2) {
      // sneakyThrow never returns. The throw is there only to satisfy the compiler.
      throw sneakyThrow(((k_2.b_2) value).e);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast is erased at runtime, so checked exceptions pass through without being declared.
    throw (T) thrown;
  }
}
