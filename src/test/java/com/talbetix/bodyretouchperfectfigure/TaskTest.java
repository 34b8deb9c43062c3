package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.callbacks.i_2;

/** The rate dialog's task type: listeners before and after completion, success and failure. */
public class TaskTest {

    @Test
    public void listenersRunOnceOnCompletionOrAtOnceAfterIt() {
        List<String> calls = new ArrayList<>();
        i_2 task = new i_2();
        task.c(t -> calls.add("complete " + t.o()));
        task.g(result -> calls.add("success " + result));
        task.e(error -> calls.add("failure"));
        assertTrue(calls.isEmpty());
        task.q("info");
        task.q("again");
        assertEquals(List.of("complete true", "success info"), calls);
        task.g(result -> calls.add("late " + result));
        assertEquals("late info", calls.get(2));
        assertEquals("info", task.l());

        List<String> failures = new ArrayList<>();
        i_2 failed = new i_2();
        failed.g(result -> failures.add("success"));
        failed.e(error -> failures.add(error.getMessage()));
        failed.p(new IllegalStateException("no review"));
        failed.c(t -> failures.add("complete " + t.o()));
        assertFalse(failed.o());
        assertEquals(List.of("no review", "complete false"), failures);
    }

    @Test
    public void aListenerThatThrowsStopsNoLaterOne() {
        List<String> calls = new ArrayList<>();
        i_2 task = new i_2();
        task.c(t -> {
            throw new IllegalStateException("listener fails");
        });
        task.c(t -> calls.add("queued"));
        assertThrows(IllegalStateException.class, () -> task.q("done"));
        task.c(t -> calls.add("late"));
        assertEquals(List.of("queued", "late"), calls);
    }
}
