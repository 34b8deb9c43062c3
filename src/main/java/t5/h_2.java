package t5;

/**
 * Base of the lazy-value helpers in f_2.
 */
abstract class h_2 {
}
