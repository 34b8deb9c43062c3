package t5;

/**
 * Base of the lazy-value helpers in LazyKt.
 */
abstract class LazyCommonKt {
}
