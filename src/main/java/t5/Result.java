package t5;

import java.io.Serializable;

/**
 * Encapsulates either a successful value or a failure holding a {@link Throwable}.
 */
public abstract class Result implements Serializable {

  /**
   * The marker passed is null. It only selects the public constructor.
   */
  public static final Companion Companion = new Companion(null);

  /**
   * A success is the raw value itself, not wrapped. Only failures are Failure instances.
   */
  public static Object success(final Object value) {
    // No wrapping means no allocation for successes. A null value is a success too.
    return value;
  }

  /**
   * Returns the encapsulated exception if the value represents a failure or `null`
   * if it is a success.
   */
  public static final Throwable exceptionOrNull(final Object value) {
    // A null return can also mean a success whose value is null.
    return value instanceof Failure ? ((Failure) value).exception : null;
  }

  /**
   * Returns `true` if the value represents a failed outcome.
   */
  public static final boolean isFailure(final Object value) {
    // Because successes are stored unwrapped, a success whose value is itself a Failure counts as a
    // failure.
    return value instanceof Failure;
  }

  /**
   * Returns `true` if the value represents a successful outcome.
   */
  public static final boolean isSuccess(final Object value) {
    // Null counts as a success.
    return !(value instanceof Failure);
  }

  public static final class Companion {

    /**
     * Holds no state. The marker only selects this constructor.
     */
    public Companion(final kotlin.jvm.internal.DefaultConstructorMarker marker) {
      // The marker is not read.
      this();
    }

    private Companion() {
      // Private constructor.
    }
  }

  /**
   * Represents the encapsulated exception of the failure.
   */
  public static final class Failure implements Serializable {

    /**
     * Never null, because the constructor checks it.
     */
    public final Throwable exception;

    public Failure(final Throwable exception) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
      this.exception = exception;
    }

    @Override
    public boolean equals(final Object other) {
      // Throwable does not override equals, so two failures are usually equal only when they hold
      // the same exception instance.
      return other instanceof Failure
          && kotlin.jvm.internal.Intrinsics.areEqual(exception, ((Failure) other).exception);
    }

    @Override
    public int hashCode() {
      // Hashes only the exception, in line with equals.
      return exception.hashCode();
    }

    @Override
    public String toString() {
      // Example: an IOException with message "boom" prints as Failure(java.io.IOException: boom).
      return "Failure(" + exception + ")";
    }
  }
}
