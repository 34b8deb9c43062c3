package t5;

/**
 * Creates a lazily initialized value that is computed by the given initializer on first access.
 *
 * If the initialization of a value throws an exception, it will attempt to reinitialize the
 * value at the next access.
 *
 * Note that the returned instance uses itself for synchronization. Do not synchronize on it.
 */
public abstract class f_2 extends h_2 {

  public static e_2 a(kotlin.jvm.functions.Function0 initializer) {
    // Delegates to g_2, which builds an m_2 that locks on itself.
    return g_2.a(initializer);
  }
}
