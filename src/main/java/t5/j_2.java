package t5;

import java.io.Serializable;

/**
 * Represents a generic pair of two values.
 *
 * Two pairs are equal if both components are equal.
 */
public final class j_2 implements Serializable {

  /**
   * The fields are final, but the components themselves may still be mutable.
   */
  private final Object e;
  private final Object f;

  /**
   * Serializing a pair fails at runtime if either component is not Serializable.
   */
  public j_2(final Object first, final Object second) {
    this.e = first;
    this.f = second;
  }

  /**
   * Returns first value.
   */
  public final Object a() {
    return e;
  }

  /**
   * Returns second value.
   */
  public final Object b() {
    return f;
  }

  /**
   * Returns first value.
   */
  public final Object c() {
    return e;
  }

  /**
   * Returns second value.
   */
  public final Object d() {
    return f;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof j_2)) {
      return false;
    }
    final j_2 pair = (j_2) other;
    if (!kotlin.jvm.internal.Intrinsics.areEqual(e, pair.e)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(f, pair.f)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Consistent with equals, and a null component hashes to 0. For example, hashes 1 and 2 give
    // 1*31+2 = 33.
    return (e == null ? 0 : e.hashCode()) * 31
        + (f != null ? f.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "(" + e + ", " + f + ")";
  }
}
