package app.callbacks;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Collects callbacks and hands each one a single result when drained.
 */
final class CallbackQueue {
  private final Object lock = new Object();

  private Queue pending;

  private boolean draining;

  public final void enqueue(ResultCallback callback) {
    synchronized (lock) {
      if (pending == null) {
        pending = new ArrayDeque<>();
      }

      pending.add(callback);
    }
  }

  public final void drain(Task result) {
    synchronized (lock) {
      if (pending == null || draining) {
        return;
      }

      // Only one drain runs at a time. A concurrent call returns at once, and callbacks enqueued
      // meanwhile are picked up by the running loop.
      draining = true;
    }

    while (true) {
      ResultCallback callback;
      synchronized (lock) {
        callback = (ResultCallback) pending.poll();
        if (callback == null) {
          draining = false;
          break;
        }
      }

      // Called outside the lock, so other threads can enqueue while a callback runs. A callback
      // that throws ends this drain, and the next drain runs what is left.
      try {
        callback.onResult(result);
      } catch (RuntimeException | Error e) {
        synchronized (lock) {
          draining = false;
        }
        throw e;
      }
    }
  }
}
