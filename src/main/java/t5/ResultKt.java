package t5;

/**
 * Helpers for creating failure values and rethrowing their exceptions.
 */
public abstract class ResultKt {

  public static final Object createFailure(final Throwable exception) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    // throwOnFailure and Result.isFailure recognise a failure only by this Failure type.
    return new Result.Failure(exception);
  }

  /**
   * Throws the exception if the value is a failure.
   */
  public static final void throwOnFailure(final Object value) {
    // A success, null included, returns normally.
    if (value instanceof Result.Failure) {
      // sneakyThrow never returns. The throw is there only to satisfy the compiler.
      throw sneakyThrow(((Result.Failure) value).exception);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast is erased at runtime, so checked exceptions pass through without being declared.
    throw (T) thrown;
  }
}
