/*
 * Binds to the remote telemetry service. It supplies the service descriptor, start action,
 * connection parameters built from the options, minimum version and required features.
 * createServiceInterface turns the returned binder into the TelemetryServiceStub that
 * TelemetryCallback calls.
 */
package telemetry;

import gmsinternal.ClientSettings;
import gmsinternal.ServiceClient;
import gmsinternal.TelemetryOptions;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import apiinternal.ConnectionCallbacks;
import apiinternal.OnConnectionFailedListener;

public final class TelemetryService extends ServiceClient {
    private final TelemetryOptions options;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions options, ConnectionCallbacks listener, OnConnectionFailedListener failedListener) {
        super(context, looper, 270, clientSettings, listener, failedListener);
        this.options = options;
    }

    @Override
    protected final Bundle getServiceParams() {
        // The options are turned into a Bundle that is sent as the connection parameters.
        return this.options.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean isRemoteService() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryServiceStub service;
        // A null binder gives a null interface, not a wrapper.
        if (iBinder == null) {
            service = null;
        } else {
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // When the binder already holds a local TelemetryServiceStub, that object is used as
            // is; otherwise the binder is wrapped in a new stub.
            if (localInterface instanceof TelemetryServiceStub) {
                service = (TelemetryServiceStub) localInterface;
            } else {
                return new TelemetryServiceStub(iBinder);
            }
        }
        return service;
    }

    @Override
    public final feature.Feature[] getRequiredFeatures() {
        return featureset.TelemetryFeatures.ALL;
    }
}
