/*
 * Client that sends telemetry data to the Play services telemetry service. The static block builds
 * one Api descriptor, shared by every instance, from a client key and a TelemetryClientFactory,
 * which creates TelemetryService connections. sendTelemetry wraps the data in a TelemetryCallback
 * and returns the Task that completes once that callback has run on the connected service.
 */
package telemetry;

import gmsinternal.TelemetryData;
import gmsinternal.TelemetryLogger;
import gmsinternal.TelemetryOptions;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends api.ApiClientBase implements TelemetryLogger {
    private static final api.Api.ClientKey CLIENT_KEY;
    private static final api.Api API;
    private static final api.Api.AbstractClientBuilder FACTORY;
    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
        CLIENT_KEY = new api.Api.ClientKey();
        FACTORY = new TelemetryClientFactory();
        API = new api.Api("ClientTelemetry.API", FACTORY, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, API, options, api.ApiClientBase.Settings.DEFAULT);
    }

    @Override
    public final Task sendTelemetry(TelemetryData telemetryData) {
        com.google.android.gms.common.api.internal.TaskApiCall.Builder builder = com.google.android.gms.common.api.internal.TaskApiCall.builder();
        builder.setFeatures(featureset.TelemetryFeatures.CLIENT_TELEMETRY);
        // With auto-resolve off, a service lacking the telemetry feature fails the call rather
        // than trying to resolve it.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(telemetryData));
        return submitCall(builder.build());
    }
}
