/*
 * Rejects a null initializer, then wraps it in a new SynchronizedLazyImpl.
 */
package t5;

abstract class LazyJVMKt {

  public static Lazy lazy(kotlin.jvm.functions.Function0 initializer) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
    return new SynchronizedLazyImpl(initializer, null, 2, null);
  }
}
