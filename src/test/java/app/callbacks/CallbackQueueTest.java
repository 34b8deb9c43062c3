/*
 * Checks CallbackQueue's enqueue and drain against tasks already completed by Tasks.forResult.
 */
package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The task callbacks: each one queued gets the result once, and one that throws stops no later one. */
public class CallbackQueueTest {

    @Test
    public void eachQueuedCallbackGetsTheResultOnce() {
        List<Object> calls = new ArrayList<>();
        Task<String> task = Tasks.forResult("info");
        CallbackQueue queue = new CallbackQueue();
        queue.enqueue(result -> calls.add("first " + result.getResult()));
        queue.enqueue(result -> calls.add("second " + result.getResult()));
        queue.drain(task);
        // This second drain must add nothing, as the first one emptied the queue.
        queue.drain(task);
        assertEquals(List.of("first info", "second info"), calls);
    }

    @Test
    public void aCallbackThatThrowsStopsNoLaterOne() {
        List<String> calls = new ArrayList<>();
        Task<String> task = Tasks.forResult("done");
        CallbackQueue queue = new CallbackQueue();
        queue.enqueue(result -> {
            throw new IllegalStateException("callback fails");
        });
        queue.enqueue(result -> calls.add("queued"));
        // The throw escapes drain, yet by the final assertion the callback queued after it still
        // runs.
        assertThrows(IllegalStateException.class, () -> queue.drain(task));
        queue.enqueue(result -> calls.add("late"));
        // Had the throwing callback stayed queued, this drain would throw and fail the test; only
        // the late one runs.
        queue.drain(task);
        assertEquals(List.of("queued", "late"), calls);
    }
}
