package t5;

/**
 * Creates a lazily initialized value that is computed by the given initializer on first access.
 *
 * If the initialization of a value throws an exception, it will attempt to reinitialize the
 * value at the next access.
 *
 * Note that the returned instance uses itself for synchronization. Do not synchronize on it.
 */
public abstract class LazyKt extends LazyCommonKt {

  /**
   * No lock can be passed here, so the returned holder always locks on itself.
   */
  public static Lazy lazy(kotlin.jvm.functions.Function0 initializer) {
    // Delegates to LazyJVMKt, which builds a SynchronizedLazyImpl that locks on itself.
    return LazyJVMKt.lazy(initializer);
  }
}
