package t5;

/**
 * Adds an exception as suppressed to a throwable, unless both are the same instance.
 */
abstract class ExceptionsKt {

  public static void addSuppressed(final Throwable throwable, final Throwable exception) {
    // A null argument throws here, before anything is added.
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(throwable, "<this>");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    // A throwable cannot suppress itself, so the same instance is skipped.
    if (throwable != exception) {
      throwable.addSuppressed(exception);
    }
  }
}
