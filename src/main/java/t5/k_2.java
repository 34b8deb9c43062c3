package t5;

import java.io.Serializable;

/**
 * Encapsulates either a successful value or a failure holding a {@link Throwable}.
 */
public abstract class k_2 implements Serializable {

  public static final a_2 e = new a_2(null);

  /**
   * A success is the raw value itself, not wrapped. Only failures are b_2 instances.
   */
  public static Object a(final Object value) {
    return value;
  }

  /**
   * Returns the encapsulated exception if the value represents a failure or `null`
   * if it is a success.
   */
  public static final Throwable b(final Object value) {
    // A null return can also mean a success whose value is null.
    return value instanceof b_2 ? ((b_2) value).e : null;
  }

  /**
   * Returns `true` if the value represents a failed outcome.
   */
  public static final boolean c(final Object value) {
    // Because successes are stored unwrapped, a success whose value is itself a b_2 counts as a
    // failure.
    return value instanceof b_2;
  }

  /**
   * Returns `true` if the value represents a successful outcome.
   */
  public static final boolean d(final Object value) {
    return !(value instanceof b_2);
  }

  public static final class a_2 {

    /**
     * Holds no state. The marker only selects this constructor.
     */
    public a_2(final kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }

    private a_2() {
      // Private constructor.
    }
  }

  /**
   * Represents the encapsulated exception of the failure.
   */
  public static final class b_2 implements Serializable {

    public final Throwable e;

    public b_2(final Throwable exception) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
      this.e = exception;
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof b_2 && kotlin.jvm.internal.Intrinsics.areEqual(e, ((b_2) other).e);
    }

    @Override
    public int hashCode() {
      // Hashes only the exception, in line with equals.
      return e.hashCode();
    }

    @Override
    public String toString() {
      return "Failure(" + e + ")";
    }
  }
}
