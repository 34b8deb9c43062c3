package app.callbacks;

/**
 * A task that completes once, with a result or an exception. Listeners added before completion
 * wait in a CallbackQueue and are called once each when it completes; one added later is called
 * at once.
 */
public class i_2 {

  public interface CompleteListener {
    void onComplete(i_2 task);
  }

  public interface SuccessListener {
    void onSuccess(Object result);
  }

  public interface FailureListener {
    void onFailure(Exception exception);
  }

  private final Object lock = new Object();
  private final CallbackQueue queue = new CallbackQueue();
  private boolean complete;
  private Object result;
  private Exception exception;

  /** Adds a listener called with this task when it completes. */
  public final i_2 c(final CompleteListener listener) {
    return add(listener::onComplete);
  }

  /** Adds a listener called with the result when the task succeeds. */
  public final i_2 g(final SuccessListener listener) {
    return add(task -> {
      if (task.o()) {
        listener.onSuccess(task.l());
      }
    });
  }

  /** Adds a listener called with the exception when the task fails. */
  public final i_2 e(final FailureListener listener) {
    return add(task -> {
      if (!task.o()) {
        listener.onFailure(task.exception);
      }
    });
  }

  /** True once the task has completed with a result. */
  public final boolean o() {
    synchronized (lock) {
      return complete && exception == null;
    }
  }

  /** The result; null until the task succeeds. */
  public final Object l() {
    synchronized (lock) {
      return result;
    }
  }

  /** Completes the task with a result; a completed task stays as it is. */
  public final void q(final Object value) {
    complete(value, null);
  }

  /** Completes the task with an exception; a completed task stays as it is. */
  public final void p(final Exception failure) {
    complete(null, failure);
  }

  private void complete(final Object value, final Exception failure) {
    synchronized (lock) {
      if (complete) {
        return;
      }
      complete = true;
      result = value;
      exception = failure;
    }
    queue.drain(this);
  }

  private i_2 add(final ResultCallback callback) {
    queue.enqueue(callback);
    synchronized (lock) {
      if (!complete) {
        return this;
      }
    }
    queue.drain(this);
    return this;
  }
}
