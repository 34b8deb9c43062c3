/*
 * Callback given the finished Task each time CallbackQueue drains its queue.
 */
package app.callbacks;

import com.google.android.gms.tasks.Task;

interface ResultCallback {
  void onResult(Task result);
}
