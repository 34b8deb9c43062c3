package t5;

import java.io.Serializable;

/**
 * Represents a generic pair of two values.
 *
 * Two pairs are equal if both components are equal.
 */
public final class Pair implements Serializable {

  /**
   * The fields are final, but the components themselves may still be mutable.
   */
  private final Object first;
  private final Object second;

  /**
   * Serializing a pair fails at runtime if either component is not Serializable.
   */
  public Pair(final Object first, final Object second) {
    // Either component may be null. Nothing is checked.
    this.first = first;
    this.second = second;
  }

  /**
   * Returns first value.
   */
  public final Object getFirst() {
    return first;
  }

  /**
   * Returns second value.
   */
  public final Object getSecond() {
    return second;
  }

  /**
   * Returns first value.
   */
  public final Object component1() {
    return first;
  }

  /**
   * Returns second value.
   */
  public final Object component2() {
    return second;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    // Pair is final, so instanceof admits only pairs, which keeps equals symmetric.
    if (!(other instanceof Pair)) {
      return false;
    }
    final Pair pair = (Pair) other;
    // areEqual treats two nulls as equal, so (null, null) equals (null, null).
    if (!kotlin.jvm.internal.Intrinsics.areEqual(first, pair.first)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(second, pair.second)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Consistent with equals, and a null component hashes to 0. For example, hashes 1 and 2 give
    // 1*31+2 = 33.
    return (first == null ? 0 : first.hashCode()) * 31
        + (second != null ? second.hashCode() : 0);
  }

  @Override
  public String toString() {
    // Example: a pair of "a" and null prints as (a, null).
    return "(" + first + ", " + second + ")";
  }
}
