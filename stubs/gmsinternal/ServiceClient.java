// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package gmsinternal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.Api;
import apiinternal.ConnectionCallbacks;
import apiinternal.OnConnectionFailedListener;
import feature.Feature;

/**
 * A client of a Play services service: connecting asks the stand-in host for the binder behind
 * the client's start action and wraps it in the client's interface.
 */
public abstract class ServiceClient extends BaseServiceClient implements Api.Client {
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;

    public ServiceClient(Context context, Looper looper, int serviceId, ClientSettings settings,
                         ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    @Override
    public void connect() {
        // Connects at once on the calling thread, where the real client binds asynchronously and
        // reports on its looper.
        IBinder binder = ServiceHost.bind(getStartServiceAction());
        if (binder == null) {
            failedListener.onConnectionFailed("service unavailable: " + getServiceDescriptor());
            return;
        }
        service = createServiceInterface(binder);
        callbacks.onConnected(getServiceParams());
    }

    protected Bundle getServiceParams() {
        return new Bundle();
    }

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    protected abstract IInterface createServiceInterface(IBinder binder);

    protected boolean isRemoteService() {
        return false;
    }

    public int getMinApkVersion() {
        return 0;
    }

    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }
}
