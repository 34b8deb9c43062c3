/*
 * Creates a TelemetryService connection when the API framework needs one; the options object must
 * be a TelemetryOptions, or the cast throws ClassCastException.
 */
package telemetry;

import gmsinternal.ClientSettings;
import gmsinternal.TelemetryOptions;

import android.content.Context;
import android.os.Looper;

import apiinternal.ConnectionCallbacks;
import apiinternal.OnConnectionFailedListener;

final class TelemetryClientFactory extends api.Api.AbstractClientBuilder {
    @Override
    public final api.Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        TelemetryOptions telemetryOptions = (TelemetryOptions) options;
        return new TelemetryService(context, looper, clientSettings, telemetryOptions, connectionCallbacks, failedListener);
    }
}
