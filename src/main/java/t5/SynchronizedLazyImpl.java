package t5;

import java.io.Serializable;

/**
 * Computes at most one value. Racing threads wait on the lock, then read the stored value.
 */
final class SynchronizedLazyImpl implements Lazy, Serializable {

  private kotlin.jvm.functions.Function0 initializer;
  /**
   * Volatile so that a thread skipping the lock sees a fully published value.
   */
  private volatile Object value;
  private final Object lock;

  public SynchronizedLazyImpl(final kotlin.jvm.functions.Function0 initializer, final Object lock) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
    this.initializer = initializer;
    // UninitializedValue.INSTANCE marks the value as not yet computed, so a null result still
    // counts as computed.
    value = UninitializedValue.INSTANCE;
    // Without a given lock the holder locks on itself, so outside code must not synchronize on it.
    this.lock = lock == null ? this : lock;
  }

  public boolean isInitialized() {
    return value != UninitializedValue.INSTANCE;
  }

  @Override
  public Object getValue() {
    // Once the value is set, this volatile read skips the lock entirely.
    Object value = this.value;
    if (value != UninitializedValue.INSTANCE) {
      return value;
    }
    synchronized (lock) {
      // Read again under the lock, since another thread may have finished computing while this one
      // waited.
      value = this.value;
      if (value == UninitializedValue.INSTANCE) {
        final kotlin.jvm.functions.Function0 initializer = this.initializer;
        kotlin.jvm.internal.Intrinsics.checkNotNull(initializer);
        // If the initializer throws, the value stays unset and the next call tries again.
        value = initializer.invoke();
        this.value = value;
        // Dropping the initializer lets it be collected. It is only read while the value is unset.
        this.initializer = null;
      }
    }
    return value;
  }

  @Override
  public String toString() {
    // Checks isInitialized first, so toString never triggers the computation.
    return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  // Default-argument bridge: bit 2 of the mask means no lock was given.
  public SynchronizedLazyImpl(final kotlin.jvm.functions.Function0 initializer, final Object lock, final int mask, final kotlin.jvm.internal.DefaultConstructorMarker marker) {
    // Example: mask 2 gives (2 & 2) != 0, so the lock becomes null and the holder locks on itself.
    this(initializer, (mask & 2) != 0 ? null : lock);
  }
}
