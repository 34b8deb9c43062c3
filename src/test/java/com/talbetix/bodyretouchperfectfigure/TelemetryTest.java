/*
 * Sends one telemetry record through TelemetryClient and checks both outcomes through ServiceHost.
 * With the service running, the task succeeds and the service holds exactly that record. With it
 * stopped, the task fails with a message naming ClientTelemetry.API. tearDown sets the service
 * running again so the stopped state cannot reach other tests.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import gmsinternal.ServiceHost;
import gmsinternal.TelemetryData;
import gmsinternal.TelemetryOptions;
import telemetry.TelemetryClient;

/** A telemetry record reaches the telemetry service, read back through its Parcel. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    @After
    public void tearDown() {
        ServiceHost.setRunning(true);
    }

    @Test
    public void sendTelemetryDeliversTheRecord() {
        TelemetryData record = new TelemetryData(3, "edit saved");
        Task task = new TelemetryClient(RuntimeEnvironment.getApplication(), new TelemetryOptions("edit")).sendTelemetry(record);
        assertTrue(task.isSuccessful());
        assertEquals(Collections.singletonList(record), ServiceHost.telemetryRecords());
    }

    @Test
    public void sendTelemetryFailsWhenTheServiceCannotBeReached() {
        ServiceHost.setRunning(false);
        Task task = new TelemetryClient(RuntimeEnvironment.getApplication(), new TelemetryOptions("edit"))
                .sendTelemetry(new TelemetryData(3, "edit saved"));
        // The failure is already recorded when sendTelemetry returns, so the task is complete
        // without any waiting.
        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
        assertTrue(task.getException().getMessage().contains("ClientTelemetry.API"));
    }
}
