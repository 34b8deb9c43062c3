package t5;

abstract class g_2 {

  public static e_2 a(kotlin.jvm.functions.Function0 initializer) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
    // Mask 2 discards the lock argument, so the value synchronizes on itself.
    return new m_2(initializer, null, 2, null);
  }
}
