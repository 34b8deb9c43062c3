/*
 * The remote step of a telemetry request: once connected, it sends the held data through the bound
 * service interface and completes the task with a null result.
 */
package telemetry;

import gmsinternal.BaseServiceClient;
import gmsinternal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

import apiinternal.RemoteCall;

public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData data;

    public TelemetryCallback(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void accept(Object service, Object task) {
        BaseServiceClient serviceClient = (TelemetryService) service;
        TaskCompletionSource taskSource = (TaskCompletionSource) task;
        ((TelemetryServiceStub) serviceClient.getService()).logTelemetry(data);
        // The task is completed as soon as logTelemetry returns, without waiting for any reply.
        taskSource.setResult(null);
    }
}
