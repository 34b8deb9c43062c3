package app.callbacks;

/**
 * Called once with the result for each callback enqueued before a drain.
 */
interface ResultCallback {
  void onResult(i_2 result);
}
