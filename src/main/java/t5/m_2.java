package t5;

import java.io.Serializable;

final class m_2 implements e_2, Serializable {

  private kotlin.jvm.functions.Function0 e;
  private volatile Object f;
  private final Object g;

  public m_2(final kotlin.jvm.functions.Function0 initializer, final Object lock) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
    this.e = initializer;
    // o_2.a marks the value as not yet computed, so a null result still counts as computed.
    f = o_2.a;
    this.g = lock == null ? this : lock;
  }

  public boolean a() {
    return f != o_2.a;
  }

  @Override
  public Object getValue() {
    // Once the value is set, this volatile read skips the lock entirely.
    Object value = this.f;
    if (value != o_2.a) {
      return value;
    }
    synchronized (g) {
      value = this.f;
      if (value == o_2.a) {
        final kotlin.jvm.functions.Function0 initializer = this.e;
        kotlin.jvm.internal.Intrinsics.checkNotNull(initializer);
        // If the initializer throws, f stays unset and the next call tries again.
        value = initializer.invoke();
        this.f = value;
        // Dropping the initializer lets it be collected. It is only read while f is unset.
        this.e = null;
      }
    }
    return value;
  }

  @Override
  public String toString() {
    return a() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  // Default-argument bridge: bit 2 of the mask means no lock was given.
  public m_2(final kotlin.jvm.functions.Function0 initializer, final Object lock, final int mask, final kotlin.jvm.internal.DefaultConstructorMarker marker) {
    this(initializer, (mask & 2) != 0 ? null : lock);
  }
}
