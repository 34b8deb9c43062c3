package telemetry;

import gmsinternal.BaseServiceClient;
import gmsinternal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

import apiinternal.RemoteCall;

/**
 * Remote call that sends one telemetry record to the bound service and completes the caller's task
 * once the service call returns.
 */
public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData client;

    public TelemetryCallback(TelemetryData client) {
        this.client = client;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        TelemetryData data = this.client;
        BaseServiceClient serviceClient = (TelemetryService) obj;
        TaskCompletionSource taskSource = (TaskCompletionSource) obj2;
        int noFlags = TelemetryClient.NO_FLAGS;
        ((TelemetryServiceStub) serviceClient.getService()).logTelemetry(data);
        taskSource.setResult(null);
    }
}
