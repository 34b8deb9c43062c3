// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package api;

import android.content.Context;
import android.os.Looper;

import apiinternal.ConnectionCallbacks;
import apiinternal.OnConnectionFailedListener;
import gmsinternal.ClientSettings;

/** A Play services API: its name, the builder of its client, and its key. */
public class Api {
    private final String name;
    private final AbstractClientBuilder clientBuilder;

    public Api(String name, AbstractClientBuilder clientBuilder, ClientKey clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
    }

    public String getName() {
        return name;
    }

    public AbstractClientBuilder getClientBuilder() {
        return clientBuilder;
    }

    public static class ClientKey {
    }

    public interface Client {
        /** Connects, then reports to the callbacks or the failure listener given at build time. */
        void connect();
    }

    public abstract static class AbstractClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
                                           ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener);
    }
}
